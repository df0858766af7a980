/*
 * Application subclass whose onCreate only runs the framework's default.
 */
package fm.yun.radio.common;

import android.app.Application;

/**
 * 
 *基类
 *  
 */
public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
