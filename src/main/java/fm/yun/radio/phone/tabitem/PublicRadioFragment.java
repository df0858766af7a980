/*
 * Shows the public station list under two header rows: a recommendation banner and a category bar.
 * The banner is an ImageSwitcher with one dot per recommended item, plus title, subtitle and
 * message text. A second copy of the category bar sits above the list and appears only once the
 * headers scroll away. Both copies share one set of click listeners, which save the choice through
 * UserInfo and reload the list by category. onResume restores that saved choice and starts two
 * self-rescheduling handlers, one rotating the banner and one scrolling its message; onPause stops
 * both. updateImage, addStation and the swipe listener all share mRecommendDataPos as the index of
 * the banner item shown.
 */
package fm.yun.radio.phone.tabitem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.DownloadRecommendTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.phone.R;

import java.util.List;

public class PublicRadioFragment extends BaseListPhoneFragment
{
    public static final String TAG = "PublicRadioActivity";

    public enum PublicType
    {
        publicStation, moodStation, styleStation
    }

    /**
     * Banner switcher in the list header; updateImage swaps its image and the touch listener turns
     * swipes and taps on it into navigation.
     */
    ImageSwitcher mImageSwitcher;
    
    protected ImageSwitcher mSwitcherRecommand;
    
    RadioButton mRadioPublicList;
    RadioButton mRadioMoodList;
    RadioButton mRadioStyleList;
    RadioButton mRadioTopFashion;
    RadioButton mRadioTopMood;
    RadioButton mRadioTopStyle;
    /**
     * Category bar fixed above the list, as opposed to the copy added as a list header;
     * showCategoryBar toggles it from the scroll listener.
     */
    View mViewCategoryBar;
    RadioGroup mRadioGroupDot;

    TextView mTextViewStationName;

    TextView mTextViewStationNameSub;
    TextView mTextViewStationMsg;

    public static final String TYPE_FASHION = "排行榜";
    
    public static final String TYPE_MOOD = "心情";
    
    public static final String TYPE_STYLE = "风格";
    
    /**
     * Delay in milliseconds between automatic banner advances (25 000 ms), used by mHandler.
     */
    static int sTimeSwitchImage = 1000 * 25;
    
    /**
     * Delay in milliseconds between one-line scroll steps of the banner message (4 000 ms), used
     * by mHandlerText.
     */
    static int sTimeTextScroll = 1000 * 4;
            
    /**
     * One indicator dot per recommendation, indexed the same as mRecommendData, so updateImage can
     * check the dot for mRecommendDataPos.
     */
    RadioButton[] mRadioButtonDot;
    /**
     * Category the list currently queries; selectType compares against it to skip reloading an
     * unchanged category.
     */
    protected String mSelect;
    
    public int getActivityLayout()
    {
        return R.layout.public_activity;
    }

    /**
     * Null whenever there is nothing to show, since onCreate turns an empty list into null; every
     * banner path tests for null rather than size.
     */
    List<DownloadRecommendTask.RecommendData> mRecommendData = null;
    /**
     * Index of the banner item on screen, always wrapped into 0..size-1 by updateImage.
     */
    int mRecommendDataPos = 0;
    /**
     * Number of lines the banner message has scrolled up; updateImage resets it to 1 and
     * mHandlerText increments it.
     */
    int mScrollCount = 0;

    /**
     * ImageSwitcher calls makeView to build the two child views it alternates between; each fills
     * the switcher and crops its image to fit.
     */
    ViewSwitcher.ViewFactory mViewFactory = new ImageFactory();
    class ImageFactory implements ViewSwitcher.ViewFactory
    {
        @Override
        public View makeView()
        {
            ImageView imageView = new ImageView(getActivity());
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return imageView;
        }
    };

