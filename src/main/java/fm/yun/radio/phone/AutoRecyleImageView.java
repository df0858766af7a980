/*
 * An ImageView whose draw swallows any exception thrown by super.draw, so a failing drawable skips
 * that frame instead of propagating; setImageDrawableAutoRecyle just forwards to setImageDrawable.
 */
package fm.yun.radio.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AutoRecyleImageView extends ImageView {

	public AutoRecyleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public void setImageDrawableAutoRecyle(Drawable d)
	{
		setImageDrawable(d);
	}


	@Override
	public void draw(Canvas canvas) {
		try {
			super.draw(canvas);
		} catch (Exception e) {
			// 绘制失败时直接忽略
		}
	}

	
}
