/*
 * Rotary menu of six slots: the six child ImageViews are placed once on a ring, and the whole
 * layer is spun by rotating the canvas by mDegress in dispatchDraw, so the children never move in
 * layout during a turn. onTouchEvent turns drags around the center into changes of mDegress and
 * lights the slot nearest the top through updateScrollSelect. On release it starts a short
 * RotateAnimation that snaps to a slot boundary or to the tapped slot. When the view's animation
 * ends, animationEnd folds that delta into mDegress, and a tap that leaves the lit slot unchanged
 * opens that slot's page through HomeActivity.
 */
package fm.yun.radio.phone.tabitem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.GetrecentTask;
import fm.yun.radio.phone.R;

public class RotateCircle extends RelativeLayout {
	/**
	 * Slot whose image switches to mBgRecentTrue in init while GetrecentTask.sUpdateAlert is set.
	 */
	static int fPosRecent = 1;
	static int mBgRecentTrue = R.drawable.rotate_btn_social_true;

	/**
	 * Values for ImageView.setAlpha(int) on a 0 to 255 scale: the lit slot is fully opaque and the
	 * others are dimmed to 100.
	 */
	public static final int fLight = 0xff;
	public static final int fDark = 100;
	/**
	 * Sizes in dp, turned into px by dpToPx in init; the circle size also serves as the touch
	 * center coordinate in isInCircle.
	 */
	public final static int sLenCenterRadius = 75;
	public final static int sLenChildWidth = 57;
	public final static int sLenChildSpace = 29;
	public final static int sLenCircle = 145;
	static final int[] mChildIds = {
		R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5
	};
	/**
	 * Index matches the slot. Slot 2 has an empty tag and is handled separately in animationEnd.
	 */
	static final String[] sTagFragment = { "MyRadioActivity", "SocialCommonFragment", "", "SettingActivity", "MoodRadioActivity", "PublicRadioActivity"};
	/**
	 * Start angle of each slot (0, 60, ... 300); the field is static but every constructor refills
	 * it.
	 */
	static float[] sAngleRegion;

	AudioManager mAudioManager;

	int[] mBg = {R.drawable.rotate_btn_my, R.drawable.rotate_btn_social, R.drawable.rotate_btn_about,
				 R.drawable.rotate_btn_setting, R.drawable.rotate_btn_mood, R.drawable.rotate_btn_public
				};
	int[] mText = {
		R.drawable.circle_txt_my, R.drawable.circle_txt_social, R.drawable.circle_txt_faq, R.drawable.circle_txt_setting, R.drawable.circle_txt_mood, R.drawable.circle_txt_public
	};
	public boolean[] mChildChecked = new boolean[mChildIds.length];
	float mDegress = 0;

	/**
	 * 60 degrees per slot for the six children.
	 */
	final float mSingleDegree = 360.0f / mChildIds.length;
	final double mSingleRadian = mSingleDegree * Math.PI / 180;
	float[] mItemDegree = new float[mChildIds.length];

	int mLenCenterRadius;
	int mLenChildWidth;
	int mLenChildSpace;
	int mLenCircle;

	ImageView[] mChildren = new ImageView[mChildIds.length];
	// animation
	float mOffset = 0;

	float mDegreeAnimation;
	// 手势动作
	private int CircleWidth = 580;
	private int CircleHeight = 580;
	/**
	 * Indexed by getQuadrant's result, which runs from 1 to 4, so the constructor sizes it 5 and
	 * index 0 is never written.
	 */
	private boolean[] quadrantTouched;
	/**
	 * True from a press until the finger drifts more than half a slot or leaves the center disc;
	 * on release it decides between tap handling and drag snapping.
	 */
	boolean isClick;
	boolean mDownInCenter;
	int mClickItem;
	/**
	 * Set while the snap animation runs; onTouchEvent swallows every event during that time.
	 */
	boolean mIsPlayingAnimation;
	// 相关参数
	float mScale = 1.0f; // 根据 density 算出的， px = dp * scale ;
	// 进入相关参数
	boolean isClickEnter = false;

	// 旋转相关参数
	private double mLastAngle = 0;
	private double mStartAngle = 0;
	/**
	 * Index of the slot currently drawn lit; updateScrollSelect compares against it to detect a
	 * change.
	 */
	private int mScroolSelect = 0;

	SoundPool mSoundPool;
	int mSoundId;

