/*
 * Sets up process-wide state for the phone build. The static initializer hands the provider
 * authority, the service package and the notification target to the common classes before any
 * instance exists. onCreate then refreshes the session and device identifiers and loads the saved
 * station limit into a public static field that other code reads directly.
 */
package fm.yun.radio.phone;

import android.app.Application;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicPlayServiceBase;
import fm.yun.radio.common.RadioDataBase;
import fm.yun.radio.common.UserInfo;

public class PhoneApplication extends Application {
	public static final String AUTHORITY = "fm.yun.radio.phone.provider";
	public static final String SERVICE_PACKAGE = "fm.yun.radio.phone.service";
	public static final String NO_LOGIN = "0";
	private static int MYSTATION_MAX_COUNT_DEFAULT = 100;
	public static String sSessionId = NO_LOGIN;
	public static String sHwid = "";
	public static int sMyStationMaxCount = MYSTATION_MAX_COUNT_DEFAULT;
	
	static {
		RadioDataBase.setAuthority(AUTHORITY);
		MusicPlayServiceBase.setPackage(SERVICE_PACKAGE);
		MusicPlayServiceBase.setNotifyInfo(MainActivityPhone.class, R.layout.radio_phone_activity);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		CommonModule.updateSessionId(this);
		CommonModule.updateUUID(this);
		// The default of 100 applies until this line runs, and setMyStationCountDefault can put it
		// back later.
		sMyStationMaxCount = UserInfo.getMyStationMaxCount(this);
	}
	
	static public void setMyStationCountDefault() {
		PhoneApplication.sMyStationMaxCount = MYSTATION_MAX_COUNT_DEFAULT;
	}

}
