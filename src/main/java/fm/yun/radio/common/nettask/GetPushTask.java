/*
 * Requests pending push content with a POST and reads the yunfm/pushitem reply into mResultData, a
 * PushData of three strings, through the XmlGetPush handler, whose listeners write each child's
 * text directly into the outer task's field.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class GetPushTask extends AsyncNetworkTask{

	/**
	 * Strings start empty, so any of msg, push_id or push_type absent from the reply stays empty.
	 */
	protected  PushData mResultData = new PushData();
	public GetPushTask(Context ctx) {
		super(ctx);
	}
	
	public static class PushData{
		public  String mPushType ="";
		public  String mMsg = "";
		public  String mPushId  = "";
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		XmlGetPush xmlData = new XmlGetPush();
		// mErrorCode is set to 0 only when connectNetworkPost returns true; otherwise it is left
		// as it was, because no status element is mapped for this reply.
		if(connectNetworkPost(xmlData, CommonModule.getHttpPush(), CommonModule.getHttpPushParms())) {
			mErrorCode = 0;
		}
		
		return null;
	}
	
	class XmlGetPush implements XmlDataBase<PushData>{
		@Override
		public ContentHandler getRootContentHandler() {
			RootElement rootElement = new RootElement("yunfm");
			Element pushItem = rootElement.getChild("pushitem");
			pushItem.getChild("msg").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mResultData.mMsg = body;
				}
			});
			pushItem.getChild("push_id").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mResultData.mPushId = body;
				}
			});
			pushItem.getChild("push_type").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mResultData.mPushType = body;
				}
			});
			return rootElement.getContentHandler();
		}
	}
}
