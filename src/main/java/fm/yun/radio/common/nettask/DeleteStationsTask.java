/*
 * Deletes stations from the account on the server and, when the server reports status 0, from the
 * local MyStation table too. The given ids are joined into the request URL, and ALL as the only id
 * removes every local row. After the local delete, if the playing station was among the removed
 * ids, the player service is told to clear it and the last-played station is reset.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.widget.Toast;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicPlayServiceBase;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.RadioDataBase;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.phone.R;

import org.xml.sax.ContentHandler;

public class DeleteStationsTask extends AsyncNetworkTask {
	public static final String ALL = "all";

	static final int DELETE_STATION_SUCCESS = 0;

	private String[] mStationIds;
	/**
	 * Goes only into the server request URL; the local delete in onPostExecute happens either way.
	 */
	private boolean mDelLocal; 
	/** Ids an import has just moved into the account: they live on, so their playing goes on. */
	String mImportedIds = "";
	
	public DeleteStationsTask(Context ctx, String[] ids, boolean delLocal) {
		super(ctx);

		mStationIds = ids;
		mDelLocal = delLocal;
	}
	
	public DeleteStationsTask(Context ctx, String id, boolean delLocal) {
		super(ctx);
		mStationIds = new String[1];
		mStationIds[0] = id;
		mDelLocal = delLocal;
	}

	@Override
	protected boolean connectServiceSuccess() {
		// Needs both no local failure and server status 0; another status shows as a broken service.
		boolean connected = super.connectServiceSuccess();
		if (connected && mErrorCode != DELETE_STATION_SUCCESS) {
			mErrorMsg = R.string.service_broken;
		}
		return connected && mErrorCode == DELETE_STATION_SUCCESS;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (connectServiceSuccess()) {
			int len = mStationIds.length;
			String where = null;
			String[] selectionArgs = null;
			// For three ids the clause becomes "StaID = ? OR StaID = ? OR StaID = ?", with one
			// placeholder per id and the ids bound as arguments.
			if (len > 1) {
				where = "StaID = ?";
				for (int i = 1; i < len; ++i) {
					where += " OR StaID = ?";
				}
				selectionArgs = mStationIds;
			} else if (len == 1) {
				if (mStationIds[0].equals(ALL)) {
					// Matches every row whose _id is not 0; their ids stand for ALL below, to find the
					// playing station among them.
					where = "_id<> 0";
					mStationIds = CommonModule.getMyStationIds(mContext).split(",");
				} else {
					where = "StaID = ?";
					selectionArgs = mStationIds;
				}
			}
			mContext.getContentResolver().delete(RadioDataBase.MyStationColumns.CONTENT_URI, where, selectionArgs);
			
			// Checked after the delete against mStationIds, which for ALL now holds the ids from
			// getMyStationIds.
			if (isContainPlaying()) {
				CommonModule.sendBroadcst(mContext, MusicPlayServiceBase.MSG_CLEAR_STATION);
				UserInfo.setLastPlaySta(mContext, "", "");
			}
		} else {
			Toast.makeText(mContext, mErrorMsg, Toast.LENGTH_LONG).show();
		}

	}
	
	private boolean isContainPlaying() {
		String curStaionId = MusicUtils.getInstance().getMusicStatioinId();
		boolean bContain = false;
		for (String id : mStationIds) {
			// Commas around both strings make the match whole-id: with mImportedIds "12,34", id
			// "3" gives ",3,", which is not in ",12,34,", so only exact ids are spared.
			if (id.equals(curStaionId) && !("," + mImportedIds + ",").contains("," + id + ",")) {
				bContain = true;
				break;
			}
		}
		return bContain;
	}

	@Override
	protected Void doInBackground(Void... param) {	
		String stationIds = CommonModule.stringsToString(mStationIds);
		String uri = CommonModule.getHttpDeleteStation(stationIds, mDelLocal);
		
		XmlDeleteStation xmlDeleteStation = new XmlDeleteStation();
		
		boolean bConnectSuccess = connectNetwork(uri, xmlDeleteStation);
	
		if (bConnectSuccess) {
			// A reply without a status leaves mResult at 0, which reads as success.
			mErrorCode = xmlDeleteStation.getResult();
		}
		
		return null;
	}
	
	static class XmlDeleteStation implements XmlDataBase<Integer> {
		int mResult;
			
		public Integer getResult() {
			return mResult;
		}

		public ContentHandler getRootContentHandler() {
			RootElement root = new RootElement("yunfm");
			Element status = root.getChild("status");
			status.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mResult = Integer.valueOf(body);
				}
			});
			
			return root.getContentHandler();
		}
	}
	
}
