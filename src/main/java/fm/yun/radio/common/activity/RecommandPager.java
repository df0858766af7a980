/*
 * Plain ViewPager subclass that adds only the XML-inflation constructor.
 */
package fm.yun.radio.common.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class RecommandPager extends ViewPager {

	public RecommandPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
