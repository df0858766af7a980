package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.widget.Toast;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.phone.R;

import org.xml.sax.ContentHandler;

/**
 * Sends the given station ids to the server. On success, every local station is then deleted
 * through a DeleteStationsTask.
 */
public class AddStationTask extends AsyncNetworkTask {
	public static final String ALL = "all";
	
	String mStationsId;

	public AddStationTask(Context ctx, String ids) {
		super(ctx);
		mStationsId = ids;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (connectServiceSuccess()) {
			
			// clear all local stations once they have been imported
			DeleteStationsTask deleteTask = new DeleteStationsTask(mContext, ALL, true);
			deleteTask.mImportedIds = mStationsId;
			deleteTask.execute(new Void[0]);
			
			Toast.makeText(mContext, R.string.import_local_stations_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, mErrorMsg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Void doInBackground(Void... param) {	
		String uri = CommonModule.getHttpsAddStation(mStationsId);
		
		XmlAddStation xmlAddStation = new XmlAddStation();
		
		boolean bConnectSuccess = connectNetwork(uri, xmlAddStation);
	
		if (bConnectSuccess && xmlAddStation.getResult() != 0) {
			// A failure status, or a reply without one, imported nothing: it fails
			// connectServiceSuccess like a broken service, and the local stations stay.
			mErrorCode = SERVICE_BROKEN;
		}
		
		return null;
	}
	
	static class XmlAddStation implements XmlDataBase<Integer> {
		// stays -1 when the reply has no status
		int mResult = -1;
			
		public Integer getResult() {
			return mResult;
		}

		public ContentHandler getRootContentHandler() {
			RootElement root = new RootElement("yunfm");
			Element status = root.getChild("status");
			status.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					// A non-numeric body throws inside Xml.parse, and connectCustom then records
					// SERVICE_BROKEN.
					mResult = Integer.valueOf(body);
				}
			});
			
			return root.getContentHandler();
		}
	}
}
