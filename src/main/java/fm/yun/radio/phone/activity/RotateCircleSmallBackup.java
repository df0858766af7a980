/*
 * Draws eight ImageView slots on a ring and turns them as one wheel by rotating the canvas by
 * mDegress in dispatchDraw; each 45 degrees clockwise brings the next slot to the top. A drag
 * turns the wheel, and a release snaps it to a slot with a 100 ms RotateAnimation. onAnimationEnd
 * then commits the turn, lights the top slot and, for a new slot 0 to 2, has MainActivityPhone
 * show the matching fragment. A tap in the centre disc toggles the fold views. The ring, text and
 * fold views come in through the setters and are used without null checks, so they must be set
 * before touches or selection changes.
 */
package fm.yun.radio.phone.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.Log;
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

public class RotateCircleSmallBackup extends RelativeLayout {
    /**
     * Fragment tags by slot; only slots 0 to 2 have one, so updateScrollSelect switches fragments
     * only for those.
     */
    static final String[] sTagFragment = { "SettingActivity", "MyRadioActivity", "SocialCommonFragment" };
    /**
     * Slot whose image setRecent and init swap to mBgRecentTrue.
     */
    static int fPosRecent = 2;
    static int mBgRecentTrue = R.drawable.rotate_btn_social_true;

    public static final int fDark = 100;
    public static final int fLight = 255;
    /**
     * Sizes in dp, turned into pixels in init: sLenCircle serves as both x and y of the centre in
     * touch tests, sLenCenterRadius is the radius of the tap-to-fold disc, and sLenChildWidth is
     * each slot's side.
     */
    public static final int sLenCircle = 112;
    public static final int sLenCenterRadius = 57;
    public static final int sLenChildWidth = 58;

