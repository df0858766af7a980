/*
 * Numbers tasks from one static counter, bumped in onPreExecute before doInBackground runs, so a
 * result is current only while no later task has started.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.util.Log;

//需要多个异步任务时使用，多个异步任务之间仅最新的一个任务有效，可用isNewestTask()判断。
abstract public class AsynManyTask extends AsyncNetworkTask {

	private static int sNewestTaskId = 0;
	private int mTaskId;

	public AsynManyTask(Context ctx) {
		super(ctx);
	}
	
	private void setTaskNewest() {
		++sNewestTaskId;
		mTaskId = sNewestTaskId;
	}
	
	protected void onPreExecute() {
		setTaskNewest();
		Log.d("asy", "enter set newest id " + sNewestTaskId);
	}
	
	protected boolean isNewestTask() {
		Log.d("asy", "enter result newest id " + mTaskId);
		return mTaskId == sNewestTaskId;
	}
	
	/**
	 * Bumping the counter makes this and every earlier task stale, then cancel(true) may interrupt
	 * the running work.
	 */
	public void abandonTask() {
		++sNewestTaskId;
		this.cancel(true);
	}
}
