/*
 * Lets the signed-in user view and edit their profile: nickname, gender, birthday, astro, blood,
 * city, signature, avatar and background picture. The cached account from UserInfo is shown first,
 * then GetuserinfoTaskCustom fetches the server copy and updateDisplayAccount redraws every field
 * from mUserInfo. Each edit writes straight into mUserInfo and starts UpdateuserTaskCustom, and
 * its success triggers another download, so the screen is redrawn from what the server returned
 * and there is no separate save step. Photo picks arrive from CustomPhotoBase through disposePhoto
 * and disposePhotoBg, are uploaded by UpdatephotoTaskCustom and likewise end in a download.
 */
package fm.yun.radio.phone.setting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.activity.CustomPhotoBase;
import fm.yun.radio.common.nettask.GetuserinfoTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.common.nettask.UpdatephotoTask;
import fm.yun.radio.common.nettask.UpdateuserTask;
import fm.yun.radio.phone.CommonModulePhone;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.RoundImageView;

import java.util.Calendar;

public class UpdateuserActivity
extends
CustomPhotoBase
{
	/**
	 * Request code for ProvinceCityActivity; onActivityResult matches on it to read the picked
	 * location.
	 */
	public final static int ACTIVITY_RESULT_CITY = 100;
	
	ImageView mImageBg;
	protected RoundImageView mImageUser;
	TextView mTextName;
	Spinner mSpinnerGender;
	TextView mTextViewAge;
	Spinner mSpinnerAstro;
	Spinner mSpinnerBlood;
	TextView mTextViewCity;
	TextView mTextViewSign;
	
	byte[] mPhoto;
	
	/**
	 * Working copy of the profile; edits mutate it in place and upload tasks send it, while a
	 * finished download replaces the whole object.
	 */
	GetuserinfoTask.XmlResultGetuserinfo mUserInfo = new GetuserinfoTask.XmlResultGetuserinfo();

	/**
	 * Sets the base class's X, Y, XBg and YBg values before any lifecycle method runs.
	 */
	public UpdateuserActivity(){
		X = 200;
		Y = 200;
		XBg = 320;
		YBg = 198;		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Umeng analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.updateuser_activity);

		MobclickAgent.onEvent(this,"10210");
		
		// find controls.
		initControls();

		for (boolean b : mSpinnerCallback) {
			b = false;
		}

		// Shows the locally cached account at once; posting to the view's queue defers that redraw
		// to a later message on the main thread, after onCreate has returned, and the server
		// download then refreshes it.
		mUserInfo = UserInfo.getAccount(this);
		if (mUserInfo != null) {
			mTextViewSign.post(new Runnable() {
				@Override
				public void run() {
					updateDisplayAccount(true);
				}
			});
		}

		// update cache
		downloadUserinfo(true);		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Ids 2 and 3 belong to the avatar and 4 and 5 to the background; whichever view opened
		// the menu picks the pair.
		if (v.equals(mImageUser)) {
			menu.add(0, 2, 0, R.string.camera_user);
			menu.add(0, 3, 0, R.string.photo_user);
		} else {
			menu.add(0, 4, 0, R.string.camera_bg);
			menu.add(0, 5, 0, R.string.photo_bg);
		}
	}

	private void initControls() {
		mImageUser = (RoundImageView) findViewById(R.id.image_user);
		registerForContextMenu(mImageUser);
		mImageBg = (ImageView) findViewById(R.id.image_bg);
		registerForContextMenu(mImageBg);
		mTextName = (TextView) findViewById(R.id.textViewName);

		mSpinnerGender = (Spinner) findViewById(R.id.spinner_gender);
		// Each spinner's adapter is built from the same string array its listener indexes, so a
		// position maps directly to the stored string.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.userinfo_gender,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerGender.setAdapter(adapter);

		mTextViewAge = (TextView) findViewById(R.id.text_age);

		mSpinnerAstro = (Spinner) findViewById(R.id.spinner_astro);
		ArrayAdapter<CharSequence> adapterAstro = ArrayAdapter
				.createFromResource(this, R.array.userinfo_astro,
						android.R.layout.simple_spinner_item);
		adapterAstro
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerAstro.setAdapter(adapterAstro);

		mSpinnerBlood = (Spinner) findViewById(R.id.spinner_blood);
		ArrayAdapter<CharSequence> adapterBlood = ArrayAdapter
				.createFromResource(this, R.array.userinfo_blood,
						android.R.layout.simple_spinner_item);
		adapterBlood
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerBlood.setAdapter(adapterBlood);

		mTextViewCity = (TextView) findViewById(R.id.textViewCity);
		mTextViewSign = (TextView) findViewById(R.id.text_sign);

		mSpinnerGender
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Android calls onItemSelected once when the spinner is first laid out;
						// this spinner's flag (slot 0) is false then, so that call only stores the
						// value and arms the flag, and later choices upload. With no mUserInfo
						// nothing is stored and the flag stays unset.
						String[] gender = getResources().getStringArray(
								R.array.userinfo_gender);

						if (mUserInfo != null) {

							mUserInfo.mGender = gender[position];

							if (mSpinnerCallback[0]) {
								uploadUserinfo();
							}
							mSpinnerCallback[0] = true;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Arms the flag even when nothing is selected, so the next real choice
						// uploads.
						mSpinnerCallback[0] = true;
					}
				});

		mSpinnerAstro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String[] astros = getResources().getStringArray(
						R.array.userinfo_astro);

				String select = astros[position];
				if (mUserInfo != null) {

					mUserInfo.mAstro = select;

					// Same one-shot guard as gender, using slot 1.
					if (mSpinnerCallback[1]) {
						uploadUserinfo();
					}

					mSpinnerCallback[1] = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mSpinnerCallback[1] = true;
			}
		});

		mSpinnerBlood.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String[] blood = getResources().getStringArray(
						R.array.userinfo_blood);

				if (mUserInfo != null) {
					mUserInfo.mBlood = blood[position];

					// Same guard again, using slot 2.
					if (mSpinnerCallback[2]) {
						uploadUserinfo();
					}
					mSpinnerCallback[2] = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mSpinnerCallback[2] = true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	public void onClickBack(View v) {
		// Edits are uploaded as they are made, so leaving needs no save.
		onBackPressed();
	}

	public void onClickLoginOut(View v) {
		// Clears the login before leaving the screen.
		CommonModule.loginOut(this);
		onBackPressed();
	}

	public void onClickTimerClose0(View v) {
		// Row clicks forward to the matching control so the whole row opens its picker.
		mSpinnerGender.performClick();
	}

	public void onClickTimerClose1(View v) {
		onClickAge(null);
	}

	public void onClickTimerClose2(View v) {
		mSpinnerAstro.performClick();
	}

	public void onClickTimerClose3(View v) {
		mSpinnerBlood.performClick();
	}

	public void onClickTimerClose4(View v) {
		Intent i = new Intent(this, ProvinceCityActivity.class);
		// Passes the current location as country, province, city; onActivityResult reads the
		// result back in the same order.
		i.putExtra(ProvinceCityActivity.INTENT_PARAM, new String[] { mUserInfo.mCountry,
				mUserInfo.mProvince, mUserInfo.mCity });
		startActivityForResult(i, ACTIVITY_RESULT_CITY);
	}

	public void onClickPhotoUser(View v) {
		v.showContextMenu();
	}

	public void onClickPhotoBg(View v) {
		v.showContextMenu();
	}

	public void onClickUserName(View v) {
		LayoutInflater inflate = LayoutInflater.from(this);
		View textEntry = inflate.inflate(R.layout.dialog_set_name, null);
		final EditText enter = (EditText) textEntry
				.findViewById(R.id.userinfo_name);
		enter.setText(mUserInfo.mName);
		enter.selectAll();
		new AlertDialog.Builder(this)
				.setTitle(R.string.userinfo_name)
				.setView(textEntry)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								String name = enter.getText().toString();
								// An empty nickname is rejected with a warning and mUserInfo keeps
								// its old name; any other text is stored and uploaded.
								if (name.length() == 0) {
									CommonModulePhone.showWarningDialog(UpdateuserActivity.this,
											R.string.nickname_is_null);
								} else {
									mUserInfo.mName = name;
									uploadUserinfo();
								}
							}
						})
				.setNegativeButton(R.string.cannel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create().show();
	}

	public void onClickAge(View v) {

		int year;
		int month;
		int day;

		// With no birthday shown the picker starts at today; otherwise the label is split on dots,
		// e.g. "1990.03.05" gives year 1990, month 3 and day 5, and month drops to 2 because
		// DatePickerDialog months run 0 to 11.
		if (mTextViewAge.getText().toString().length() == 0) {
			Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DATE);
		} else {
			String[] date = mTextViewAge.getText().toString().split("\\.");
			year = Integer.valueOf(date[0]);
			month = Integer.valueOf(date[1]);
			month -= 1;
			day = Integer.valueOf(date[2]);
		}

		DatePickerDialog d = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					// Zero-pads to two digits: 5 becomes "05", 12 stays "12".
					String getTwo(int i) {
						String a;
						if (i < 10) {
							a = "0" + i;
						} else {
							a = i + "";
						}

						return a;
					}

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// Picking a date also overwrites the astro value, computed from the
						// zero-based month and the day.
						mUserInfo.mAstro = calAstro(monthOfYear, dayOfMonth);

						// display format : year + "." + month + "." + day
						mTextViewAge.setText(year + "." + (monthOfYear + 1)
								+ "." + dayOfMonth);
						// sever format : year-month-day
						mUserInfo.mBirthday = year + "-"
								+ getTwo(monthOfYear + 1) + "-"
								+ getTwo(dayOfMonth);

						// For 1990 with monthOfYear 2 and day 5, the label reads 1990.3.5 and
						// mBirthday becomes 1990-03-05; the refresh after upload then shows
						// 1990.03.05.
						uploadUserinfo();
					}
				}, year, month, day);
		d.show();
	}

	public void onClickSign(View v) {
		LayoutInflater inflate = LayoutInflater.from(this);
		View textEntry = inflate.inflate(R.layout.dialog_set_sign, null);
		final EditText enter = (EditText) textEntry
				.findViewById(R.id.userinfo_sign);

		enter.setText(mUserInfo.mSignature);
		enter.selectAll();

		new AlertDialog.Builder(this)
				.setTitle(R.string.userinfo_signature)
				.setView(textEntry)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Unlike the nickname, an empty signature is accepted and
								// uploaded.
								String signatureString = enter.getText()
										.toString();
								mUserInfo.mSignature = signatureString;
								uploadUserinfo();
							}
						})
				.setNegativeButton(R.string.cannel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
	}

	public void onClickSave(View v) {
		onBackPressed();
	}

	public void onClickLoad(View v) {
		// Has no effect while a download is already running.
		downloadUserinfo(true);
	}

	public void onClickPhoto(View v) {
		// do nothing.
	}

	/**
	 * One flag per spinner, in the order gender, astro, blood; a false flag makes that spinner's
	 * next selection event store the value without uploading.
	 */
	boolean[] mSpinnerCallback = new boolean[3];

	void setAllSpinnerNocallback() {
		for (boolean b : mSpinnerCallback) {
			b = false;
		}
	}

	/**
	 * Maps a zero-based month and a day to an entry of the astro array. A day before
	 * DayArray[month] steps back one month, wrapping from 0 to 11, and the result is month + 1, so
	 * index 0 is never returned. E.g. month 0, day 15: 15 < 21, month becomes 11, index 12; month
	 * 0, day 25 gives index 1.
	 */
	String calAstro(int month, int day) {

		// An out-of-range month is treated as month 0.
		if (month < 0 || month > 11) {
			month = 0;
		}

		int[] DayArray = new int[] { 21, 20, 21, 21, 22, 22, 23, 24, 24, 24,
				23, 22 };
		int[] MonthArray = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

		String[] constellationArr = getResources().getStringArray(
				R.array.userinfo_astro);
		// Since MonthArray holds 0 to 11 in order, the loop only acts at i == month.
		for (int i = 0; i < MonthArray.length; i++) {
			if (month != MonthArray[i]) {
				continue;
			}
			if (day < DayArray[i]) {
				month--;
				if (month < 0) {
					month += 12;
				}
			}
			break;
		}
		return constellationArr[month + 1];
	}

	void updateDisplayAccount(boolean updatePhoto) {
		// display following items
		// name, gender, age, astro, blood, city, sign
		// user photo,personal background/display

		// set following items
		setAllSpinnerNocallback();

		// Changing a selection here can invoke that spinner's listener, which writes the chosen
		// string back into mUserInfo and uploads once that spinner's flag is set.
		mSpinnerGender.setSelection(
				((ArrayAdapter<CharSequence>) mSpinnerGender.getAdapter())
						.getPosition(mUserInfo.mGender), true);

		// The value 0000-00-00 becomes an empty label, which onClickAge treats as no birthday;
		// other values swap dashes for dots.
		mTextViewAge.setText(mUserInfo.mBirthday.equals("0000-00-00") ? ""
				: mUserInfo.mBirthday.replace("-", "."));

		mSpinnerAstro.setSelection(((ArrayAdapter<CharSequence>) mSpinnerAstro.getAdapter())
						.getPosition(mUserInfo.mAstro), true);

		mSpinnerBlood.setSelection(((ArrayAdapter<CharSequence>) mSpinnerBlood.getAdapter())
						.getPosition(mUserInfo.mBlood), true);

		mTextViewSign.setText(mUserInfo.mSignature);
		mTextName.setText(mUserInfo.mName);

		updateDisplayCity();

		// image
		ImageManager downloadUserImage = new ImageManager(this,
				mUserInfo.mUserPhoto, ImageManager.ImageDir.User) {
			@Override
			protected void onResult(Drawable result) {
				mImageUser.setRoundImageDrawable(result);
			}
		};
		// The drawable getDrawable returns at once is applied only when updatePhoto is true;
		// onResult sets the view whenever it is called, whatever the flag.
		Drawable userDrawable = downloadUserImage.getDrawable();
		if (updatePhoto) {
			mImageUser.setRoundImageDrawable(userDrawable);
		}

		ImageManager downloadBgImage = new ImageManager(this,
				mUserInfo.mBkgphoto, ImageManager.ImageDir.User, R.drawable.account_bg) {
			@Override
			protected void onResult(Drawable bgDrawable) {
				mImageBg.setImageDrawable(bgDrawable);
			}
		};
		Drawable bgDrawable = downloadBgImage.getDrawable();
		if (updatePhoto) {
			mImageBg.setImageDrawable(bgDrawable);
		}
	}

	private void uploadUserinfo() {
		// Sends the whole mUserInfo, not only the field just changed.
		new UpdateuserTaskCustom().execute();
	}

	/**
	 * Non-null while a download is running; onPostExecute clears it.
	 */
	private GetuserinfoTaskCustom mGetuserinfoTaskCustom = null;

	private void downloadUserinfo(boolean updatePhoto) {
		// A call made while a download is pending is dropped, including its updatePhoto value.
		if (mGetuserinfoTaskCustom == null) {
			mGetuserinfoTaskCustom = new GetuserinfoTaskCustom(updatePhoto);
			mGetuserinfoTaskCustom.execute();
		}
	}

	private class GetuserinfoTaskCustom extends GetuserinfoTask {

		boolean mUpdateImage = true;

		public GetuserinfoTaskCustom(boolean updateImage) {
			// The email is taken from mUserInfo when the task is created.
			super(UpdateuserActivity.this, mUserInfo.mEmail);
			this.mUpdateImage = updateImage;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (connectServiceSuccess()) {

				// The result replaces mUserInfo and is drawn only if the activity is not
				// finishing; the station icon update runs on any successful download.
				if (!isFinishing()) {
					mUserInfo = mResult;
					updateDisplayAccount(mUpdateImage);
				}

				CommonModule.updateMyStationLikeIcon(
						getApplicationContext(), mResult.mUserPhoto);
			}
			// Cleared on success and failure alike so the next downloadUserinfo can start.
			mGetuserinfoTaskCustom = null;
		}
	}

	@Override
	protected void disposePhoto(Uri photo) {
		// Called by CustomPhotoBase with the chosen image; the false flag makes the follow-up
		// download skip applying the immediate drawable.
		new UpdatephotoTaskCustom(this, CommonModule.UserPhotoType.usrphoto,
				photo, false).execute();
	}

	@Override
	protected void disposePhotoBg(Uri photo) {
		new UpdatephotoTaskCustom(this, CommonModule.UserPhotoType.bkgphoto,
				photo, false).execute();
	}

	class UpdatephotoTaskCustom extends UpdatephotoTask {

		boolean mUpdateImage = true;

		public UpdatephotoTaskCustom(Context ctx, CommonModule.UserPhotoType type,
				Uri uri, boolean updateImage) {
			// The account email comes from the stored UserInfo account, not from mUserInfo.
			super(UpdateuserActivity.this, UserInfo
					.getAccount(UpdateuserActivity.this).mEmail, type,
					uri);
			this.mUpdateImage = updateImage;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (connectServiceSuccess()) {

				// On success the profile is fetched again so the new photo URLs reach mUserInfo.
				downloadUserinfo(mUpdateImage);
			} else {
				showErrorMsg();
			}
		}

	};

	class UpdateuserTaskCustom extends UpdateuserTask {

		public UpdateuserTaskCustom() {
			// Holds the mUserInfo object current at construction.
			super(UpdateuserActivity.this, mUserInfo, false);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Nothing is done if the activity is closing; otherwise success refreshes from the
			// server and failure shows the inherited error message.
			if (!isFinishing()) {
				if (connectServiceSuccess()) {

					downloadUserinfo(true);
				} else {

					showErrorMsg();
				}
			}
		}
	}

	void updateDisplayCity() {
		String s;
		// For the country matching R.string.china the label is province and city separated by a
		// space; for any other country only the country is shown.
		if (mUserInfo.mCountry.equals(getString(R.string.china))) {
			s = mUserInfo.mProvince + " " + mUserInfo.mCity;
		} else {
			s = mUserInfo.mCountry;
		}
		mTextViewCity.setText(s);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Updates mUserInfo and the city text, then uploads the change like the other fields.
		case ACTIVITY_RESULT_CITY:
			// Only a null data Intent is filtered out; resultCode is not checked, and the array is
			// read as country, province, city.
			if (data != null) {
				String[] city = data.getStringArrayExtra(ProvinceCityActivity.INTENT_RESULT);
				mUserInfo.mCountry = city[0];
				mUserInfo.mProvince = city[1];
				mUserInfo.mCity = city[2];
				updateDisplayCity();
				uploadUserinfo();
			}
			break;
		default:
			// Other request codes are left to CustomPhotoBase.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
