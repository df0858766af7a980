/*
 * Shows five help images as swipeable pages and marks the user through UserInfo.setUsed when
 * created. The radio buttons and the initially hidden close button go to DotePager before its
 * adapter is set. The adapter creates one HelpFragment per page and passes the page index as an
 * argument, which the fragment uses to pick its image.
 */
package fm.yun.radio.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import fm.yun.radio.common.UserInfo;

public class HelpActivity extends FragmentActivity {
	static final int[] sImages = new int[] {
		R.drawable.t1,
		R.drawable.t2,
		R.drawable.t3,
		R.drawable.t4,
		R.drawable.t5
	};
	/**
	 * Parallel to sImages, and the loop in onCreate indexes it up to sImages.length, so both
	 * arrays need the same length.
	 */
	static final int[] sRadiosId = new int[] {
		R.id.radio0,
		R.id.radio1,
		R.id.radio2,
		R.id.radio3,
		R.id.radio4
	};
	Button mBtnClose;
	RadioButton[] mButtons = new RadioButton[sImages.length];
	HelpPagerAdapter mHelpAdapter;
	DotePager mViewPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserInfo.setUsed(this);
		setContentView(R.layout.help_activity);
    	for (int i = 0; i < sImages.length; i++) {
    		mButtons[i] = (RadioButton) findViewById(sRadiosId[i]);
    	}
    	mBtnClose = (Button) findViewById(R.id.buttonClose);
    	// Hidden at first; DotePager receives this button, and clicking it finishes the activity.
    	mBtnClose.setVisibility(View.INVISIBLE);
    	mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mHelpAdapter = new HelpPagerAdapter(getSupportFragmentManager());
		mViewPager = (DotePager) findViewById(R.id.pager);
		mViewPager.setRadiobuttons(mButtons);
		mViewPager.setButtonClose(mBtnClose);
		mViewPager.setAdapter(mHelpAdapter);
	}

    private class HelpPagerAdapter extends FragmentPagerAdapter {
        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for pages with no existing fragment. The index
            // goes into the arguments, which the framework keeps when it recreates the fragment.
            Fragment fragment = new HelpFragment();
            Bundle args = new Bundle();
            args.putInt(HelpFragment.POS, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return HelpActivity.sImages.length;
        }
    }
	
	/**
	 * Public and static, so the framework can recreate it through its no-argument constructor.
	 */
	public static class HelpFragment extends Fragment {
		public final static String POS = "pos";
		
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	// The index comes from getItem, so it ranges from 0 to sImages.length - 1.
        	int position = getArguments().getInt(POS);
            ImageView view = new ImageView(getActivity());
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setImageResource(sImages[position]);
            return view;
        }
  }
}