	public RotateCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		quadrantTouched = new boolean[5];
		mAudioManager = (AudioManager) getContext().getSystemService(
							android.content.Context.AUDIO_SERVICE);
		sAngleRegion = new float[mBg.length];
		for (int i = 0; i < mBg.length; ++i)
			sAngleRegion[i] = mSingleDegree * i;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// One stream is enough because only the wheel tick plays; the pool is released and nulled
		// again in onDetachedFromWindow.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		mSoundId = mSoundPool.load(getContext(), R.raw.wheel_sound, 1);
	}

	@Override
	protected void onDetachedFromWindow() {
		mSoundPool.release();
		mSoundPool = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Unknown tags, including SettingActivity, fall back to slot 0. The angle is slot index times
	 * 60, so MoodRadioActivity gives 240 and brings slot 4 to the top.
	 */
	public void setCurrentSelect(String tag) {
		if (tag.equals("MyRadioActivity"))
			mDegress = 0;
		else if (tag.equals("SocialCommonFragment"))
			mDegress = mSingleDegree * 1;
		else if (tag.equals("PublicRadioActivity"))
			mDegress = mSingleDegree * 5;
		else if (tag.equals("MoodRadioActivity"))
			mDegress = mSingleDegree * 4;
		else
			mDegress = 0;
		updateScrollSelect();
	}

	public int dpToPx(int dp) {
		// Rounds to the nearest pixel: 75 dp at density 2.0 gives 150.5, which is truncated to
		// 150.
		return (int) (dp * mScale + 0.5f);
	}

	/**
	 * Runs on every layout pass from onLayout, so it resets each slot's image and dims all but
	 * mScroolSelect before repositioning.
	 */
	public void init() {
		mScale = getContext().getResources().getDisplayMetrics().density;
		mLenCenterRadius = dpToPx(sLenCenterRadius);
		mLenChildWidth = dpToPx(sLenChildWidth);
		mLenChildSpace = dpToPx(sLenChildSpace);
		mLenCircle = dpToPx(sLenCircle);

		for (int i = 0; i < mChildIds.length; ++i) {
			mChildren[i] = (ImageView)findViewById(mChildIds[i]);

			// set bg
			int resId;
			if (i == fPosRecent) {
				resId = GetrecentTask.sUpdateAlert ? mBgRecentTrue : mBg[i];
				mChildren[i].setImageDrawable(getResources().getDrawable(resId));
			} else {
				mChildren[i].setImageDrawable(getResources().getDrawable(mBg[i]));
			}

			// set alpha
			mChildren[i].setAlpha(fDark);

		}
		mChildren[mScroolSelect].setAlpha(fLight);
		adjustChildren();
	}

	private void adjustChildren() {
		for (int i = 0; i < mChildIds.length; ++i) {
			ImageView child = mChildren[i];
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mChildren[i].getLayoutParams();

			// Ring radius is half the width less 40 dp; the height is not consulted, so the view
			// is treated as square.
			int width = getWidth() / 2 - dpToPx(40);
			// Slot 0 lands at the top center and later slots follow counterclockwise, 60 degrees
			// apart.
			float radian = (float)((90 + mSingleDegree * i) * Math.PI / 180); // y 向下，弧度增加，要取负号
			lp.leftMargin = (int)(getWidth() / 2 + width * Math.cos(radian) - mLenChildWidth / 2);
			lp.topMargin = (int)(getWidth() / 2 - width * Math.sin(radian) - mLenChildWidth / 2);
			child.setLayoutParams(lp);

			// 让图片旋转
			Matrix matrix = new Matrix();
			// Each image is pre-turned by -60·i degrees. This cancels the 60·i-degree canvas
			// rotation that brings slot i to the top, so a slot reads upright when it is selected.
			// The image is then scaled to 70%.
			matrix.postRotate(calChildRotate(i), mLenChildWidth / 2, mLenChildWidth / 2); //相对父容器 图片中点
			matrix.postScale(0.7f, 0.7f, mLenChildWidth / 2, mLenChildWidth / 2);
			child.setImageMatrix(matrix);
			child.setScaleType(ImageView.ScaleType.MATRIX);
		}
	}

	// 计算子元素当前旋转角度
	private int calChildRotate(int pos) {
		float degree = 360 - mSingleDegree * pos;
		return (int)degree;
	}

	protected void dispatchDraw(Canvas canvas) {
		if (mOffset != 0) {
			mChildren[0].setAlpha(fDark);//更新上一个位置
			mChildren[(int)(mOffset / mSingleDegree)].setAlpha(fLight);//更新当前位置

			mDegress += mOffset;
			mOffset = 0;
		}

		// A positive canvas rotation turns clockwise about the view center. Every child is drawn
		// through it, so changing mDegress and invalidating is all a turn needs.
		canvas.rotate(mDegress, getWidth() / 2, getHeight() / 2);
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		Log.d("", "homehhh" + changed + " " + l + " " + t + " " + r + " " + b);
		// Stored for getAngle and the animation pivot before init re-applies images and positions.
		CircleWidth = r - l;
		CircleHeight = b - t;
		init();
	}

	// 触控相关
	static int getQuadrant(double x, double y) {
		// Uses the usual math quadrants with y pointing up; a point on an axis goes to the
		// quadrant of its non-negative side, so (0, -5) gives 4.
		if (x >= 0) {
			return y >= 0 ? 1 : 4;
		} else {
			return y >= 0 ? 2 : 3;
		}
	}

	// measure angle respect to center || return 0-360;
	double getAngle(float xTouch, float yTouch) {

		double x = xTouch - (CircleWidth / 2d);
		// y is flipped so that up is positive, making the result a counterclockwise angle measured
		// from the right.
		double y = CircleHeight - yTouch - (CircleHeight / 2d);

		// A touch straight above the center gives x = 0 and y > 0, so quadrant 1 and asin(1) = 90.
		// A touch straight left gives quadrant 2 and 180 - 0 = 180.
		switch (getQuadrant(x, y)) {
			case 1:
				return (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
			// Quadrant 2 falls through to 3, because 180 - asin covers 90 to 270 for both.
			case 2:

			case 3:
				return 180 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
			case 4:
				// asin is negative below the axis, so adding it to 360 yields 270 to 360.
				return 360 + (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
			default:
				return 0;
		}
	}

	// 将角度格式化到 [0, 360)
	int formatAngle(float angle) {
		float d;
		d = angle % 360;
		// The result is truncated to an int, so any fraction is lost: -30.5 becomes 329.5 and then
		// 329, and 725 becomes 5.
		return (int)(d < 0 ? d + 360 : d); // 如果d<0， 则补上360
	}

	int getItem(double angle) {
		// Makes the top of the circle zero, removes the current rotation, then divides by 60. A
		// touch at 150 with mDegress 0 gives 60, so slot 1.
		angle = angle - 90 - mDegress;
		if (angle < 0)
			angle += 360;
		else if (angle >= 360)
			angle -= 360;
		return (int)(angle / mSingleDegree);
	}

	public void checkChild(int pos, boolean value) {
		if (mChildren[pos] != null) {
			if (value)
				mChildren[pos].setAlpha(fLight);
			else
				mChildren[pos].setAlpha(fDark);
		}
	}

	boolean updateScrollSelect() {
		boolean result = false;
		// Adding half a slot before dividing rounds to the nearest slot. mDegress 100 gives 130
		// and slot 2; mDegress 330 gives 360, which wraps to slot 0.
		float Angleborder = formatAngle(mDegress + (mSingleDegree / 2));
		int select = (int)(formatAngle(Angleborder) / mSingleDegree);
		// Returns true only when the lit slot changes, after relighting and telling HomeActivity;
		// animationEnd reads false as a tap on the current slot.
		if (mScroolSelect != select) {
			checkChild(mScroolSelect, false);
			checkChild(select, true);
			mScroolSelect = select;
			// set text
			((HomeActivity)getContext()).selectText(mScroolSelect);
			result = true;
		}
		return result;
	}

	boolean isInCircle(int radius, MotionEvent event) {
		// The center is taken as (mLenCircle, mLenCircle) px rather than the measured size;
		// comparing squared distances avoids a square root.
		int distancX = (int)event.getX() - mLenCircle;
		int distancY = (int)event.getY() - mLenCircle;
		return (distancX * distancX + distancY * distancY) < radius * radius;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true keeps the gesture's events coming here while ignoring them.
		if (mIsPlayingAnimation) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press in the center disc never rotates; it only counts as a tap on the top
				// slot if the finger stays inside.
				if (isInCircle(mLenCenterRadius, event)) {
					isClick = true;
					mDownInCenter = true;
				} else {
					mDownInCenter = false;
					for (int i = 0; i < quadrantTouched.length; i++) {
						quadrantTouched[i] = false;
					}
					mLastAngle = getAngle(event.getX(), event.getY());
					mStartAngle = mLastAngle;
					isClick = true;
					mClickItem = getItem(mStartAngle);

					// Resyncs the lit index by truncating mDegress, not rounding it.
					mScroolSelect = (int)(formatAngle(mDegress) / mSingleDegree);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDownInCenter) {
					if (!isInCircle(mLenCenterRadius, event)) {
						isClick = false;
					}
					break;
				}
				double currentAngle = getAngle(event.getX(), event.getY());
				// Moving counterclockwise raises the angle and lowers mDegress, so the canvas
				// turns with the finger. Crossing the 0/360 seam gives a delta near ±360, which
				// formatAngle absorbs: last 359 and current 1 add 358, the same as turning back 2
				// degrees.
				mDegress = formatAngle((float)(mDegress - (currentAngle - mLastAngle)));
				// 360 / 6 / 2 is 30 degrees of travel from the press point.
				if (Math.abs(currentAngle - mStartAngle) > 360 / mChildIds.length / 2 // 移动超过1/2个图标 使非点击
				   )
				{
					isClick = false;
				}
				if (!isClick) {
					if (updateScrollSelect())
						playWheelSound();
				}
				invalidate();
				// Updated after use, so each move applies only the change since the previous
				// event.
				mLastAngle = currentAngle;
				break;
			case MotionEvent.ACTION_UP:
				mDegress = formatAngle(mDegress);
				// A center press that slid out of the disc ends with no animation.
				if (!mDownInCenter || isClick) {
					if (isClick) {
						// For a tap, the delta runs from the top to the touch point; a center tap
						// uses 0 and re-confirms the current slot.
						int deltaDegree = (int)getAngle(event.getX(), event.getY()) - 90;
						if (isInCircle(mLenCenterRadius, event))
							deltaDegree = 0;
						if (deltaDegree < 0)
							deltaDegree += 360;

						// The delta is adjusted so mDegress + delta lands on a multiple of 60,
						// then the shorter way round is taken. With mDegress 0, a tap at 30 gives
						// delta 300, remainder 0, and an animation of 300 - 360 = -60, which
						// brings slot 5 to the top.
						float total = formatAngle(mDegress + deltaDegree);
						float remainder = total % mSingleDegree;

						if (remainder < mSingleDegree / 2)
							deltaDegree -= remainder;
						else
							deltaDegree += mSingleDegree - remainder;
						if (deltaDegree < 180)
							mDegreeAnimation = deltaDegree;
						else
							mDegreeAnimation = deltaDegree - 360;
					} else {
						// A drag snaps to the nearest boundary: mDegress 100 has remainder 40 and
						// interval 20, so it animates +20 to 120.
						float remainder = mDegress % mSingleDegree;
						float interval = mSingleDegree - remainder;
						if (remainder < interval)
							mDegreeAnimation = -remainder;
						else
							mDegreeAnimation = interval;
					}
					// Only the view's transform animates; mDegress keeps its pre-snap value until
					// animationEnd adds mDegreeAnimation.
					RotateAnimation animation = new RotateAnimation(0, // 从0开始
						mDegreeAnimation,
						CircleWidth / 2, CircleHeight / 2);
					animation.setDuration(100);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							playWheelSound();
							mIsPlayingAnimation = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mIsPlayingAnimation = false;
						}
					});
					startAnimation(animation);
				}
				break;
		}
		// Runs for every event; the quadrant number indexes quadrantTouched directly.
		quadrantTouched[getQuadrant(event.getX() - CircleWidth / 2,
								   CircleHeight - event.getY() - CircleHeight / 2)] = true;
		return true;
	}

	void playWheelSound() {
		// No tick sounds while the user's wheel-ring setting is off or a wired headset is plugged
		// in.
		if (!UserInfo.getSwitchCircleRing(getContext()))
			return;
		if (mAudioManager.isWiredHeadsetOn())
			return;
		mSoundPool.play(mSoundId, 1, 1, 1, 0, 1f);
	}

	void animationEnd() {
		mDegress += mDegreeAnimation;
		mDegress = formatAngle(mDegress);
		// Navigation happens only when a tap's snap leaves the lit slot unchanged. The first tap
		// on another slot only brings it to the top, and a second tap opens it.
		if (!updateScrollSelect() && isClick) {
			// Slot 2 has an empty tag, so it opens FAQActivity with a slide transition instead of
			// going through goToMain.
			if (mScroolSelect == 2) {
				CommonModule.startActivity(getContext(), FAQActivity.class);
				((HomeActivity)getContext()).overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			} else
				((HomeActivity)getContext()).goToMain(sTagFragment[mScroolSelect]);
		}
		invalidate();
	}

	/**
	 * The view calls this when the animation from startAnimation finishes, which is where the snap
	 * is committed to mDegress.
	 */
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		animationEnd();
	}
}
