package fm.yun.radio.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that takes over only mostly vertical drags.
 */
public class PagerListview extends ListView {

	private GestureDetector mGestureDetector;
	public PagerListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mGestureDetector = new GestureDetector(new CustomScrollDetector());
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// Intercepts only when ListView would and the detector sees a vertical scroll, so
    	// horizontal drags reach child views.
    	return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
    }
	
	class CustomScrollDetector extends GestureDetector.SimpleOnGestureListener {
		
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	Log.d("","pupp x " + distanceX + " y " + distanceY);
            // Equal distances count as horizontal.
            if (Math.abs(distanceX) >= Math.abs(distanceY))
                return false;
            return true;
        }
    }
}
