/*
 * Shows the FAQ page bundled in the app's assets in a WebView, with an on-screen back button that
 * leaves the same way the back key does.
 */
package fm.yun.radio.phone.tabitem;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import fm.yun.radio.phone.R;

/**
 * Questions and answers, shipped with the app as assets/faq.html.
 */
public class FAQActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_activity);
		((WebView) findViewById(R.id.webView)).loadUrl("file:///android_asset/faq.html");
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed has finished the activity, so this slide animation
		// replaces the default one for that finish.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
}
