/*
 * Loads a station's liked and disliked tracks from the play-log endpoint. doInBackground posts the
 * station id with an XmlPlayLog handler. Its listeners store yunfm/get_playlog/status as the error
 * code. They turn each item under like into a LikeItem in mResultListLike, and each item under
 * dislike into one in mResultListDislike.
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

public class LikeListTask extends AsyncNetworkTask {

	String mStaId;

	protected List<LikeItem> mResultListLike = new ArrayList<LikeItem>();
	protected List<LikeItem> mResultListDislike = new ArrayList<LikeItem>();

	public LikeListTask(Context ctx, String id) {
		super(ctx);
		mStaId = id;
	}

	public enum LikeType {
		like, dislike;
	}

	public static class LikeItem {

		public String mSid = "";
		public String mTitle = "";
		public String mArtist = "";
		public LikeType mType;

	}

	class XmlPlayLog implements XmlDataBase<List<LikeItem>> {
		
		/**
		 * The item being built. A fresh LikeItem is made when an item element opens, its sid,
		 * title and artist children fill it, and it is appended when the item closes. This order
		 * lets the child listeners write to mTemp without a null check. The like and dislike paths
		 * can share it because one item closes before the next opens.
		 */
		LikeItem mTemp;
		
		@Override
		public ContentHandler getRootContentHandler() {
			
			RootElement root = new RootElement("yunfm");

			Element playlog = root.getChild("get_playlog");
			playlog.getChild("status").setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {

							// A status body that is not a decimal integer makes Integer.valueOf
							// throw NumberFormatException during parsing.
							mErrorCode = Integer.valueOf(body);
						}
					});
			
			// Items directly under get_playlog/like are tagged LikeType.like at start and added to
			// mResultListLike at end. The dislike block below mirrors this for mResultListDislike.
			Element item = playlog.getChild("like").getChild("item");
			item.setElementListener(new ElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					mTemp = new LikeItem();
					mTemp.mType = LikeType.like;
					
				}
				
				@Override
				public void end() {
					mResultListLike.add(mTemp);
					
				}
			});
			
			item.getChild("sid").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					mTemp.mSid = body;
					
				}
			});
			item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					mTemp.mTitle = body;
					
				}
			});
			item.getChild("artist").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					mTemp.mArtist = body;
					
				}
			});
			
			Element item2 = playlog.getChild("dislike").getChild("item");
			item2.setElementListener(new ElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					mTemp = new LikeItem();
					mTemp.mType = LikeType.dislike;
					
				}
				
				@Override
				public void end() {
					mResultListDislike.add(mTemp);
					
				}
			});
			
			item2.getChild("sid").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					mTemp.mSid = body;
					
				}
			});
			item2.getChild("title").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					mTemp.mTitle = body;
					
				}
			});
			item2.getChild("artist").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					mTemp.mArtist = body;
					
				}
			});
			
			return root.getContentHandler();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		XmlPlayLog xmlData = new XmlPlayLog();
		connectNetworkPost(xmlData, CommonModule.getHttpGetPlaylog(), CommonModule.getHttpGetPlaylog(mStaId));
		
		return null;
	}

}
