/*
 * Signs a user in to the radio service with email and password, or through a Weibo, QQ or Renren
 * account, then runs a chain of async tasks that sync the user's stations and profile. Each login
 * method records the login type and starts the provider's authorization. On success it runs
 * LoginTaskFore with the provider name and user id. That task's onPostExecute stores the session,
 * may import the provider profile, then reconciles local stations. Each later task starts the next
 * from its own onPostExecute, and subclasses hear progress through the abstract callbacks. The
 * activity must be set before any login and must forward onActivityResult here.
 */
package fm.yun.radio.common.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Toast;

import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;
import com.renren.api.connect.android.users.UsersGetInfoResponseBean;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.RadioDataBase;
import fm.yun.radio.common.nettask.AddStationTask;
import fm.yun.radio.common.nettask.DeleteStationsTask;
import fm.yun.radio.common.nettask.DownloadAllStationsTask;
import fm.yun.radio.common.nettask.GetrecentTask;
import fm.yun.radio.common.nettask.GetuserinfoTask;
import fm.yun.radio.common.nettask.LoginTask;
import fm.yun.radio.common.nettask.UpdatetokenTask;
import fm.yun.radio.common.nettask.UpdateuserTask;
import fm.yun.radio.common.third.QQLogin;
import fm.yun.radio.common.third.RenrenLogin;
import fm.yun.radio.common.third.SinaLogin;
import fm.yun.radio.phone.DownloadSong;
import fm.yun.radio.phone.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginByThirdparty {

	/**
	 * For QQ the enum constant's toString() is sent as the sns type; Weibo and Renren pass
	 * literals spelled like the constant names.
	 */
	public static enum LoginType {
		weibo, qq, renren, email
	};

	/**
	 * Holds the type of the most recent login call; onActivityResult dispatches on it and
	 * LoginTaskFore reads it when the server answers, so starting another login meanwhile changes
	 * both.
	 */
	protected LoginType mLoginType = LoginType.email;

	/**
	 * Replaced by the login task's data after a successful login; importLocalStations reads its
	 * station counts and the profile imports send its mUserId as the email.
	 */
	LoginTask.LoginData mLoginData = new LoginTask.LoginData();
	ListView mListView;

	/**
	 * Provider objects and ids are kept after authorization because the profile import runs later:
	 * the Sina token and uid, the Tencent instance, and the Renren client and uid.
	 */
	SinaLogin mSinaLogin;
	Oauth2AccessToken mSinaToken;
	long mSinaUid;
	Tencent mTencent;
	QQLogin mQQLogin;
	RenrenLogin mRenrenLogin;
	long mRenrenUid;

	Activity mActivity;

	public LoginByThirdparty() {
	}

	public LoginByThirdparty(Activity activty) {
		mActivity = activty;
	}

	public void setActivity(Activity activty) {
		mActivity = activty;
	}

	public void loginEmail(String email, String pass) {
		mLoginType = LoginType.email;
		// Empty sns type and sns user id make the server treat this as a plain email login.
		new LoginTaskFore(mActivity, email, pass, "", "").execute();
	}

	public void loginQQ() {
		mLoginType = LoginType.qq;
		mQQLogin = new QQLogin(mActivity) {

			@Override
			public void onSend(boolean success) {
			}

			@Override
			public void onLogin(boolean success, Tencent tencent) {
				if (success) {
					mTencent = tencent;
					new LoginTaskFore(mActivity, "", "", mLoginType.toString(), mTencent.getOpenId()).execute();
				}
				// onLoginThird reports the provider's authorization result whether or not it
				// succeeded; the server login only starts on success.
				onLoginThird(success);
			}
		};
		mQQLogin.authorize();
	}

	public void loginRenren() {
		mLoginType = LoginType.renren;
		mRenrenLogin = new RenrenLogin(mActivity) {

			@Override
			public void onSend(boolean success, String cookie) {
			}

			@Override
			public void onLogin(boolean success, long uid) {
				if (success) {
					mRenrenUid = uid;
					new LoginTaskFore(mActivity, "", "", "renren", String.valueOf(uid)).execute();
				}
				onLoginThird(success);
			}
		};
		mRenrenLogin.authorize();
	}

	public void loginSina() {
		mLoginType = LoginType.weibo;
		mSinaLogin = new SinaLogin(mActivity) {

			@Override
			public void onLogin(boolean success, Oauth2AccessToken token, long uid) {
				if (success) {
					mSinaUid = uid;
					mSinaToken = token;
					new LoginTaskFore(mActivity, "", "", "weibo", String.valueOf(uid)).execute();
				}
				onLoginThird(success);
			}

			@Override
			public void onSend(boolean success) {

			}
		};
		mSinaLogin.authorize();
	}

	/**
	 * Only Weibo and QQ need the result forwarded; an email login matches no case and nothing
	 * happens. mSinaLogin and mQQLogin are assigned by the same call that sets the matching type.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (mLoginType) {
		case weibo:
			mSinaLogin.onActivityResult(requestCode, resultCode, data);
			break;
		case qq:
			mQQLogin.onActivityResult();
			break;
		case renren:
			break;
		}
	}

	protected class LoginTaskFore extends LoginTask {
		ListView mListView;

		public LoginTaskFore(Context context, String username, String passwd, String snsType, String snsUserId) {
			super(context, username, passwd, snsType, snsUserId);
		}

		@Override
		protected void onPostExecute(Void result) {
			// On success the session id and station limit go into CommonModule before any
			// follow-up task runs, since those tasks talk to the server.
			boolean success = connectServiceSuccess();
			if (success) {
				LoginByThirdparty.this.mLoginData = mLoginData;
				CommonModule.setSessionId(mLoginData.mSessionId);
				CommonModule.setMyStationCountMax(mContext, mLoginData.mMaxRadioNum);
				// Only an email login saves the returned user id as the stored name, with an empty
				// code.
				if (mLoginType == LoginType.email) {
					fm.yun.radio.common.UserInfo.setNameAndCode(mContext, mLoginData.mUserId, "");
				}
				// Kept so the last task in the chain can fetch this user's profile.
				LoginByThirdparty.this.mUserId = mLoginData.mUserId;
				onLogin(true);
				// error code 12: import the profile from the third-party account
				if (mErrorCode == 12) {
					switch (mLoginType) {
					case email:
						break;
					case weibo:
						importInfoFromSina();
						break;
					case qq:
						importInfoFromQQ();
						break;
					case renren:
						importInfoFromRenren();
						break;
					}
				} else {
					// Without a profile import, reconciliation starts here; with one, it starts
					// from UpdateuserTaskCustom once the profile is uploaded.
					importLocalStations();
				}
				new UpdatetokenTask(mActivity.getApplicationContext(), 1).execute();
			} else {
				// Shows the server's message as a toast by default, then tells the subclass the
				// login failed.
				loginFail(mErrorCode, mErrorMsg);
				onLogin(false);
			}
		}

		/**
		 * Reads screen name, description and avatar URL from the Weibo user record and uploads
		 * them as the profile. The error callbacks start no task, so on those paths
		 * importLocalStations is not reached.
		 */
		private void importInfoFromSina() {
			UsersAPI userApi = new UsersAPI(mSinaToken);
			userApi.show(mSinaUid, new RequestListener() {

				@Override
				public void onIOException(IOException e) {
				}

				@Override
				public void onError(WeiboException e) {

				}

				@Override
				public void onComplete(String response) {
					try {
						GetuserinfoTask.XmlResultGetuserinfo userinfo = new GetuserinfoTask.XmlResultGetuserinfo();
						userinfo.mEmail = mLoginData.mUserId;
						JSONObject jsonObj = new JSONObject(response);
						userinfo.mName = jsonObj.getString("screen_name");
						userinfo.mSignature = jsonObj.getString("description");
						userinfo.mUserPhoto = jsonObj.getString("profile_image_url");
						new UpdateuserTaskCustom(userinfo).execute();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		private void importInfoFromRenren() {
			AsyncRenren asyncRenren = new AsyncRenren(mRenrenLogin.mRenren);
			asyncRenren.getUsersInfo(new UsersGetInfoRequestParam(new String[] { String.valueOf(mRenrenUid) }),
					new AbstractRequestListener<UsersGetInfoResponseBean>() {

						@Override
						public void onComplete(UsersGetInfoResponseBean bean) {
							// The request names a single uid, so the first entry is taken as this
							// user.
							UserInfo info = bean.getUsersInfo().get(0);
							GetuserinfoTask.XmlResultGetuserinfo userinfo = new GetuserinfoTask.XmlResultGetuserinfo();
							userinfo.mEmail = mLoginData.mUserId;
							userinfo.mName = info.getName();
							userinfo.mUserPhoto = info.getHeadurl();
							new UpdateuserTaskCustom(userinfo).execute();
						}

						@Override
						public void onRenrenError(RenrenError renrenError) {
						}

						@Override
						public void onFault(Throwable fault) {
						}
					});
		}

		private void importInfoFromQQ() {
			// Asks QQ for the simple user info and maps figureurl_qq_2, nickname and msg to photo,
			// name and signature; any exception while reading them leaves the upload unstarted.
			mTencent.requestAsync("user/get_simple_userinfo", null, "POST", new IRequestListener() {

				@Override
				public void onUnknowException(Exception e, Object state) {
				}

				@Override
				public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
				}

				@Override
				public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
				}

				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
				}

				@Override
				public void onJSONException(JSONException e, Object state) {
				}

				@Override
				public void onIOException(IOException e, Object state) {
				}

				@Override
				public void onHttpStatusException(HttpStatusException e, Object state) {
				}

				@Override
				public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
				}

				@Override
				public void onComplete(JSONObject json, Object state) {
					try {
						GetuserinfoTask.XmlResultGetuserinfo userinfo = new GetuserinfoTask.XmlResultGetuserinfo();
						userinfo.mUserPhoto = json.getString("figureurl_qq_2");
						userinfo.mName = json.getString("nickname");
						userinfo.mSignature = json.getString("msg");
						userinfo.mEmail = mLoginData.mUserId;
						new UpdateuserTaskCustom(userinfo).execute();
					} catch (Exception e) {
					}
				}
			}, null);

		}

	}

	/**
	 * Uploads the imported profile, then reconciles stations whatever the upload's outcome.
	 */
	private class UpdateuserTaskCustom extends UpdateuserTask {

		public UpdateuserTaskCustom(GetuserinfoTask.XmlResultGetuserinfo userinfo) {
			super(mActivity, userinfo);
		}

		@Override
		protected void onPostExecute(Void result) {
			connectServiceSuccess();
			importLocalStations();
		}
	}

	/**
	 * Chooses between four cases, using local count L, server count S and account limit M. With no
	 * local stations it downloads the server list. If S+L fits within M it offers to upload all
	 * local stations. If S already reaches M it only informs the user. Otherwise it lets the user
	 * pick up to M−S. Example M=20: S=12, L=5 gives 17 ≤ 20, import all; S=20 gives full; S=18,
	 * L=5 gives 23 > 20, so pick up to 2.
	 */
	private void importLocalStations() {
		final Context context = mActivity;
		int localMax = mLoginData.mMaxRadioNum;
		final int haveNum = mLoginData.mLocalRadioNum;
		int realNum = CommonModule.getMyStationCount(context);
		final int serviceNum = mLoginData.mServerRadioNum;
		if (haveNum == 0 && realNum == 0) {
			// no local stations
			updateStation(haveNum > 0);
		} else if (serviceNum + realNum <= localMax) {
			// service stations + local stations fit within the max stations
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.import_local_stations);
			builder.setPositiveButton(R.string.import_stations, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String stationIds = CommonModule.getMyStationIds(mActivity);
					new AddStationCustomTask(stationIds).execute();
				}
			});
			builder.setNegativeButton(R.string.import_stations_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining clears the local stations and then loads the server list in their
					// place.
					updateStation(true);
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		} else if (serviceNum >= localMax) {
			// service stations already reach the max stations
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.service_stations_is_fill);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					updateStation(true);
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		} else {
			// Rows are read in cursor order into parallel arrays so that dialog item i maps to
			// ids[i].
			Cursor cursor = context.getContentResolver().query(RadioDataBase.MyStationColumns.CONTENT_URI,
					new String[] { "StaID", "StaName" }, null, null, null);
			int count = cursor.getCount();
			final boolean[] selects = new boolean[count];
			final String[] ids = new String[count];
			final String[] names = new String[count];
			if (cursor.moveToFirst()) {
				ids[0] = cursor.getString(0);
				names[0] = cursor.getString(1);
				int index = 0;
				while (cursor.moveToNext()) {
					index++;
					ids[index] = cursor.getString(0);
					names[index] = cursor.getString(1);
				}
			}
			cursor.close();
			/* 构建对话框 */
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// number of local stations that can still be imported
			final int localMaxf = localMax - serviceNum;
			// The title shows how many stations can still be picked.
			String hint = String.format(context.getString(R.string.import_local_max), localMaxf);
			builder.setTitle(hint);
			builder.setMultiChoiceItems(names, selects, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked) {
						// Counts the rows the dialog list reports as checked; for example with
						// room for 2, a third tick gives 3 > 2, so the tick is undone and a toast
						// repeats the limit.
						int select = mListView.getCheckItemIds().length;
						if (select > localMaxf) {
							selects[which] = false;
							mListView.setItemChecked(which, false);
							String hint2 = String.format(context.getString(R.string.select_is_fill), localMaxf);
							CommonModule.showToastShort(context, hint2);
							return;
						}

					}
					selects[which] = isChecked;

				}
			});
			builder.setPositiveButton(R.string.import_stations, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String stationIds = "";
					// Builds a comma-separated id list, e.g. "a,b," for two picks; the trailing
					// comma is cut before sending.
					for (int i = 0; i < selects.length; i++)
						if (selects[i])
							stationIds += ids[i] + ",";
					// Importing with nothing picked behaves like declining: local stations are
					// cleared and the server list downloaded.
					if (stationIds.equals(""))
						updateStation(true);
					else {
						stationIds = stationIds.substring(0, stationIds.length() - 1);
						new AddStationCustomTask(stationIds).execute();
					}
				}
			});
			builder.setCancelable(false);
			AlertDialog alertDialog = builder.create();
			// Taken before show() so the multi-choice listener can read checked rows while the
			// dialog is open.
			mListView = alertDialog.getListView();
			alertDialog.show();
		}
	}

	/**
	 * Both branches end in DownloadUserStations; clear=true first deletes every local station with
	 * the "all" id.
	 */
	private void updateStation(boolean clear) {
		if (clear) {
			// clear local
			new DeleteStationCustomTask("all", true).execute();
		} else {
			new DownloadUserStations().execute();
		}
	}

	/**
	 * After uploading the chosen stations, the merged list is downloaded back from the server.
	 */
	class AddStationCustomTask extends AddStationTask {

		public AddStationCustomTask(String stationsId) {
			super(mActivity, stationsId);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			new DownloadUserStations().execute();
		}
	}

	protected class DeleteStationCustomTask extends DeleteStationsTask {

		public DeleteStationCustomTask(String staIds, boolean clear) {
			super(mActivity, staIds, clear);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			new DownloadUserStations().execute();
		}

	}

	/**
	 * Downloads the user's station list, reports the result through onSyncStation, then continues
	 * the chain with the recent-activity fetch.
	 */
	protected class DownloadUserStations extends DownloadAllStationsTask {

		public DownloadUserStations() {
			super(mActivity, StationListType.Myradio);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onSyncStation(connectServiceSuccess());
			new GetFriendRecentCustomTask().execute();
		}

	}

	protected class GetFriendRecentCustomTask extends GetrecentTask {
		public GetFriendRecentCustomTask() {
			super(mActivity, true);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The result is not checked; the chain goes on to the profile fetch either way.
			connectServiceSuccess();
			new GetuserinfoCustomTask(mContext, mUserId).execute();
		}
	}

	/**
	 * Last step of the chain: on success it updates the like icon from the user's photo, reports
	 * the result, and starts DownloadSong whether or not the fetch succeeded.
	 */
	class GetuserinfoCustomTask extends GetuserinfoTask {

		public GetuserinfoCustomTask(Context context, String email) {
			super(context, email);
		}

		@Override
		protected void onPostExecute(Void result) {
			boolean success = connectServiceSuccess();
			if (success) {
				CommonModule.updateMyStationLikeIcon(mContext.getApplicationContext(), mResult.mUserPhoto);
			}
			onSyncUserinfo(success);
			DownloadSong.getInstance(mContext.getApplicationContext()).start();
		}

	}

	/**
	 * Set from the server's reply on a successful login; empty until then.
	 */
	String mUserId = "";
	/**
	 * Called once the server login finishes, before any station sync.
	 */
	protected abstract void onLogin(boolean success);

	/**
	 * Called after the station list download, with that task's server result.
	 */
	protected abstract void onSyncStation(boolean success);

	/**
	 * Called at the end of the chain, after the profile fetch.
	 */
	protected abstract void onSyncUserinfo(Boolean success);

	/**
	 * Called right after provider authorization, before the server login result is known.
	 */
	protected abstract void onLoginThird(boolean success);

	/**
	 * errorMsg is a string resource id, resolved through the activity.
	 */
	protected void loginFail(int errorCode, int errorMsg) {
		Toast.makeText(mActivity, mActivity.getString(errorMsg), Toast.LENGTH_SHORT).show();
	}

}
