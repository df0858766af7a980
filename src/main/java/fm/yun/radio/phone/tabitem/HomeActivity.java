package fm.yun.radio.phone.tabitem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import fm.yun.radio.phone.R;

/**
 * The home wheel (RotateCircle). The tab chosen on it goes back to MainActivityPhone as the
 * result extra RESULT_PARAM.
 */
public class HomeActivity extends Activity {
	public static final String RESULT_PARAM = "RESULT_PARAM";

	/**
	 * Caption of each wheel slot, in RotateCircle's slot order.
	 */
	static final int[] sTextIds = { R.id.textImageMy, R.id.textImageSocial, R.id.textImageFaq,
			R.id.textImageSetting, R.id.textImageMood, R.id.textImagePublic };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		// The wheel starts on slot 0 and only reports later changes.
		selectText(0);
	}

	void selectText(int pos) {
		for (int i = 0; i < sTextIds.length; i++) {
			findViewById(sTextIds[i]).setVisibility(i == pos ? View.VISIBLE : View.INVISIBLE);
		}
	}

	void goToMain(String tag) {
		setResult(RESULT_OK, new Intent().putExtra(RESULT_PARAM, tag));
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
}