    /**
     * Ranking category: marks both the top bar and in-list buttons, since either may have been
     * tapped, saves the choice, then reloads the list.
     */
    protected View.OnClickListener mOnClickFashion = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d("cc", "pupu check start fashion");
            UserInfo.setPublicFragmentSelect(getActivity(),
                    PublicType.publicStation.name());
            mRadioTopFashion.setChecked(true);
            if (mRadioPublicList != null)
                mRadioPublicList.setChecked(true);
            selectType(TYPE_FASHION);
        }
    };
    
    /**
     * Mood category; same flow as the ranking listener plus an analytics event.
     */
    protected View.OnClickListener mOnClickMood = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d("cc", "pupu check start mood");
            UserInfo.setPublicFragmentSelect(getActivity(),
                    PublicType.moodStation.name());
            MobclickAgent.onEvent(getActivity(), "10103");
            mRadioTopMood.setChecked(true);
            if (mRadioMoodList != null)
                mRadioMoodList.setChecked(true);
            selectType(TYPE_MOOD);
        }
    };
    
    /**
     * Style category; same flow as the ranking listener.
     */
    protected View.OnClickListener mOnClickStyle = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d("cc", "pupu check start style");
            UserInfo.setPublicFragmentSelect(getActivity(),
                    PublicType.styleStation.name());
            mRadioTopStyle.setChecked(true);
            if (mRadioStyleList != null)
                mRadioStyleList.setChecked(true);
            selectType(TYPE_STYLE);
        }
    };
    
    /**
     * Moves the banner by pos (1 next, -1 previous, 0 redisplay current) and refreshes the image,
     * dot and texts. Positions wrap: with 3 items, next from index 2 gives 3, reset to 0, and
     * previous from 0 gives -1, set to 2.
     */
    public void updateImage(int pos)
    {
        if (mRecommendData != null)
        {
            if (pos == 1)
            {
                mRecommendDataPos++;
            }
            else if (pos == -1)
            {
                mRecommendDataPos--;
            }
            if (mRecommendDataPos >= mRecommendData.size())
            {
                mRecommendDataPos = 0;
            }
            else if (mRecommendDataPos < 0)
            {
                mRecommendDataPos = mRecommendData.size() - 1;
            }

            // mRadioButtonDot was sized from mRecommendData when the header was built, so the
            // wrapped index is always in range.
            mRadioButtonDot[mRecommendDataPos].setChecked(true);

            DownloadRecommendTask.RecommendData rd = mRecommendData.get(mRecommendDataPos);
            
            // A drawable delivered through onResult is set with both animations cleared, so it
            // replaces the current image without sliding in again.
            ImageManager imageManager = new ImageManager(getActivity(), rd.mImg,
                    ImageManager.ImageDir.RecommandBig, R.drawable.bg_translate) {
                @Override
                protected void onResult(Drawable result) {
                    mImageSwitcher.setInAnimation(null);
                    mImageSwitcher.setOutAnimation(null);
                    mImageSwitcher.setImageDrawable(result);
                };
            };
            // Direction of the slide follows pos: moving forward brings the new image in from the
            // right and pushes the old one out to the left, and backward does the opposite.
            int inAnimId = 0;
            int outAnimId = 0;
            if (pos == 1)
            {
                inAnimId = R.anim.image_right_in;
                outAnimId = R.anim.image_left_out;
            }
            else if (pos == -1)
            {
                inAnimId = R.anim.image_left_in;
                outAnimId = R.anim.image_right_out;
            }
            // For pos 0 no animation is loaded, because ids of 0 are not valid resources.
            if (pos != 0)
            {
                Animation inAnim = AnimationUtils.loadAnimation(getActivity(),
                        inAnimId);
                Animation outAnim = AnimationUtils.loadAnimation(getActivity(),
                        outAnimId);
                mImageSwitcher.setInAnimation(inAnim);
                mImageSwitcher.setOutAnimation(outAnim);
            }
            // Whatever getDrawable returns right away is shown at once; the overridden onResult
            // may replace it later.
            Drawable draw = imageManager.getDrawable();
            mImageSwitcher.setImageDrawable(draw);

            mTextViewStationName.setText(rd.mTitle);
            mTextViewStationNameSub.setText(rd.mSubTitle);
            mTextViewStationMsg.setText(rd.mMsg);
            // mHandlerText is null before the first onResume and after onPause, so message
            // scrolling is only rescheduled while the fragment is resumed.
            if (mHandlerText != null)
            {
                mHandlerText.removeMessages(0);
                mScrollCount = 1;
                // A zero-distance translate with fillAfter snaps the message back to its first
                // line, undoing the offset left by earlier scroll steps.
                Animation anim = new TranslateAnimation(0, 0, 0, 0);
                anim.setFillAfter(true);
                mTextViewStationMsg.startAnimation(anim); // 结束动画
                mHandlerText.sendEmptyMessageDelayed(0, sTimeTextScroll);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mRecommendData = UserInfo.getRecommend(getActivity());
        if (mRecommendData != null)
        {
            if (mRecommendData.size() == 0)
            {
                mRecommendData = null; // 为防止空指针问题，在这里判空。
            }
        }
    }
    
    @Override
    public void setList()
    {
        setList(getString(R.string.public_station));
    }
    
    /**
     * Points the list at categoryName, building the header rows only on the first call, then
     * requeries stations with a Type condition.
     */
    protected void setList(String categoryName)
    {
        mSelect = categoryName;
        String condi = CommonModule.getQueryString("Type",
                categoryName);

        // The adapter is detached before headers are added because older ListView versions reject
        // addHeaderView once an adapter is set.
        setListAdapter(null);

        // Headers exist from the first call on, so later category changes only requery and leave
        // the banner, dots and listeners in place.
        if (getListView().getHeaderViewsCount() == 0)
        {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View recomandView = inflater.inflate(
                    R.layout.recommand_layout,
                    null, false);
            View stationCatrgory = inflater.inflate(
                    R.layout.public_category_bar, null, false);

            // Added as non-selectable in order: banner at position 0 and category bar at position
            // 1, which selectType and the scroll listener rely on.
            getListView().addHeaderView(recomandView, null, false);
            getListView().addHeaderView(stationCatrgory, null, false);

            mRadioPublicList = (RadioButton) stationCatrgory.findViewById(R.id.buttonFashion);
            mRadioMoodList = (RadioButton) stationCatrgory.findViewById(R.id.buttonMood);
            mRadioStyleList = (RadioButton) stationCatrgory.findViewById(R.id.buttonStyle);
            
            if (mSelect.equals(getString(R.string.public_station)))
            {
                mRadioPublicList.setChecked(true);
            }
            else if (mSelect.equals(getString(R.string.mood_station)))
            {
                mRadioMoodList.setChecked(true);
            }
            else
            {
                mRadioStyleList.setChecked(true);
            }
            mRadioPublicList.setOnClickListener(mOnClickFashion);
            mRadioMoodList.setOnClickListener(mOnClickMood);
            mRadioStyleList.setOnClickListener(mOnClickStyle);

            mRadioGroupDot = (RadioGroup) recomandView
                    .findViewById(R.id.radioGroupDot);
            // No recommendations gives a zero-length array, so no dots are created.
            mRadioButtonDot = new RadioButton[mRecommendData == null ? 0 : mRecommendData.size()];
            
            for (int i = 0; i < mRadioButtonDot.length; i++)
            {
                RadioButton radioButton = (RadioButton) inflater.inflate(
                        R.drawable.radio_button_dot, null);

                mRadioGroupDot.addView(radioButton);
                // The dot is already attached to the RadioGroup, so its layout params are
                // RadioGroup.LayoutParams and can be cast and adjusted in place.
                RadioGroup.LayoutParams lp = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
                lp.rightMargin = 5;
                mRadioButtonDot[i] = radioButton;
            }
            mRadioGroupDot.setEnabled(false);

            mImageSwitcher = (ImageSwitcher) recomandView
                    .findViewById(R.id.imageSwitcherRecommend);
            mSwitcherRecommand = (ImageSwitcher) recomandView
                    .findViewById(R.id.imageViewStation);
            // The factory must be set before any setImageDrawable call, since the switcher needs
            // its two child views to exist.
            mImageSwitcher.setFactory(mViewFactory);
            // Turns a drag of more than 10 px sideways into one banner step per gesture, and a
            // press that barely moves into a tap that opens the recommended station. It returns
            // true for every event so the switcher consumes the whole gesture.
            mImageSwitcher.setOnTouchListener(new View.OnTouchListener()
            {
                private boolean isOnTouch = false;
                private boolean isClick = false;

                int mX = -1;
                int mY = -1;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    int relX, relY;
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // The press point is the origin for all later move deltas; isOnTouch
                            // allows one swipe per gesture.
                            mX = (int) event.getX();
                            mY = (int) event.getY();
                            isOnTouch = true;
                            isClick = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (isOnTouch)
                            {
                                relX = ((int) event.getX() - mX);
                                relY = ((int) event.getY() - mY);
                                int distanceSquared = relX * relX + relY * relY;

                                // A finger moving right (relX > 10) shows the previous item and
                                // moving left shows the next. Smaller drifts only cancel the tap
                                // once relX squared plus relY squared exceeds 50, e.g. relX 5 and
                                // relY 6 give 61.
                                if (relX > 10)
                                {
                                    updateImage(-1);
                                    isOnTouch = false;
                                    // 切换图片后松开手指不应再当作点击处理
                                    isClick = false;
                                    break;
                                }
                                else if (relX < -10)
                                {
                                    updateImage(1);
                                    isOnTouch = false;
                                    isClick = false;
                                    break;
                                }
                                else if (distanceSquared > 50)
                                {
                                    // 允许一点点移动误差。
                                    isClick = false;
                                }
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            isOnTouch = false;
                            // Reached only when no swipe fired and the finger stayed within the
                            // tolerance.
                            if (isClick)
                            {
                                isClick = false;
                                addStation();
                            }
                            break;
                    }
                    return true;
                }
            });

            mTextViewStationName = (TextView) recomandView
                    .findViewById(R.id.textViewStationName);
            mTextViewStationNameSub = (TextView) recomandView
                    .findViewById(R.id.textViewStationNameSub);

            mTextViewStationMsg = (TextView) recomandView
                    .findViewById(R.id.textViewMsg);

            // Shows the first recommendation; mHandlerText is still null here, so no message
            // scrolling starts.
            updateImage(0);
        }

        setListFromAllStations(this, condi);
    }

    /**
     * Opens the banner item at mRecommendDataPos for playback and hides the playing marker on the
     * last list row the adapter tracked, since the row no longer matches what plays.
     */
    public void addStation()
    {
        if (mRecommendData != null)
        {
            DownloadRecommendTask.RecommendData rd = mRecommendData
                    .get(mRecommendDataPos);
            goToPlayingActivity(rd.mStaid, rd.mTitle);
            // getListAdapter returns the adapter passed to setListAdapter, so the cast relies on
            // setListFromAllStations installing a MyStationCursorAdapter.
            View viewLast = ((MyStationCursorAdapter) getListAdapter()).mView;
            if (viewLast != null)
            {
                ImageView imageViewPlay = (ImageView) viewLast
                        .findViewById(R.id.image_playing);
                imageViewPlay.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Plays the tapped station by id, then moves the playing marker from the previously tracked
     * row to the tapped row v.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        selectStationFromAll(this, id);

        View viewLast = ((MyStationCursorAdapter) getListAdapter()).mView;
        if (viewLast != null)
        {
            ImageView imageViewPlay = (ImageView) viewLast
                    .findViewById(R.id.image_playing);
            imageViewPlay.setVisibility(View.INVISIBLE);
        }

        ImageView imageViewPlay = (ImageView) v
                .findViewById(R.id.image_playing);
        imageViewPlay.setVisibility(View.VISIBLE);
    }

    
    @Override
    public void onDestroy()
    {
        // The station cursor is closed before the superclass tears the fragment down.
        closeAllStationsCursor();
        super.onDestroy();

    }

    /**
     * Reads the top bar's buttons: mood wins if checked, then style, else the public ranking.
     */
    public PublicType getCurrentType()
    {
        return mRadioTopMood.isChecked() ? PublicType.moodStation
                : mRadioTopStyle.isChecked() ? PublicType.styleStation
                : PublicType.publicStation;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // 统计
        MobclickAgent.onEvent(getActivity(), "10102");
        
        // The top bar lives in the fragment layout, not the list, so its buttons are separate
        // views from the in-list copies found in setList.
        mViewCategoryBar = v.findViewById(R.id.public_category_bar);
        mRadioTopFashion = (RadioButton) mViewCategoryBar.findViewById(R.id.buttonFashion);
        mRadioTopStyle = (RadioButton) mViewCategoryBar.findViewById(R.id.buttonStyle);
        mRadioTopMood = (RadioButton) mViewCategoryBar.findViewById(R.id.buttonMood);
        mRadioTopFashion.setOnClickListener(mOnClickFashion);
        mRadioTopMood.setOnClickListener(mOnClickMood);
        mRadioTopStyle.setOnClickListener(mOnClickStyle);
        // firstVisibleItem 0 means the banner header is at least partly on screen, so the top bar
        // is hidden. From 1 onward it shows, standing in for the in-list bar that scrolls away
        // with the banner.
        ListView lv = (ListView) v.findViewById(android.R.id.list);
        lv.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				if (firstVisibleItem == 0)
				{
					// 列表头部可见时隐藏顶部切换条
					showCategoryBar(false);
				}
				else if (firstVisibleItem >= 1)
				{
					// 列表头部滚出后显示顶部切换条
					showCategoryBar(true);
				}
			}
		});
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // performClick runs the matching click listener, which checks both bars, saves the choice
        // again and reloads the list only if the category changed.
        String selectType = UserInfo.getPublicFragmentSelect(getActivity());
        if (selectType.equals(PublicType.moodStation.name()))
        {
            mRadioMoodList.performClick();
        }
        else if (selectType.equals(PublicType.styleStation.name()))
        {
            mRadioStyleList.performClick();
        }
        else
        {
            mRadioPublicList.performClick();
        }
        if (mRecommendData != null)
        {
            // Rotation restarts from the first item on every resume, and the banner shows it.
            mRecommendDataPos = 0;
            // Redisplaying position 0 also resets the message scroll, but mHandlerText is still
            // the old value or null here, so any scroll started then runs on the previous handler.
            updateImage(0);
            // Advances the banner every sTimeSwitchImage. It queues the next message before
            // updateImage(1), so the cycle continues until onPause removes it.
            mHandler = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    mHandler.sendEmptyMessageDelayed(0, sTimeSwitchImage);
                    updateImage(1);
                }
            };
            // Each step slides the message up one line in 100 ms and holds it there. With
            // lineHeight 20 and mScrollCount 1 it moves from -2 to -22, then from -22 to -42. The
            // step repeats while lineCount - mScrollCount > 1, so a 3-line message stops with its
            // last line on top.
            mHandlerText = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    int lineHeight = mTextViewStationMsg.getLineHeight();
                    int lineCount = mTextViewStationMsg.getLineCount();
                    Animation anim = new TranslateAnimation(0, 0, -lineHeight
                            * (mScrollCount - 1) - 2, -lineHeight * mScrollCount - 2);
                    anim.setDuration(100);
                    anim.setFillAfter(true);
                    mTextViewStationMsg.startAnimation(anim); // 开始动画
                    if (lineCount - mScrollCount > 1)
                    {
                        mScrollCount++;
                        mHandlerText.sendEmptyMessageDelayed(0, sTimeTextScroll);
                    }
                }
            };
            // Both loops start after their first delay rather than at once, since the current item
            // is already on screen.
            mHandler.sendEmptyMessageDelayed(0, sTimeSwitchImage);
            mHandlerText.sendEmptyMessageDelayed(0, sTimeTextScroll);
        }
    }

    @Override
    public void onPause()
    {
        // Removing pending messages breaks both self-rescheduling loops. Nulling the handlers
        // makes updateImage skip message scrolling until onResume builds new ones.
        if (mHandler != null)
        {
            mHandler.removeMessages(0);
            mHandler = null;
        }
        if (mHandlerText != null)
        {
            mHandlerText.removeMessages(0);
            mHandlerText = null;
        }
        super.onPause();
    }
    Handler mHandler;
    Handler mHandlerText;

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so the list does not shift
     * when it toggles.
     */
    void showCategoryBar(boolean show)
    {
		if (show)
		{
			mViewCategoryBar.setVisibility(View.VISIBLE);
		}
		else
		{
			mViewCategoryBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reloads only when the category actually changes, then scrolls to position 1 so the category
	 * bar header sits at the top with the banner just out of view.
	 */
	private void selectType(String select)
	{
	    if (select.equals(mSelect))
        {
            return;
        }
	    setList(select);
	    getListView().setSelection(1);
	}


}
