/*
 * Shows a station's seeds as a list and lets the user delete one or open VarityCreateActivity to
 * add one. The seeds live in the static sData, so VarityCreateActivity can replace them through
 * setData while this fragment is in the background. The adapter reads sData directly, and onResume
 * refreshes it. setData appends an empty Seed, which the list shows as the add row. MyVarityTask
 * loads the seeds once the activity exists, and MyVarityDelTask replaces them after a delete.
 */
package fm.yun.radio.phone.modifysta;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.common.nettask.VarityDelTask;
import fm.yun.radio.common.nettask.VarityDisplayTask;
import fm.yun.radio.common.nettask.VarityDisplayTask.Seed;
import fm.yun.radio.phone.CommonModulePhone;
import fm.yun.radio.phone.R;

import java.util.ArrayList;

public class VarityFragment extends ListFragment  {
	public static final String TAG = "VarityFragment";

	CraeteRadioStationTask.CreateStationParams mParams;

	ProgressDialog mProgressDialog;

	LayoutInflater mInflater;

	/**
	 * Shared with VarityCreateActivity. It starts empty, so the list shows no rows, not even the
	 * add row, until the first load succeeds.
	 */
	static ArrayList<Seed> sData = new ArrayList<Seed>();
	static boolean sIsFull;

	BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.modifysta_varity_list_item, null, false);
			}
			Seed data = (Seed) getItem(position);
			TextView title = (TextView) convertView.findViewById(R.id.textViewTitle);
			View arrow = convertView.findViewById(R.id.arrow);
			// A seed without an id is the trailing "add new seed" entry
			if (data.mId.length() == 0) {
				arrow.setVisibility(View.VISIBLE);
				title.setText("添加新种子");
			} else {
				arrow.setVisibility(View.INVISIBLE);
				title.setText(data.mName);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return sData.get(position);
		}

		@Override
		public int getCount() {
			return sData.size();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resets the shared data so a new fragment does not show seeds left by an earlier
		// instance.
		sData = new ArrayList<Seed>();
		sIsFull = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = getLayoutInflater(null);
		// The station parameters come from the fragment's arguments; their mId is the station id
		// sent with every seed request.
		mParams = getArguments().getParcelable(StationModifyActivity.IntentParams);

		View v = inflater.inflate(R.layout.modifysta_varity, container, false);
		setListAdapter(mAdapter);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getListView());

		// Relies on mParams having been read in onCreateView.
		new MyVarityTask(mParams.mId).execute();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		// Only real seeds get the delete item with id 1; the add row gets an empty menu.
		if (sData.get(pos).mId.length() != 0) {
			menu.add(0, 1, 1, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Seed seed = sData.get(info.position);
		switch (item.getItemId()) {
		case 1:
			new MyVarityDelTask(seed.mId, seed.mType).execute();
			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks up an sData that VarityCreateActivity replaced while this fragment was paused.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Seed data = sData.get(position);
		// Only the add row reacts. It warns when the last load reported the seed list full, and
		// otherwise opens the search with this station's id.
		if (data.mId.length() == 0) {
			if (sIsFull) {
				CommonModulePhone.showWarningDialog(getActivity(), "种子数量已达到最大");
			} else {
				 Intent intent = new Intent(getActivity(),
				 VarityCreateActivity.class);
				 intent.putExtra(VarityCreateActivity.INTENT_PARAMS, mParams.mId);
				 startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		}
	}

	/**
	 * Appends the add row to the given list itself, so after every call sData ends with it: two
	 * seeds give three rows.
	 */
	public static void setData(ArrayList<Seed> data, boolean isFull) {
		sData = data;
		sData.add(new Seed());
		sIsFull = isFull;
	}

	class MyVarityTask extends VarityDisplayTask {

		public MyVarityTask(String staId) {
			super(getActivity(), staId);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (connectServiceSuccess()) {
				setData(mSeeds, mIsFull);
			}
			// When the fragment is not resumed, onResume refreshes the list later instead.
			if (isResumed()) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	class MyVarityDelTask extends VarityDelTask {

		public MyVarityDelTask(String id, String type) {
			super(getActivity(), mParams.mId, id, type);
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(getActivity(),"","正在删除种子",false,false);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			if (connectServiceSuccess()) {
				// Code 0 replaces the list with the seeds returned after deletion. Code 10 reports
				// a system error, and any other code shows that the last seed cannot be deleted.
				// If the connection failed, only the dialog is closed.
				if (mErrorCode == 0) {
					setData(mSeeds, mIsFull);
					mAdapter.notifyDataSetChanged();
				} else if (mErrorCode == 10) {
					CommonModulePhone.showWarningDialog(mContext, "系统错误");
				} else {
					CommonModulePhone.showWarningDialog(mContext, "不能删除最后一个种子");
				}
			}
		}
	}
}
