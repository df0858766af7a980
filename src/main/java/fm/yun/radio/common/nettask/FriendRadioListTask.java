/*
 * Fetches one friend's station list by POSTing the friend's mail through the inherited
 * connectNetworkPost and reading the yunfm/other_radiolist XML reply into mResult. The inner
 * XmlFriendRadioList builds an android.sax element tree whose listeners write straight into the
 * outer task's mResult and mErrorCode. Station elements reuse the single mTemp slot: a new item is
 * created when a station opens and appended when it closes.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class FriendRadioListTask extends AsyncNetworkTask{
	/**
	 * Fields default to empty strings and zero, so a station missing a child element keeps those
	 * values instead of null.
	 */
	public static class FriendRadioItem{
		public String mStaid = "";
		public String mStaName = "";
		public String mMsg = "";
		public String mIcon = "";
		public int mLikeNum = 0;
	}
	public static class FriendRadioItems{
		public String mNickname = "";
		public int mRadioNum;
		public List<FriendRadioItem> mList = new ArrayList<FriendRadioItem>();
		public int mStatus;
	}
	/**
	 * Filled in place by the parser callbacks below rather than returned, since doInBackground
	 * always returns null.
	 */
	protected FriendRadioItems mResult = new FriendRadioItems();
	String mFriendMail;
	public FriendRadioListTask(Context ctx, String mail) {
		super(ctx);
		mFriendMail = mail;
	}
	@Override
	protected Void doInBackground(Void... params) {
		XmlFriendRadioList xmlData = new XmlFriendRadioList();
		// The boolean result is ignored here; the status listener copies the server's status into
		// mErrorCode instead.
		connectNetworkPost(xmlData, CommonModule.getHttpFriendRadioList(), 
				CommonModule.getHttpFriendRadioListParams(mFriendMail));
		return null;
	}

	class XmlFriendRadioList implements XmlDataBase<FriendRadioItems>{
		/**
		 * Station currently being parsed; the child listeners below write into it, so they rely on
		 * a station start having created it first.
		 */
		FriendRadioItem mTemp;
		@Override
		public ContentHandler getRootContentHandler() {
			RootElement root = new RootElement("yunfm");
			Element friendRadioList= root.getChild("other_radiolist");
			friendRadioList.getChild("status").setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					// The status is stored both in the result and as the task's error code, so
					// callers can read the server status either way.
					mResult.mStatus = Integer.valueOf(body);
					mErrorCode = mResult.mStatus;
				}
				
			});
			friendRadioList.getChild("nickname").setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					mResult.mNickname = body;		
				}
				
			});
			friendRadioList.getChild("radio_num").setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					mResult.mRadioNum = Integer.valueOf(body);
				}
				
			});
			Element station = friendRadioList.getChild("mystations").getChild("station");
			station.setElementListener(new ElementListener(){
				@Override
				public void start(Attributes attributes) {
					mTemp = new FriendRadioItem();	
				}
				@Override
				public void end() {
					// Adds the object created at start after its child listeners have filled it; a
					// station with no children is added with default values.
					mResult.mList.add(mTemp);
				}
			});
			station.getChild("staid").setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					mTemp.mStaid  = body;
				}
				
			});
			station.getChild("staname").setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					mTemp.mStaName = body;
				}
				
			});
			station.getChild("msg").setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					mTemp.mMsg = body;		
				}
				
			});
			station.getChild("icon").setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					mTemp.mIcon = body;		
				}
				
			});
			station.getChild("like_num").setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					mTemp.mLikeNum = Integer.valueOf(body);		
				}
				
			});
			return root.getContentHandler();
		}

	}
}
