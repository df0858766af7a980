/*
 * Covers the given root view with a plain black view the first time the root is about to draw, and
 * removes it on the first touch. mIsCreate limits this to a single overlay, even though the
 * pre-draw listener stays registered for every later frame.
 */
package fm.yun.radio.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class Help1{
	Context mContext;
	ViewGroup mRootView;
	View mGoalView;
	boolean mIsCreate;
	
	public Help1(Context context, ViewGroup rootView, View goalView) {
		mContext = context;
		mRootView = rootView;
		mGoalView = goalView;
	}
	
	public void run() {
		mRootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!mIsCreate) {
					mIsCreate = true;
					final HelpView helpView = new HelpView(mContext);
					mRootView.addView(helpView);
					helpView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							mRootView.removeView(helpView);
							// Returning false leaves the touch unconsumed after the overlay is
							// removed.
							return false;
						}
					});
				}
				// Returning true lets each frame draw normally.
				return true;
			}
		});
	}
	
	static class HelpView extends View {

		public HelpView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK);
		}
	}
}
