/*
 * Shows one HTML string in a WebView that is built for each view and put into the play_web layout,
 * and checks one of two radio buttons by page position. setTextData must run before onCreateView,
 * because the text is loaded only there. A short tap calls foldLrc on the hosting
 * MusicPlayActivity, and scrolling still reaches the WebView. onDestroyView detaches and destroys
 * the WebView.
 */
package fm.yun.radio.phone.activity.playing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import fm.yun.radio.phone.R;

public class TextWebFragment extends Fragment {
	/**
	 * HTML loaded once in onCreateView; a later setTextData does not refresh a WebView that
	 * already exists.
	 */
	String mData;
	WebView mWebView;
	ViewGroup mWebContainer;
	
	public final static String POS = "pos";

	public void setTextData(String data) {
		mData = data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.play_web, null, false);
		mWebContainer = (ViewGroup)v ;
		mWebView = new WebView(getActivity().getApplicationContext());
		// Index 0 puts the WebView first among the layout's children, so the layout's other views
		// draw above it.
		mWebContainer.addView(mWebView, 0);
		// The cast assumes the inflated root is a RelativeLayout, since addView gave the WebView
		// that container's default params.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			// Touch state shared across one gesture: the Y of the last down event, and whether the
			// gesture still counts as a tap.
			boolean isClick = false;
			int mY = -1;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mY = (int)event.getY();
					isClick = true;
					break;
				case MotionEvent.ACTION_MOVE:
					int y = (int) event.getY();
					int dy = y - mY;
					// Moving more than 5 px up or down ends the tap; for example, down at y=100
					// and a move to y=107 gives dy=7, which cancels it.
					if (dy >5 || dy < -5) {
						isClick = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (isClick) {
						isClick = false;
						((MusicPlayActivity)getActivity()).foldLrc();
					}
				}
				// Returning false leaves every event to the WebView, so scrolling works alongside
				// tap detection.
				return false;
			}
		});
		// POS is put in the arguments by TabAdapter.getItem; 0 checks radio0 and any other value
		// checks radio1.
		int pos = getArguments().getInt(POS);
		mWebView.loadDataWithBaseURL("", mData, "text/html", Xml.Encoding.UTF_8.toString(), "");
		mWebView.scrollTo(0, 0);
		((RadioButton) v.findViewById(0 == pos ? R.id.radio0 : R.id.radio1)).setChecked(true);
		
		return v;
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The WebView is detached from the container before destroy is called on it.
		mWebContainer.removeAllViews();
		mWebView.destroy();
	}
}
