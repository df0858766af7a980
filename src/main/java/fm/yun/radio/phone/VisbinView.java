/*
 * Shows spectrum levels as a row of VIEWS_NUM image bars. setActivity sizes the row from the
 * screen width and creates the bars. setVisbin supplies the byte buffer, and display picks twenty
 * bytes for a given time and sets each bar's image by level. setActivity must run before display,
 * which indexes mImages.
 */
package fm.yun.radio.phone;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 频谱显示控件
 * Spectrum display
 */
public class VisbinView extends LinearLayout {

	private Activity mActivity;

	/**
	 * 频谱条数
	 */
	final static int VIEWS_NUM = 20;
	
	/**
	 * 频谱图片
	 */
	final static int[] PICS = { 
				R.drawable.v_01,
				R.drawable.v_02,
				R.drawable.v_03,
				R.drawable.v_04,
				R.drawable.v_05,
				R.drawable.v_06,
				R.drawable.v_07,
				R.drawable.v_08,
				R.drawable.v_09,
				R.drawable.v_10,
				};
	
	/**
	 * 最高级别的频谱图片序号
	 * Highest spectrum level
	 */
	final static int RANK_MAX = PICS.length - 1;

	/**
	 * 频谱控件数组
	 * Spectrum Array
	 */
	ImageView[] mImages = new ImageView[VIEWS_NUM];
	
	/**
	 * 频谱数据缓存区
	 * Cache area
	 */
	private byte[] mVisbin;

	/**
	 * 当前频谱时间
	 * Current frequency spectrum time
	 */
	int mTime;

	static final float LENGTH_WIDTH_RATIO = 3;
	
	public VisbinView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置Activity，后面做的频谱的长宽可以用
	 * Set here ,then frequency spectrum can use the long and wide
	 * 
	 * @param activity
	 */
	public void setActivity(Activity activity) {

		mActivity = activity;

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		
		// With a ratio of 3 the body equals itemWidth and the margins come to 0; a 1080-pixel
		// screen gives bars 54 wide and 162 high.
		int itemWidth = width / VIEWS_NUM;
		int itemHigh = (int) (itemWidth * LENGTH_WIDTH_RATIO);
		// getLayoutParams must be non-null here, so the view needs its params, as when inflated
		// from a layout.
		ViewGroup.LayoutParams lpParent = getLayoutParams();
		lpParent.height = itemHigh;
		lpParent.width = width;
		setLayoutParams(lpParent);

		int itemBody = (int) (itemHigh/LENGTH_WIDTH_RATIO);
		int itemLeftPadding = (itemWidth - itemBody)/2;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				itemBody, itemHigh);
		lp.leftMargin = itemLeftPadding;
		lp.rightMargin = itemLeftPadding;
		Log.d("vv", "metrics " + dm.toString());

		// Each call adds VIEWS_NUM more bars.
		for (int i = 0; i < VIEWS_NUM; i++) {
			mImages[i] = new ImageView(mActivity);
			mImages[i].setBackgroundResource(PICS[0]);
			addView(mImages[i], lp);
		}
	}

	/**
	 * 把串流中的频谱数据存入缓存区
	 * @param visbin 频谱缓存
	 */
	public void setVisbin(byte[] visbin) {
		mVisbin = visbin;
	}

	/**
	 * 显示
	 * 画频谱
	 * @param time
	 */
	public void display(int time) {
		// mTime starts at 0, so a first call with time 0 draws nothing.
		if (mVisbin == null || time == mTime) {
			return;
		}
		mTime = time;
		// A time of 1000 gives pos 432 and reads bytes 433 to 452. A byte of 20 gives level 2, and
		// 63 or more gives RANK_MAX.
		int pos = (mTime / 50) * VIEWS_NUM + 32;
		if (pos +VIEWS_NUM + 1 < mVisbin.length) {
			String listText = "";
			for (int i = 0; i < VIEWS_NUM; i++) {
				int len = mVisbin[pos + i + 1] & 0xff;
				int level = len/7;
				level = level>RANK_MAX?RANK_MAX:level;
				mImages[i].setBackgroundResource(PICS[level]);
				listText += level + " ";
			}
		}
	}
}
