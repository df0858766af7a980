/*
 * Draws a circular menu of eight icon slots placed around the centre of this RelativeLayout, of
 * which the first three map to fragment tags. Each layout pass runs init, which converts dp sizes
 * with the screen density, looks up the child ImageViews, dims all but the selected one and places
 * them on a ring. A touch down inside the centre radius folds or unfolds the menu; a touch down on
 * the ring while unfolded turns its angle into an index 0 to 2, lights that icon, spins the
 * separate rotate-centre view to that slot's angle and asks MainActivityPhone to show the matching
 * fragment. Drawing rotates the whole canvas by mDegress, so child positions need no recomputing
 * when the ring turns.
 */
package fm.yun.radio.phone.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.GetrecentTask;
import fm.yun.radio.phone.MainActivityPhone;
import fm.yun.radio.phone.R;

/**
 * 菜单控件，由一个底层圆界面和若干小圆组成。
 */
public class RotateCircleSmall extends RelativeLayout {

	/**
	 * Radius in dp of the centre hit area; a touch closer than this to the middle toggles folding.
	 */
	public static final int sLenCenterRadius = 57;

	public static final int sLenChildWidth = 58;
	public static final int sLenCircle = 112;

	static final int sChildCount = 3;

	/**
	 * The slot angle mSingleDegree is 360 divided by this length, so 45 degrees, and every
	 * per-slot array below is sized from it.
	 */
	static final int mChildIds[] = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3,
			R.id.btn4, R.id.btn5, R.id.btn5, R.id.btn5 };

	/**
	 * Alpha values for ImageView.setAlpha(int) on a 0 to 255 scale: fLight marks the selected
	 * icon, fDark the rest.
	 */
	public static final int fLight = 255;
	public static final int fDark = 100;

	// Bg Resource
	int mBg[] = { R.drawable.rotate_btn_setting, R.drawable.rotate_btn_my,
			R.drawable.rotate_btn_social, R.drawable.rotate_btn_non,
			R.drawable.rotate_btn_non, R.drawable.rotate_btn_non,
			R.drawable.rotate_btn_non, R.drawable.rotate_btn_non };
	/**
	 * Icon shown in slot fPosRecent instead of mBg[fPosRecent] when an update is pending.
	 */
	static int mBgRecentTrue = R.drawable.rotate_btn_social_true;
	static int fPosRecent = 2;

	int[] mText = { R.drawable.circle_txt_setting,
			R.drawable.circle_txt_my,
			R.drawable.circle_txt_social,R.drawable.rotate_btn_non,
			R.drawable.rotate_btn_non,R.drawable.rotate_btn_non,R.drawable.rotate_btn_non,R.drawable.rotate_btn_non };
	/**
	 * Only indices 0 to 2 switch fragments, which is why getSelect clamps to sChildCount and
	 * updateScrollSelect checks this length.
	 */
	static final String[] sTagFragment = { "SettingActivity", "MyRadioActivity",
			"SocialCommonFragment" };

	// View
	ViewGroup mBgCircle;
	ImageView mBgText;
	View mBgFold;
	View mRotateCenter;// 用来旋转的View

	// 其他参数
	public boolean mChildChecked[] = new boolean[mChildIds.length];
	float mDegress = 0; // 目前旋转的角度
	final float mSingleDegree = 360.0f / mChildIds.length; // 一个子区域的角度，用来标识有8个区域
	final double mSingleRadian = mSingleDegree * Math.PI / 180;
	float mItemDegree[] = new float[mChildIds.length];
	ImageView mChildren[] = new ImageView[mChildIds.length];

	float mOffset = 0;
	float mDegreeAnimation;
	float mScale = 1.0f;

	// Default Value
	private int CircleWidth = 580;
	private int CircleHeight = 580;

	private boolean[] quadrantTouched = new boolean[5];

	boolean isClick = false;
	int mClickItem = 0;

	boolean isClickEnter = false;

	int mLenCircle;
	int mLenCenterRadius;
	int mLenChildWidth;

	private double mLastAngle = 0;
	private double mStartAngle = 0;
	/**
	 * Index of the lit icon; mSelectFragment is the index whose fragment was last requested, and
	 * the two differ until updateScrollSelect syncs them.
	 */
	private int mScroolSelect = 0;
	int mSelectFragment = 0;
	static final int sSingleAngle = 45; // 每个按钮间隔的角度
	static final int sSingleHalfAngle = 22; 
	static int []sAngles = new int[]{45,90,135};
	static int[] sAnglesCenter = new int[3];
	static float [] sAngleRegion;
	AudioManager mAudioManager;

	/**
	 * Starts folded, so ring touches are ignored until the centre is tapped once.
	 */
	boolean mIsFold = true;
	static {
		{
		// Rotation of mRotateCenter per index: 45 for 0, 0 for 1, -45 for 2; fold animations run
		// between these and 0.
		sAnglesCenter[0] = sSingleAngle;
		sAnglesCenter[1] = 0;
		sAnglesCenter[2] = -sSingleAngle;
		}
	}

	public RotateCircleSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
		sAngleRegion = new float[mBg.length];
        for (int i = 0; i < mBg.length; ++i) {
        	sAngleRegion[i] = mSingleDegree * i;
		} 
        mAudioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	SoundPool mSoundPool;
	int mSoundId;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Created on each attach and released on detach; load returns at once while the sound
		// decodes in the background.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
		mSoundId = mSoundPool.load(getContext(), R.raw.wheel_sound, 1);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		super.onDetachedFromWindow();
	}

	public void setBgCircle(ViewGroup vg) {
		mBgCircle = vg;
	}

	public void setTextView(ImageView textView) {
		mBgText = textView;
	}

	public void setFoldBg(View view) {
		mBgFold = view;
	}

	public void setCurrentSelect(String tag) {
		for (int i = 0; i < sTagFragment.length; i++) {
			if (tag.equals(sTagFragment[i])) {
				// dispatchDraw adds mOffset, leaving the ring turned by sSingleAngle as the touch
				// angles (getSelect, sAnglesCenter) expect.
				mDegress = sSingleAngle - i * mSingleDegree;
				mOffset = i * mSingleDegree;
				checkChild(mScroolSelect, false);
				mSelectFragment = i;
				mScroolSelect = i;
				checkChild(mScroolSelect, true);
				// setTextView must have been called first, since mBgText is used without a null
				// check.
				mBgText.setBackgroundResource(mText[mScroolSelect]);
				invalidate();
				break;
			}
		}
	}

	int getSelect(int angle) {
		// The cast truncates before the integer division: angle 90 gives (int)67.5 = 67, 67 / 45 =
		// 1; angle 200 gives 177 / 45 = 3, clamped to 2; angle 10 gives (int)-12.5 = -12, which
		// divides to 0.
		int n = (int)(angle - sSingleAngle / 2f) / sSingleAngle;
		if (n >= sChildCount) {
			n = sChildCount - 1;
		} else if (n < 0) {
			n = 0;
		}

		return n;
	}

	public void setRotateCenter(View view) {
		mRotateCenter = view;
	}

	public void setSelect(int n) {

		if (mScroolSelect != n) {
			// The old icon is dimmed and the new one lit even when folded; only the animation and
			// fragment switch depend on mIsFold.
			mChildren[mScroolSelect].setAlpha(fDark);
			mChildren[n].setAlpha(fLight);
			int fromDegree = sAnglesCenter[mScroolSelect];
			int toDegree = sAnglesCenter[n];
			mScroolSelect = n;
			if (!mIsFold) {// 需要收起或者已经收起，不需要做动画。
				RotateAnimation rotateAnimation = new RotateAnimation(
						fromDegree, toDegree,
						mRotateCenter.getWidth() / 2,
						mRotateCenter.getHeight() / 2);
				rotateAnimation.setDuration(100);
				// Keeps mRotateCenter at toDegree after the 100 ms run instead of snapping back.
				rotateAnimation.setFillAfter(true);
				// Set before starting so onTouchEvent drops further touches until onAnimationEnd
				// clears it.
				mIsPlayingAnimation = true;
				rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mIsPlayingAnimation = false;
						mBgText.setBackgroundResource(mText[mScroolSelect]);
						invalidate();
						mIsPlayingAnimation = false;
					}
				});
				mRotateCenter.startAnimation(rotateAnimation);
				((MainActivityPhone) getContext())
						.setFragment(sTagFragment[mScroolSelect]);
			}
		}
	}

	public int dpToPx(int dp) {
		// Rounds to the nearest pixel: at density 2.0, 57 dp gives 114 px; at 1.5 it gives 85.5 +
		// 0.5, so 86.
		return (int) (dp * mScale + 0.5f);
	}

	public void setRecent(boolean b) {
		setRecent(b, false);
	}

	public void setRecent(boolean b, boolean recordNotify) {
		if (null != mChildren[fPosRecent]) {
			int recentId = b ? mBgRecentTrue : mBg[fPosRecent];
			mChildren[fPosRecent].setImageDrawable(getResources().getDrawable(
					recentId));
			if (recordNotify || mScroolSelect == fPosRecent) {
				mChildren[fPosRecent].setAlpha(fLight);//需要置亮图标的情况
			} else {
				mChildren[fPosRecent].setAlpha(fDark);//其它情况都按照“灭”处理
			}
			invalidate();
		}
	}

	public void init() {//每次布局时被调用。
		mScale = getContext().getResources().getDisplayMetrics().density;

		mLenCenterRadius = dpToPx(sLenCenterRadius);
		mLenChildWidth = dpToPx(sLenChildWidth);
		mLenCircle = dpToPx(sLenCircle);

		for (int i = 0; i < mChildIds.length; i++) {
			mChildren[i] = (ImageView) findViewById(mChildIds[i]);
			if (i == fPosRecent) {
				int recentId = GetrecentTask.sUpdateAlert?mBgRecentTrue:mBg[i];//如果有未读消息，则显示有消息的图标
				mChildren[i].setImageDrawable(getResources().getDrawable(recentId));
			}else{
				mChildren[i].setImageDrawable(getResources().getDrawable(mBg[i]));
			}
			mChildren[i].setAlpha(fDark);
		}
		// The loop dims every slot, so the selection is relit afterwards on every layout pass.
		mChildren[mScroolSelect].setAlpha(fLight);
		adjustChildren();//根据屏幕大小调整子项。
	}

	/**
	 * 根据屏幕大小调整子项。
	 */
	private void adjustChildren() {
		for (int i = 0; i < mChildIds.length; i++) {
			ImageView child = mChildren[i];
			LayoutParams lp = (LayoutParams) mChildren[i].getLayoutParams();
			int circleRadius = this.getWidth() / 2;// 界面中圆的半径，假设界面是一个圆形。
			int margin = dpToPx(30);// 边距，每个子项到界面边界的距离。
			int radius = circleRadius - margin;// 子项距离中心点的距离
			lp.width = mLenChildWidth;
			lp.height = mLenChildWidth;
			// Slot angles run counterclockwise from the top: slot 0 at 90 degrees gets xPosition 0
			// and yPosition radius, so it sits centred at the top; slot 2 at 180 degrees sits on
			// the left. Width is used for both axes, so a square layout is assumed.
			float xyDegree = 90 + mSingleDegree * i; // 计算子对象的位置
			float radian = (float) (xyDegree * Math.PI / 180);
			double xPosition = radius * Math.cos(radian);// 子项相对中心点的X偏移
			double yPosition = radius * Math.sin(radian);// 子项相对中心点的Y偏移
			lp.leftMargin = (int) (this.getWidth() / 2 + xPosition - mLenChildWidth / 2);// 左边距
			lp.topMargin = (int) (this.getWidth() / 2 - yPosition - mLenChildWidth / 2);// 上边距
			child.setLayoutParams(lp);
			Matrix m = new Matrix();
			int angle = calChildRotate(i);
			// Each icon is turned by 360 minus its slot angle and shrunk to 60 percent about its
			// own centre; slot 2 turns 270 degrees.
			m.postRotate(angle, mLenChildWidth / 2, mLenChildWidth / 2); 
			m.postScale(0.6f, 0.6f, mLenChildWidth / 2, mLenChildWidth / 2);
			child.setImageMatrix(m);
			child.setScaleType(ImageView.ScaleType.MATRIX);
		}
	}


	private int calChildRotate(int j) {
		return (int) (360f - mSingleDegree * j);
	}

	boolean mIsPlayingAnimation;

	/******
	 * 以下为播放动画
	 */
	protected void dispatchDraw(Canvas canvas) {
		if (0 != mOffset) {
			mChildren[0].setAlpha(fDark);
			// mOffset is a whole multiple of 45 here, so the division gives the slot index to
			// light.
			mChildren[(int) (mOffset / mSingleDegree)].setAlpha(fLight);
			mDegress += mOffset;
			mOffset = 0;
		}
		// 绕View中心画布旋转，这样所有子控件的位置计算都不变。
		canvas.rotate(mDegress, getWidth() / 2, getHeight() / 2);
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		CircleWidth = right - left;
		CircleHeight = bottom - top;
		init();
	}

	static int getQuadrant(double x, double y) {
		if (x >= 0) {
			return y >= 0 ? 1 : 4;
		} else {
			return y >= 0 ? 2 : 3;
		}
	}

	double getAngle(float xTouch, float yTouch) {
		// y is flipped so it grows upward; the result is degrees counterclockwise from the
		// positive x axis in [0, 360): a touch straight above the centre gives 90, one straight
		// below gives 360 + (-90) = 270.
		double x = xTouch - (CircleWidth / 2d);
		double y = CircleHeight - yTouch - (CircleHeight / 2d);

		switch (getQuadrant(x, y)) {
		case 1:
			return Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
		case 2:
		case 3:
			return 180 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
		case 4:
			return 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
		default:
			return 0;
		}
	}

	/**
	 * Wraps into [0, 360) then truncates: -30 becomes 330, 400.7 becomes 40.
	 */
	int formatAngle(float i) {
		i %= 360;
		if (i < 0) {
			i += 360;
		}
		return (int) i;
	}

	/**
	 * Subtracts the top offset and the current canvas turn, wraps once, then divides by 45; an
	 * angle of 180 with mDegress 45 gives 45, slot 1.
	 */
	int getItem(double angle) {
		angle -= 90;// 使第一个在最上方，因为计算方法是第一个起始的位置为水平座标。
		angle -= mDegress;
		if (angle < 0) {
			angle += 360;
		} else if (angle >= 360) {
			angle -= 360;
		}
		return (int) (angle / mSingleDegree);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		animationEnd();
	}

	public void checkChild(int pos, boolean isOn) {
		if (null != mChildren[pos]) {
			if (isOn) {
				mChildren[pos].setAlpha(fLight);
			} else {
				mChildren[pos].setAlpha(fDark);
			}
		}
	}

	boolean updateScrollSelect() {
		boolean updated = false;
		if (mScroolSelect>=0 && sTagFragment.length > mScroolSelect) {// 为了避免动画中，
			if (mSelectFragment != mScroolSelect) {//引用update方法的地方可以直接判断，但是animationEnd不行。
				// MainActivityPhone is reached by casting the context, so this view must live
				// inside that activity.
				mSelectFragment = mScroolSelect;
				((MainActivityPhone) getContext())
						.setFragment(sTagFragment[mSelectFragment]);
				updated = true;
			}
		}
		return updated;
	}

	/**
	 * Rounds mDegress to the nearest 45-degree sector: mDegress 45 gives formatAngle(67.5) = 67,
	 * index 1; mDegress 100 gives 122, index 2. Returns false when that sector is already
	 * selected.
	 */
	boolean isUpdateScrollSelect() {
		boolean updated = true;
		//计算出最后落点
		float Angleborder =
				formatAngle(mDegress + mSingleDegree/2f);
		int angle = (int) (Angleborder/mSingleDegree);
		if (mScroolSelect != angle) {
			checkChild(mScroolSelect, false);
			checkChild(angle, true);
			mScroolSelect = angle;
			mBgText.setBackgroundResource(mText[mScroolSelect]);
		}else{
			updated = false;
		}
		return updated;
	}

	public void foldMenu(boolean isFold) {
		if (mIsFold != isFold) {
			foldMenu();
		}
	}

	public void foldMenu() {
		mIsFold = !mIsFold;
		float from;
		float to;
		if (mIsFold) {
			mBgCircle.setVisibility(View.INVISIBLE);
			mBgFold.setVisibility(View.INVISIBLE);
			// Folding hides both backgrounds and turns the centre back from the current slot angle
			// to 0; unfolding does the reverse.
			from = sAnglesCenter[mScroolSelect];
			to = 0;
		} else {
			mBgFold.setVisibility(View.VISIBLE);
			mBgCircle.setVisibility(View.VISIBLE);
			from = 0;
			to = sAnglesCenter[mScroolSelect];
		}
		
		RotateAnimation rotateAnimation = new RotateAnimation(from, to,
				mRotateCenter.getWidth() / 2, mRotateCenter.getHeight() / 2);
		rotateAnimation.setDuration(100);
		rotateAnimation.setFillAfter(true);
		mRotateCenter.setAnimation(rotateAnimation);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsPlayingAnimation) {
		// The radius is half the laid-out width, not the mLenCircle field. Distances are compared
		// squared to avoid a square root.
		final int circleRadius = CircleWidth / 2;
			switch (event.getAction()) {
			// Only ACTION_DOWN is handled; every other action returns false.
			case MotionEvent.ACTION_DOWN:
				int x = (int) event.getX() - circleRadius;
				int y = (int) event.getY() - circleRadius;
				int distance = x * x + y * y;
				if (distance < mLenCenterRadius * mLenCenterRadius) {
					foldMenu();
				}else if(!mIsFold && distance < circleRadius * circleRadius ){
					int angle = (int) getAngle(event.getX(), event.getY());
					int select = getSelect(angle);
					setSelect(select);
				}else{
					return false;
				}
				return true;
			}
		}
		return false;
	}

	void playWheelSound() {
		// Plays only if the user setting is on and no wired headset is plugged in.
		if (UserInfo.getSwitchCircleRing(getContext())
				&& !mAudioManager.isWiredHeadsetOn()) {
			mSoundPool.play(mSoundId, 1, 1, 1, 0, 1);
		}
	}

	void animationEnd() {
		// Adds the finished animation's turn, wraps it, snaps the selection to the nearest sector,
		// then switches fragment only if the index changed.
		mDegress += mDegreeAnimation;
		mDegress = formatAngle(mDegress);
		isUpdateScrollSelect();
		updateScrollSelect();
		invalidate();
	}
}
