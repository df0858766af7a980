/*
 * Asks the server to delete one play-log entry, posting its type, station id and sid to the
 * play-log delete endpoint. The handler reads only yunfm/del_playlog/status and stores it as the
 * task's error code, so mErrorCode changes only if that element is parsed.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class LikeDelTask extends AsyncNetworkTask {

	String mType;
	String mStaId;
	String mSid;

	public LikeDelTask(Context ctx, String type, String staId, String sid) {
		super(ctx);
		mType = type;
		mStaId = staId;
		mSid = sid;
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		XmlPlayLogDel xmlData = new XmlPlayLogDel();
		connectNetworkPost(xmlData, CommonModule.getHttpPlaylogDel(), CommonModule.getHttpPlaylogDelParams(mType, mStaId, mSid));
		
		return null;
	}

	class XmlPlayLogDel implements XmlDataBase<Integer> {
		
		@Override
		public ContentHandler getRootContentHandler() {
			
			RootElement root = new RootElement("yunfm");

			root.getChild("del_playlog").getChild("status")
					.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {

							mErrorCode = Integer.valueOf(body);
						}
					});
			return root.getContentHandler();
		}
	}

}
