/*
 * Startup screen that prepares app state, refreshes cached station data and moves on after a
 * delay. onCreate sets the subclass layout and refreshes the UUID and session id. When external
 * storage exists, it also deletes a leftover downloaded APK and initializes ImageManager. Each
 * onResume schedules the jump two seconds later, clears the saved personal stations when nobody is
 * logged in, and starts the download tasks if the network is available. onPause cancels a pending
 * jump, and the subclass names the next activity and the layout.
 */
package fm.yun.radio.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.RadioDataBase;
import fm.yun.radio.common.nettask.DownloadAllStationsTask;
import fm.yun.radio.common.nettask.DownloadRecommendTask;
import fm.yun.radio.common.nettask.DownloadStationTreeTask;
import fm.yun.radio.common.nettask.ImageManager;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class UpdateActivityBase extends Activity {
    /**
     * Recreated on every resume. onPause uses it to cancel the scheduled message.
     */
    private DownloadRecommmendHandle mHandle;
    
    boolean cannotConnect;
    public final static String TAG = "UpdateActivityBase";    //tag名称
    
    static class  DownloadRecommmendHandle extends Handler
    {
    	/**
    	 * The weak reference keeps a pending message from holding a finished activity. If the
    	 * activity is gone, the catch below silently drops the resulting exception.
    	 */
    	WeakReference<UpdateActivityBase> mActivity;
    	public DownloadRecommmendHandle(UpdateActivityBase activity) {
    		mActivity = new WeakReference<UpdateActivityBase>(activity);
		}
    	@Override
        public void handleMessage(Message msg)  {
    		try {
				mActivity.get().jumpToNext();
			} catch (Exception e) {
			}
    	}
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());

        CommonModule.updateUUID(this);
        CommonModule.updateSessionId(this);

        if (CommonModule.isSdcardExist()) {
            File file = new File(CommonModule.getApkFileDir(),
                    CommonModule.getApkFileName());
            if (file.exists()) {
                file.delete();
            }

            ImageManager im = new ImageManager(getApplicationContext());
            im.init();

        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
        mHandle =new DownloadRecommmendHandle(this); 
        // Message what 0 matches the removeMessages(0) call in onPause.
        mHandle.sendEmptyMessageDelayed(0, 2000);
        
        // 未登录时清空缓存的电台信息
		if (!CommonModule.isLogining()) {
			// The selection "_id<> 0" matches every row with a nonzero id.
			getContentResolver().delete(RadioDataBase.MyStationColumns.CONTENT_URI, "_id<> 0", null);
		}
		
		

		if (CommonModule.isNetworkAvailableToast(this)) {
			// 更新电台信息
			if (CommonModule.isLogining() ) {
				DownloadAllStationsTask downloadAllStationsTask = new DownloadAllStationsTask(
						this, DownloadAllStationsTask.StationListType.Myradio);
				downloadAllStationsTask.execute();
			}
			// 更新分类信息
			DownloadStationTreeTask downloadStationTreeTask = new DownloadStationTreeTask(
					this);
			// Only the tree task gets an explicit timeout; the other three tasks run with their
			// own defaults.
			downloadStationTreeTask.setTimeOut(2000);
			downloadStationTreeTask.execute();
			// 更新公共电台和推荐信息
			new DownloadAllStationsTask(this, DownloadAllStationsTask.StationListType.Public).execute();
			new DownloadRecommendTask(this).execute();
		
		}
		
    }

    @Override
    protected void onPause() {
    	super.onPause();
        // A pause before the jump cancels it; the next resume schedules it again.
        mHandle.removeMessages(0);
    }
    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	    super.onWindowFocusChanged(hasFocus);
    	    View view = getWindow().findViewById(Window.ID_ANDROID_CONTENT);  
    	    Rect frame = new Rect();
    	    view.getWindowVisibleDisplayFrame(frame);
    	    // frame.top is the top offset of the visible display frame, the space taken above the
    	    // window, such as by the status bar.
    	    CommonModule.setStyleHigh(frame.top);
    }
    
    private void jumpToNext() {
    	Intent i = new Intent(UpdateActivityBase.this,
				getNextActivityClass());
		startActivity(i);
		// finish() removes this screen so pressing back does not return to it.
		this.finish();
    }

    protected abstract Class<?> getNextActivityClass();
        
    protected abstract int getActivityLayout();
}
