/*
 * Drives the ImageView purely through its image matrix: each change rebuilds drawMatrix as
 * baseMatrix (the drawable fitted and centred in the view) followed by userMatrix (the user's zoom
 * and pan), then hands it to the view. Touches pass from onTouch to a pinch detector and a gesture
 * detector, whose callbacks edit userMatrix through zoomTo or a translate and then call update.
 * Layout changes also call update, so the fit follows the view's size. getDisplayRect maps the
 * drawable through drawMatrix, which is how a single tap becomes a fraction of the picture.
 */
package cn.xiaoneng.tchatui.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes an ImageView a zoomable photo: the picture is fitted into the view, pinching or a double
 * tap zooms it (1x to 3x), dragging moves a zoomed picture, a single tap reports where on the
 * picture it fell and a long press goes to the long-click listener.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	public interface OnPhotoTapListener {
		/**
		 * x and y are fractions of the picture's width and height, 0 to 1.
		 */
		void onPhotoTap(View view, float x, float y);
	}

	private static final float MIN_SCALE = 1f;
	private static final float MID_SCALE = 2f;
	private static final float MAX_SCALE = 3f;

	private final ImageView imageView;
	private final Matrix baseMatrix = new Matrix();
	/**
	 * Scale here is relative to the fitted picture, so 1 means fitted; getScale reads the scale
	 * from this matrix alone.
	 */
	private final Matrix userMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final float[] values = new float[9];
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	private OnPhotoTapListener photoTapListener;
	private View.OnLongClickListener longClickListener;

	public PhotoViewAttacher(ImageView view) {
		this.imageView = view;
		Context context = view.getContext();
		// Without the MATRIX scale type the view ignores setImageMatrix.
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setOnTouchListener(this);
		view.addOnLayoutChangeListener(this);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The detector reports the change since its last callback, so the current scale
				// times it gives the new target; e.g. 1.5 times 1.2 asks for 1.8.
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Fires only once a double tap is ruled out, so a double tap does not also report
				// a photo tap.
				RectF rect = getDisplayRect();
				if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
					// E.g. a picture drawn from x 100 with width 400 and tapped at x 300 reports
					// 0.5.
					photoTapListener.onPhotoTap(imageView, (e.getX() - rect.left) / rect.width(),
							(e.getY() - rect.top) / rect.height());
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Below 2x it goes to 2x, otherwise back to fitted; from 2.5x a double tap returns
				// to 1x.
				zoomTo(getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (longClickListener != null) {
					longClickListener.onLongClick(imageView);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Drags at fitted scale are ignored; the distances are the previous position minus
				// the current one, hence the negation.
				if (getScale() > MIN_SCALE) {
					userMatrix.postTranslate(-distanceX, -distanceY);
					update();
				}
				return true;
			}
		});
		// The view may have no size yet; onLayoutChange refits the picture once it has one.
		update();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		this.photoTapListener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		this.longClickListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Returning true consumes each event, so the view's own click handling does not run and
		// long presses reach the app only through longClickListener.
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
			int oldBottom) {
		update();
	}

	private float getScale() {
		userMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		// Reaching 1x resets rather than scales, which drops any pan so the picture is centred
		// again.
		if (scale == MIN_SCALE) {
			userMatrix.reset();
		} else {
			// A relative factor about the focus point; e.g. going from 2x to 3x applies 1.5.
			float factor = scale / getScale();
			userMatrix.postScale(factor, factor, focusX, focusY);
		}
		update();
	}

	/**
	 * Where the picture is drawn in the view, or null while the view has no picture or no size.
	 */
	private RectF getDisplayRect() {
		Drawable drawable = imageView.getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return null;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawMatrix.mapRect(rect);
		return rect;
	}

	private void update() {
		Drawable drawable = imageView.getDrawable();
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		baseMatrix.reset();
		if (drawable != null && width > 0 && height > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(userMatrix);
		imageView.setImageMatrix(drawMatrix);
	}
}
