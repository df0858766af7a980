/*
 * Posts edited station settings from a CreateStationParams and collects the server's answer into
 * the same CreateStationResult type the create-station task uses. doInBackground turns mParams
 * into post parameters through CommonModule and passes them, with an XmlUpdateStation handler, to
 * connectNetworkPost. The handler reads status, stationid, stationname, alias, msg and icon under
 * yunfm/updatestation into mResult, and puts the status into mErrorCode as well.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class UpdatestationTask extends AsyncNetworkTask {
	/**
	 * Created up front so the listeners can write into it without a null check; any field whose
	 * element is missing from the reply keeps the value the result class starts with.
	 */
	protected CraeteRadioStationTask.CreateStationResult    mResult = new CraeteRadioStationTask.CreateStationResult ();
	CraeteRadioStationTask.CreateStationParams mParams;
	
	public UpdatestationTask(Context context, CraeteRadioStationTask.CreateStationParams params) {
		super(context);
		mParams = params;
	}

	@Override
	protected Void doInBackground(Void... params) {
		XmlUpdateStation xmlData = new XmlUpdateStation();
		connectNetworkPost(xmlData, CommonModule.getHttpUpdatestation(), CommonModule.getHttpUpdatestationParams(mParams));
		return null;
	}
	class XmlUpdateStation implements XmlDataBase<Integer>{
		@Override
		public ContentHandler getRootContentHandler() {
		    RootElement root = new RootElement(kRoot);
            Element updatestationElement = root.getChild("updatestation");
            updatestationElement.getChild(kStatus).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String text) {
                            // The status is stored twice, so mResult carries it alongside the
                            // other station fields; for example, text "0" gives 0 in both
                            // mErrorCode and mResult.mStatus.
                            mErrorCode = Integer.valueOf(text);
                            mResult.mStatus = mErrorCode;
                        }
                    });
            
            // The station id is kept as text, unparsed, exactly as the reply gives it.
            updatestationElement.getChild("stationid").setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String text) {
                            mResult.mStationId = text;
                        }
                    });

            updatestationElement.getChild("stationname").setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String text) {
                            mResult.mStationName = text;
                        }
                    });
            
            updatestationElement.getChild("alias").setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String text) {
                            mResult.mAlias = text;
                        }
                    });
            
            updatestationElement.getChild("msg").setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String text) {
                            mResult.mMsg = text;
                        }
                    });
            
            updatestationElement.getChild("icon").setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String text) {
                            mResult.mIconUrl = text;
                        }
                    });
            
            return root.getContentHandler();
		}
	}
}
