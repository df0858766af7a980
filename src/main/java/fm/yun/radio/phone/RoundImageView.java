package fm.yun.radio.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Station and user icon drawn inside a circle (the largest one that fits the view).
 */
public class RoundImageView extends ImageView {
	private final Path mCircle = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * d may be null (ImageManager has no file yet): the view then shows nothing.
	 */
	public void setRoundImageDrawable(Drawable d) {
		setImageDrawable(d);
	}

	public void setRoundImageResource(int resId) {
		setImageResource(resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mCircle.reset();
		mCircle.addCircle(getWidth() / 2f, getHeight() / 2f,
				Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		int count = canvas.save();
		canvas.clipPath(mCircle);
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			// A bitmap recycled by ImageManager.onResult leaves the icon blank instead of crashing.
		}
		canvas.restoreToCount(count);
	}
}
