/*
 * Connects the player screen to the cmmusic SDK. initYidong must run first: it registers the
 * button for a context menu, starts the SDK in the background, and stores either success or an
 * error text. onClickYidong then either opens that menu or shows the stored error. useYidong
 * searches for the current track by title, picks the result whose singer and title match, and then
 * buys it as a ringback or fetches a full-song download URL to open. YidongKey reads the public
 * key modulus of the app's signing certificate as lowercase text.
 */
package fm.yun.radio.phone.activity.playing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.cmsc.cmmusic.common.CMMusicCallback;
import com.cmsc.cmmusic.common.FullSongManagerInterface;
import com.cmsc.cmmusic.common.MusicQueryInterface;
import com.cmsc.cmmusic.common.RingbackManagerInterface;
import com.cmsc.cmmusic.common.data.DownloadResult;
import com.cmsc.cmmusic.common.data.MusicInfo;
import com.cmsc.cmmusic.common.data.MusicListRsp;
import com.qc.cmsc.cmmusic.init.QCInitCmmInterface;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.Track;
import fm.yun.radio.phone.CommonModulePhone;
import fm.yun.radio.phone.R;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Yidong {

	public Yidong(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Selects which SDK call useYidong makes once a song id is found.
	 */
	public enum YiDongType {
		cailing, download
	}

	/**
	 * Set only from onPostExecute on the UI thread, and false until initialisation succeeds.
	 */
	boolean mYidongInit = false;
	/**
	 * Stays empty until initialisation fails, so a click before initialisation finishes shows an
	 * empty error.
	 */
	String mYidongErrorMsg = "";
	View mBtnYidong;
	private Activity mActivity;

	public void onClickYidong(View v) {
		if (mYidongInit) {
			// The menu was registered in initYidong; its items are supplied by the activity.
			v.showContextMenu();
		} else {
			CommonModulePhone.showWarningDialog(mActivity, "错误", mYidongErrorMsg);
		}
	}

	void initYidong() {
		Log.d("", "yidong sign " + YidongKey.getSignInfo(mActivity));
		mBtnYidong = mActivity.findViewById(R.id.button_yidong);
		mActivity.registerForContextMenu(mBtnYidong);
		new AsyncTask<Void, Void, Boolean>() {
			String mErrorCode;
			String mErrorMsg;

			@Override
			protected Boolean doInBackground(Void... params) {
				Hashtable<String, String> info = QCInitCmmInterface.initCmmEnv(mActivity);
				if (info != null) {
					mErrorMsg = info.get("desc");
					mErrorCode = info.get("code");
				}
				// Counts as success only when the SDK returns a table whose "code" is "0".
				return (info == null || !info.get("code").equals("0")) ? false : true;
			}

			protected void onPostExecute(Boolean result) {
				mYidongInit = result;
				if (!result) {
					// Builds "code <code>,msg <desc>", using fixed placeholder text for a missing
					// part; for example, a null code and desc "x" give the placeholder followed by
					// ",msg x".
					String msg = "";
					msg += "code ";
					if (mErrorCode != null) {
						msg += mErrorCode;
					} else {
						msg += "没有错误代码";
					}
					msg += ",msg ";
					if (mErrorMsg != null) {
						msg += mErrorMsg;
					} else {
						msg += "没有错误信息, ";
					}
					mYidongErrorMsg = msg;
					CommonModulePhone.showWarningDialog(mActivity, "错误", msg);
				} else {
					CommonModule.showToastLong(mActivity, "移动模块初始化成功");
				}
			}
		}.execute();
	}

	public void useYidong(final YiDongType yiDongType) {
		// This dialog cannot be cancelled and blocks the screen until the search returns.
		final ProgressDialog progressDialog = new ProgressDialog(mActivity);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(mActivity.getString(R.string.yidong_connecting));
		progressDialog.show();

		final Track musicInfo = MusicUtils.getInstance().getMusicInfo();
		final String musicName = musicInfo.mTitle;
		final String SingerName = musicInfo.mArtist;

		new AsyncTask<String, Void, MusicListRsp>() {
			@Override
			protected MusicListRsp doInBackground(String... params) {
				// Searches by the encoded title with arguments 1 and 10; the singer is checked
				// only afterwards, in onPostExecute.
				return MusicQueryInterface.getMusicsByKey(mActivity, CommonModulePhone.encode(musicName), 1, 10);
			}

			@Override
			protected void onPostExecute(final MusicListRsp result) {
				progressDialog.dismiss();
				if (result != null && result.getMusics() != null && result.getMusics().size() != 0) {
					String songId = null;
					for (MusicInfo item : result.getMusics()) {
						// The first result wins. The singer is compared ignoring case and the
						// title exactly, so singer "ABC" matches "abc" but title "Song" does not
						// match "song".
						if (item.getSingerName().equalsIgnoreCase(SingerName) && item.getSongName().equals(musicName)) {
							songId = item.getMusicId();
							break;
						}
					}
					if (songId != null) {
						switch (yiDongType) {
						case cailing:
							// The SDK result appears in a dialog via toString; a null result shows
							// nothing.
							RingbackManagerInterface.buyRingbackByNet(mActivity, songId, false,
									new CMMusicCallback<com.cmsc.cmmusic.common.data.Result>() {
										@Override
										public void operationResult(com.cmsc.cmmusic.common.data.Result ret) {
											if (ret != null) {
												new AlertDialog.Builder(mActivity).setTitle("购买彩铃")
														.setMessage(ret.toString()).setPositiveButton("确认", null)
														.show();
											}
										}
									});
							break;
						case download:
							// A null result shows no dialog; otherwise the URL is opened only when
							// the user presses OK.
							FullSongManagerInterface.getFullSongDownloadUrlByNet(mActivity, songId, false,
									new CMMusicCallback<DownloadResult>() {
										@Override
										public void operationResult(DownloadResult downloadResult) {
											if (downloadResult != null) {
												final String songUrl = downloadResult.getDownUrl();
												new AlertDialog.Builder(mActivity).setTitle("下载到手机")
														.setCancelable(false)
														.setPositiveButton(R.string.button_ok,
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog,
																			int which) {
																		// An empty or null URL leaves the OK button doing
																		// nothing.
																		if (songUrl != null && songUrl.length() > 0) {
																			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(songUrl));
																			mActivity.startActivity(i);
																		}
																	}
																})
														.show();
											}
										}
									});
							break;
						}
					} else {
						// No matching singer and title gives the same warning as an empty search.
						CommonModulePhone.showWarningDialog(mActivity, R.string.yidong_find_no_song);
					}

				} else {
					CommonModulePhone.showWarningDialog(mActivity, R.string.yidong_find_no_song);
				}
			}
		}.execute(musicName);
	}
	
	public String getSign(Context ctx) {
		return YidongKey.getSignInfo(ctx);
	}

	/**
	 * 获取签名
	 */
	private static class YidongKey {
		/**
		 * Uses the first signature only; any exception is logged and "" is returned.
		 */
		protected static String getSignInfo(Context mContext) {
			String signcode = "";
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
						PackageManager.GET_SIGNATURES);
				Signature sign = packageInfo.signatures[0];
				signcode = parseSignature(sign.toByteArray());
				signcode = signcode.toLowerCase();
			} catch (Exception e) {
				Log.e("", e.getMessage(), e);
			}
			return signcode;
		}

		protected static String parseSignature(byte[] signature) {
			String sign = "";
			try {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) certFactory
						.generateCertificate(new ByteArrayInputStream(signature));
				// Relies on the key's text form holding "modulus", one separator character, the
				// value, then "publicexponent". For example, "modulus=ab12publicexponent=10001"
				// yields "ab12", since start+8 skips "modulus=".
				String pubKey = cert.getPublicKey().toString();
				String stripped = subString(pubKey).replace(",", "").toLowerCase();
				int start = stripped.indexOf("modulus");
				int end = stripped.indexOf("publicexponent");
				sign = stripped.substring(start + 8, end);
			} catch (CertificateException e) {
				Log.e("", e.getMessage(), e);
			}
			return sign;
		}

		public static String subString(String sub) {
			// Because \s* already matches tabs and line breaks, replaceAll removes every
			// whitespace character; zero-length matches leave the text unchanged.
			Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
			Matcher matcher = pattern.matcher(sub);
			return matcher.replaceAll("");
		}
	}
}