    /**
     * Slot whose fragment was last requested, as opposed to mScroolSelect, the slot lit while
     * turning.
     */
    int mSelectFragment;
    /**
     * Starts folded; while folded, move and up events are ignored, so the wheel cannot be turned.
     */
    boolean mIsFold = true;
    int[] mBg = { R.drawable.rotate_btn_setting, R.drawable.rotate_btn_my, R.drawable.rotate_btn_social, R.drawable.rotate_btn_non, R.drawable.rotate_btn_non, R.drawable.rotate_btn_non, R.drawable.rotate_btn_non, R.drawable.rotate_btn_non, };
    int[] mText = { R.drawable.circle_txt_setting, R.drawable.circle_txt_my, R.drawable.circle_txt_social, R.drawable.rotate_btn_non, R.drawable.rotate_btn_non, R.drawable.rotate_btn_non, R.drawable.rotate_btn_non, R.drawable.rotate_btn_non, };
    /**
     * Signed snap turn chosen on release, in degrees; it is added to mDegress when the animation
     * ends.
     */
    float mDegreeAnimation;
    public boolean[] mChildChecked = new boolean[mChildIds.length];
    /**
     * Current clockwise canvas turn in degrees; a drag keeps it within 0 to 135, so slots 0 to 3
     * can reach the top.
     */
    float mDegress = 0.0f;
    final float mSingleDegree = 360.0f / mChildIds.length;
    final double mSingleRadian = Math.PI * mSingleDegree / 180.0f;
    float[] mItemDegree = new float[mChildIds.length];
    ImageView[] mChildren = new ImageView[mChildIds.length];
    /**
     * Static, so it is set before the instance fields above that size their arrays from it.
     */
    static final int[] mChildIds = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn5, R.id.btn5, };

    /**
     * Turn queued by setCurrentSelect and added to mDegress on the next draw.
     */
    float mOffset = 0.0f;

    int mLenCircle;
    int mLenCenterRadius;
    int mLenChildWidth;
    float mScale = 1.0f;
    ViewGroup mBgCircle;
    View mBgFold;
    ImageView mBgText;

    SoundPool mSoundPool;
    int mSoundId;
    AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    /**
     * Set while the snap animation runs; onTouchEvent swallows every event until it clears.
     */
    boolean mIsPlayingAnimation;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created here and released on detach, so playWheelSound needs the view attached.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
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

    public void setBgCircle(ViewGroup bgCircle) {
        mBgCircle = bgCircle;
    }

    public void setTextView(ImageView imageView) {
        mBgText = imageView;
    }

    public void setFoldBg(View view) {
        mBgFold = view;
    }

    public void setCurrentSelect(String tag) {
        // Update the selection using tag instead of in normal way by calling
        // updateScrollSelect
        for (int i = 0; i < sTagFragment.length; i++) {
            // A tag not in sTagFragment matches nothing and leaves the wheel unchanged.
            if (!tag.equals(sTagFragment[i])) {
                continue;
            }

            // Resets the turn and queues the target, e.g. 90 degrees for index 2; index 0 queues
            // 0, which dispatchDraw skips, leaving the wheel at rest.
            mDegress = 0;
            mOffset = i * mSingleDegree;
            checkChild(mScroolSelect, false);
            // Setting mSelectFragment too keeps updateScrollSelect from asking for the same
            // fragment again.
            mSelectFragment = i;
            mScroolSelect = i;
            checkChild(mScroolSelect, true);
            mBgText.setBackgroundResource(mText[mScroolSelect]);

            invalidate();
            break;
        }
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 57 dp is 85.5 and becomes 86.
        return (int) (dp * mScale + 0.5f);
    }

    public void setRecent(boolean recent) {
        setRecent(recent, false);
    }

    public void setRecent(boolean recent, boolean light) {
        // Does nothing before init has found the children.
        if (mChildren[fPosRecent] == null)
            return;
        int resId;
        if (recent) {
            resId = mBgRecentTrue;
        } else {
            resId = mBg[fPosRecent];
        }
        mChildren[fPosRecent].setImageDrawable(getResources().getDrawable(resId));
        // The one-argument form always dims the slot; this form lets the caller light it.
        mChildren[fPosRecent].setAlpha(light ? fLight : fDark);

        invalidate();
    }

    /**
     * Places slot i on a ring of radius width/2 minus 30 dp, at 90 + 45 × i degrees
     * counterclockwise from the right, so slot 0 sits at the top and slot 2 on the left.
     * getWidth() is used for both axes, so the view is taken as square.
     */
    private void adjustChildren() {
        for (int i = 0; i < mChildIds.length; i++) {
            ImageView child = mChildren[i];
            LayoutParams params = (LayoutParams) mChildren[i].getLayoutParams();
            int widthCircle = getWidth();
            widthCircle /= 2;
            int edgeCircle = dpToPx(30);
            widthCircle -= edgeCircle;
            params.width = mLenChildWidth;
            params.height = mLenChildWidth;
            float radian = (float) ((90.0f + mSingleDegree * i) * Math.PI / 180.0f);
            // Subtracting half the child side centres it on its ring point; y is subtracted
            // because screen y grows downward.
            params.leftMargin = (int) ((getWidth() / 2) + widthCircle * Math.cos(radian) - mLenChildWidth / 2);
            params.topMargin = (int) ((getWidth() / 2) - widthCircle * Math.sin(radian) - mLenChildWidth / 2);
            child.setLayoutParams(params);

            Log.d("", "cirrr " + params.leftMargin + " " + params.topMargin);
            Matrix matrix = new Matrix();
            // Pre-turns the icon counterclockwise by 45 × i so it stands upright once the canvas
            // turns slot i to the top, then shrinks it to 60 percent about its centre.
            matrix.postRotate(calChildRotate(i), mLenChildWidth / 2, mLenChildWidth / 2);
            matrix.postScale(0.6f, 0.6f, mLenChildWidth / 2, mLenChildWidth / 2);
            child.setImageMatrix(matrix);
            child.setScaleType(ImageView.ScaleType.MATRIX);
        }
    }

    private int calChildRotate(int pos) {
        float radian = 360 - mSingleDegree * pos;
        return (int) radian;
    }

    public RotateCircleSmallBackup(Context context, AttributeSet attrs) {
        super(context, attrs);
        sAngleRegion = new float[mBg.length];
        for (int i = 0; i < mBg.length; i++) {
            sAngleRegion[i] = mSingleDegree * i;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Applies a queued turn once: dims slot 0, lights the target slot, adds the turn and
        // clears it so later draws do not add it again.
        if (mOffset != 0) {
            mChildren[0].setAlpha(fDark);
            mChildren[(int) (mOffset / mSingleDegree)].setAlpha(fLight);
            mDegress += mOffset;
            mOffset = 0;
        }
        // Only the drawing turns; the children's layout positions never change.
        canvas.rotate(mDegress, getWidth() / 2, getHeight() / 2);
        super.dispatchDraw(canvas);
    }

    private int CircleWidth = 580, CircleHeight = 580;
    private boolean[] quadrantTouched = new boolean[5];

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The laid-out size gives the centre for getAngle and the pivot of the snap animation;
        // init then re-finds, resets and re-places the children on every layout.
        CircleWidth = r - l;
        CircleHeight = b - t;
        Log.d("", "cirrr onlayout " + l + " " + t + " " + r + " " + b + " " + CircleWidth + " " + CircleHeight);
        init();
    }

    boolean isClick = false;
    int mClickItem = 0;
    boolean isClickEnter = false;

    /**
     * Quadrants run 1 to 4 counterclockwise from upper right; points on an axis go to the
     * non-negative side, e.g. (0, −1) is quadrant 4.
     */
    static int getQuadrant(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    private double mLastAngle = 0;
    private double mStartAngle = 0;
    private int mScroolSelect = 0;

    /**
     * Touch angle about the centre in degrees, 0 at the right and rising counterclockwise, with y
     * flipped so up is positive: straight above gives 90, straight left 180, straight below 270.
     */
    double getAngle(float xTouch, float yTouch) {
        double x = xTouch - (CircleWidth / 2d);
        double y = CircleHeight - yTouch - (CircleHeight / 2d);

        double angle = 0;
        switch (getQuadrant(x, y)) {
        case 1:
            // first quadrant
            angle = Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            break;
        // second or third quadrant
        case 2:
        case 3:
            // asin alone covers only −90 to 90, so the left half is mirrored about 180.
            angle = 180 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
            break;
        // fourth quadrant
        case 4:
            angle = 360 + (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
            break;
        default:
            break;
        }
        return angle;
    }

    /**
     * Wraps into 0 to 359 and drops the fraction: −30 gives 330, 725.5 gives 5.
     */
    int formatAngle(float angle) {
        angle %= 360f;
        return (int) (angle < 0f ? angle + 360f : angle);
    }

    int getItem(double angle) {
        angle = angle - 90 - mDegress;
        if (angle < 0) {
            angle += 360;
        } else if (angle >= 360) {
            angle -= 360;
        }
        return (int) (angle / mSingleDegree);
    }

    static float[] sAngleRegion;

    public void checkChild(int pos, boolean check) {
        if (mChildren[pos] == null) {
            return;
        }
        if (check) {
            mChildren[pos].setAlpha(fLight);
        } else {
            mChildren[pos].setAlpha(fDark);
        }
    }

    boolean updateScrollSelect() {
        // Asks for a fragment only when the lit slot has a tag and differs from the one shown; the
        // cast needs the view to live in MainActivityPhone.
        if (mScroolSelect >= 0 && sTagFragment.length > mScroolSelect && mSelectFragment != mScroolSelect) {
            mSelectFragment = mScroolSelect;
            ((MainActivityPhone) getContext()).setFragment(sTagFragment[mSelectFragment]);
            return true;
        }
        return false;
    }

    boolean isUpdateScrollSelect() {
        // Adding half a slot before dividing rounds to the nearest slot: 70 degrees gives 92.5 /
        // 45, slot 2. Returns true only when the lit slot changes, which drives the wheel sound
        // while dragging.
        float Angleborder = formatAngle(mDegress + mSingleDegree / 2.0f);

        int select = (int) (Angleborder / mSingleDegree);
        if (mScroolSelect != select) {
            checkChild(mScroolSelect, false);
            checkChild(select, true);
            mScroolSelect = select;
            mBgText.setBackgroundResource(mText[mScroolSelect]);
            return true;
        }
        return false;
    }

    public void foldMenu(boolean fold) {
        if (mIsFold != fold) {
            foldMenu();
        }
    }

    public void foldMenu() {
        mIsFold = !mIsFold;

        if (mIsFold) {
            mBgCircle.setVisibility(View.INVISIBLE);
            mBgFold.setVisibility(View.INVISIBLE);
        } else {
            mBgFold.setVisibility(View.VISIBLE);
            mBgCircle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsPlayingAnimation) {
            return true;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // This hit test centres on mLenCircle in both axes, not on half the laid-out size that
            // getAngle uses; a touch inside the disc toggles the fold and starts no drag.
            int rx = (int) event.getX() - mLenCircle;
            int ry = (int) event.getY() - mLenCircle;
            int allDistance = rx * rx + ry * ry;
            if (allDistance < mLenCenterRadius * mLenCenterRadius) {
                foldMenu();
                break;
            }
            for (int i = 0; i < quadrantTouched.length; i++) {
                quadrantTouched[i] = false;
            }
            // Starts a possible tap: isClick stays true until the finger moves more than half a
            // slot around the centre.
            mLastAngle = getAngle(event.getX(), event.getY());
            mStartAngle = mLastAngle;
            isClick = true;
            mClickItem = getItem(mStartAngle);
            Log.d("tt", "asew " + mLastAngle);
            // Re-derives the lit slot from the turn by truncation, e.g. 100 degrees gives slot 2.
            mScroolSelect = (int) (formatAngle(mDegress) / mSingleDegree);
            break;
        case MotionEvent.ACTION_MOVE:
            if (mIsFold) {
                return true;
            }
            double rotateAngle = getAngle(event.getX(), event.getY());
            // A counterclockwise drag raises the touch angle, so subtracting the change turns the
            // canvas counterclockwise with the finger.
            float degrees = (float) (rotateAngle - mLastAngle);
            mDegress -= degrees;
            mDegress = formatAngle(mDegress);
            Log.d("tt", "deggg " + mDegress);
            // After wrapping, values above 270 mean a small turn back past 0 and clamp to 0;
            // others above 135 clamp to 135.
            if (mDegress > 270f) {
                mDegress = 0f;
            } else if (mDegress > 135f) {
                mDegress = 135f;
            }

            // Compares against the start angle, not the last one, so slow drags also stop counting
            // as a tap.
            if (Math.abs(rotateAngle - mStartAngle) > mSingleDegree / 2.0f) {
                isClick = false;
            }

            if (!isClick) {
                if (isUpdateScrollSelect()) {
                    playWheelSound();
                }
            }
            invalidate();
            mLastAngle = rotateAngle;

            break;
        case MotionEvent.ACTION_UP:
            if (mIsFold) {
                return true;
            }

            mDegress = formatAngle(mDegress);

            // A tap turns the tapped slot to the top, snapping its angle from the top to a slot
            // boundary and going the short way round. At rest, a tap on the left gives 90, already
            // a boundary, so the wheel turns 90 degrees clockwise and slot 2 comes to the top.
            if (isClick) {
                final int x = (int) event.getX() - mLenCircle;
                final int y = (int) event.getY() - mLenCircle;
                int nowAngle;
                // A tap inside the centre disc counts as angle 0, so it only snaps the wheel.
                if (x * x + y * y < mLenCenterRadius * mLenCenterRadius) {
                    nowAngle = 0;
                } else {
                    nowAngle = (int) getAngle(event.getX(), event.getY()) - 90;
                }
                nowAngle = formatAngle(nowAngle);
                float rem = formatAngle(mDegress + nowAngle) % mSingleDegree;
                if (rem < mSingleDegree / 2.0f) {
                    nowAngle -= rem;
                } else {
                    nowAngle += mSingleDegree - rem;
                }
                if (nowAngle < 180) {
                    mDegreeAnimation = (int) nowAngle;
                } else {
                    mDegreeAnimation = (int) nowAngle - 360;
                }
                // A tap that would end past 140 degrees starts no animation and leaves the wheel
                // where it is.
                if (formatAngle(mDegress + mDegreeAnimation) > 140f) {
                    return true;
                }

            } else {
                // A drag snaps to the nearer slot: 100 degrees is 10 past slot 2 and 35 before
                // slot 3, so the turn is −10.
                float preDegree = mDegress % mSingleDegree;
                float nextDegree = mSingleDegree - preDegree;
                if (preDegree < nextDegree) {
                    mDegreeAnimation = -preDegree;
                } else {
                    mDegreeAnimation = nextDegree;
                }
            }
            // Animates the view by the snap turn about its centre on top of the canvas turn; the
            // turn reaches mDegress only in animationEnd.
            RotateAnimation animation = new RotateAnimation(0, mDegreeAnimation, CircleWidth / 2, CircleHeight / 2);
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
            break;
        default:
            break;
        }
        quadrantTouched[getQuadrant(event.getX() - (CircleWidth / 2), CircleHeight - event.getY() - (CircleHeight / 2))] = true;

        return true;
    }

    void playWheelSound() {
        // Plays only when the wheel-sound setting is on and no wired headset is plugged in.
        if (UserInfo.getSwitchCircleRing(getContext()) && !mAudioManager.isWiredHeadsetOn()) {
            mSoundPool.play(mSoundId, 1.f, 1.f, 1, 0, 1.0f);
        }
    }

    /**
     * Folds the snap turn into mDegress, lights the nearest slot and, for a new slot 0 to 2,
     * switches fragment.
     */
    void animationEnd() {
        mDegress += mDegreeAnimation;
        mDegress = formatAngle(mDegress);
        isUpdateScrollSelect();
        updateScrollSelect();
        invalidate();
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        animationEnd();
    }

    public void init() {
        mScale = getContext().getResources().getDisplayMetrics().density;
        mLenCenterRadius = dpToPx(sLenCenterRadius);
        mLenChildWidth = dpToPx(sLenChildWidth);
        mLenCircle = dpToPx(sLenCircle);
        for (int i = 0; i < mChildIds.length; i++) {
            mChildren[i] = (ImageView) findViewById(mChildIds[i]);
            // The recent slot shows mBgRecentTrue while GetrecentTask.sUpdateAlert is set; every
            // slot starts dimmed and only mScroolSelect is lit afterwards.
            final int resId = i == fPosRecent ? GetrecentTask.sUpdateAlert ? mBgRecentTrue : mBg[i] : mBg[i];
            if (i == fPosRecent) {
                mChildren[i].setImageDrawable(getResources().getDrawable(resId));
            } else {
                mChildren[i].setImageDrawable(getResources().getDrawable(mBg[i]));
            }
            mChildren[i].setAlpha(fDark);
        }
        mChildren[mScroolSelect].setAlpha(fLight);
        adjustChildren();
    }

}
