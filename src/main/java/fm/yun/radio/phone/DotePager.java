/*
 * A ViewPager that keeps a row of RadioButtons in step with swiping and shows a close button once
 * the last page is reached. setRadiobuttons must be called before any scroll, since onPageScrolled
 * indexes mButtons and LAST_VIEW is its length.
 */
package fm.yun.radio.phone;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

public class DotePager extends ViewPager {
	@Override
	protected void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		// Compares this offset with the previous callback's: positive while moving toward the next
		// page, negative while moving back.
		int direction = Float.compare(positionOffset, mLastScale);
		if(direction > 0 ){
			// Past 70% toward the next page its dot is checked; for example position 1 at offset
			// 0.8 checks mButtons[2].
			if(Float.compare(positionOffset, 0.7f) > 0){
	    		mButtons[position + 1].setChecked(true);
			}
		}else if(direction < 0){
			// Moving back below 30%, the current page's dot is checked again.
			if(Float.compare(positionOffset, 0.3f) < 0){
	    		mButtons[position].setChecked(true);
			}
		}
		// Once the last page is current the close button is shown; nothing here hides it again.
		if(position == LAST_VIEW -1){
			mButtonClose.setVisibility(View.VISIBLE);
		}
		// Kept for the next callback's direction comparison.
		mLastScale = positionOffset;
	}

    public DotePager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	RadioButton[] mButtons;
    int LAST_VIEW;
    float mLastScale = 0;
    Button mButtonClose;
    public void setRadiobuttons(RadioButton[] btns){
    	mButtons = btns;
    	LAST_VIEW = mButtons.length;
    }
    public void setButtonClose(Button btn){
    	mButtonClose = btn;
    }
	

}
