/*
 * Clips whatever ImageView draws to the largest circle centred in the view, rebuilding the path on
 * each draw from the current size.
 */
package cn.xiaoneng.tchatui.uiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar view of the chat rows: the picture is drawn clipped to a circle.
 */
public class CustomImageView extends ImageView {

	private final Path clip = new Path();

	public CustomImageView(Context context) {
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clip.reset();
		// The radius is half the shorter side; e.g. an 80 by 60 view gets radius 30 centred at
		// (40, 30).
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		// save and restore keep the clip from applying to anything drawn on the canvas afterwards.
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
