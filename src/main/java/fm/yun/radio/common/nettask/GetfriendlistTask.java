/*
 * Fetches the user's following and followed-by lists in one POST and parses the yunfm reply, whose
 * following and followby sections each carry a status and a series of item elements, into mResult.
 * After a successful request, doInBackground folds the two section statuses into one mErrorCode.
 * Both sections share the mTempFollow slot, which works because their items are siblings rather
 * than nested, so only one item is open at a time.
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

public class GetfriendlistTask extends AsyncNetworkTask{
	/**
	 * Fields default to empty strings, so missing nickname, userid_md5, userid or icon elements
	 * leave them empty.
	 */
	public static class FollowUser{
		public String mNickname = "";
		public String mUserMd5 = "";
		public String mUserId = "";
		public String mIcon = "";
	}
	public static class XmlResultGetfriendlist{
		/**
		 * Section statuses default to 0, so a section without a status element counts as success.
		 */
		public int mStatusFollowing;
		public int mStatusFollowby;
		public List<FollowUser> mFollowing = new ArrayList<FollowUser>();
		public List<FollowUser> mFollowby = new ArrayList<FollowUser>();
	}
	protected XmlResultGetfriendlist mResult = new XmlResultGetfriendlist();
	public GetfriendlistTask(Context ctx) {
		super(ctx);
	}

	@Override
	protected Void doInBackground(Void... params) {
		XmlGetfriendlist xmlData = new XmlGetfriendlist();
		if(connectNetworkPost(xmlData, CommonModule.getHttpGetfriendlist(), 
				CommonModule.getHttpGetfriendlistParams()) ) {
			// Following status takes precedence: with following 3 and followby 5 the code is 3;
			// only when both are 0 does mErrorCode become 0. When the request fails, mErrorCode is
			// not touched here.
			if(mResult.mStatusFollowing != 0) {
				mErrorCode = mResult.mStatusFollowing;
			} else if(mResult.mStatusFollowby != 0) {
				mErrorCode = mResult.mStatusFollowby;
			} else {
				mErrorCode = 0;
			}
		}
		return null;
	}
	
	class XmlGetfriendlist implements XmlDataBase<XmlResultGetfriendlist>{
		/**
		 * Element names shared by both sections; status and userid are written inline below.
		 */
		static final String kFollowing = "following";
		static final String kFollowby = "followby";
		static final String kItem = "item";
		static final String kName = "nickname";
		static final String kUserMd5 = "userid_md5";
		static final String kIcon = "icon";
		FollowUser mTempFollow;
		@Override
		public ContentHandler getRootContentHandler() {
			RootElement root = new RootElement("yunfm");
			Element following = root.getChild(kFollowing);
			Element followby = root.getChild(kFollowby);
			following.getChild("status").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							mResult.mStatusFollowing = Integer.valueOf(body);
						}
				
			});
			followby.getChild("status").setEndTextElementListener(
					new EndTextElementListener(){
						@Override
						public void end(String body) {
							mResult.mStatusFollowby = Integer.valueOf(body);
						}
				
			});
			Element followingItem = following.getChild(kItem);
			Element followbyItem = followby.getChild(kItem);
			// Each item start creates a new FollowUser and its end appends it to the matching
			// list, so following items go to mFollowing and followby items to mFollowby.
			if (followingItem != null) {
				followingItem.setElementListener(new ElementListener(){
				@Override
				public void start(Attributes attributes) {
					mTempFollow = new FollowUser();
				}
				@Override
				public void end() {
					mResult.mFollowing.add(mTempFollow);
				}
				});
				followingItem.getChild(kName).setEndTextElementListener(
						new EndTextElementListener(){
							@Override
							public void end(String body) {
								mTempFollow.mNickname = body;
							}
						});
				followingItem.getChild(kUserMd5).setEndTextElementListener(
						new EndTextElementListener(){
							@Override
							public void end(String body) {
								mTempFollow.mUserMd5 = body;
							}
						});
				followingItem.getChild("userid").setEndTextElementListener(
						new EndTextElementListener(){
							@Override
							public void end(String body) {
								mTempFollow.mUserId = body;
							}
						});
				followingItem.getChild(kIcon).setEndTextElementListener(
						new EndTextElementListener(){
							@Override
							public void end(String body) {
								mTempFollow.mIcon = body;
							}
						});
			}
			if (followbyItem != null) {
				followbyItem.setElementListener(new ElementListener(){
				@Override
				public void start(Attributes attributes) {
					mTempFollow = new FollowUser();
				}
				@Override
				public void end() {
					mResult.mFollowby.add(mTempFollow);
				}
				});
				followbyItem.getChild(kName).setEndTextElementListener(
						new EndTextElementListener(){
						@Override
						public void end(String body) {
							mTempFollow.mNickname = body;
						}
				});
				followbyItem.getChild(kUserMd5).setEndTextElementListener(
						new EndTextElementListener(){
					@Override
					public void end(String body) {
						mTempFollow.mUserMd5 = body;
					}
				});
				followbyItem.getChild("userid").setEndTextElementListener(
						new EndTextElementListener(){
				@Override
				public void end(String body) {
					mTempFollow.mUserId = body;
				}
				});
				followbyItem.getChild(kIcon).setEndTextElementListener(
						new EndTextElementListener(){
					@Override
					public void end(String body) {
						mTempFollow.mIcon = body;
					}
				});
			}
			return root.getContentHandler();
		}
	}
}
