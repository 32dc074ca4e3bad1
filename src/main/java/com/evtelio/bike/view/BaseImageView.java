/*
 * Draws the view's drawable clipped to a shape that a subclass supplies through createMask. It
 * renders the drawable into an offscreen bitmap at the view's size and keeps only the pixels the
 * mask covers. The masked result is held through a weak reference and reused across draws until
 * invalidate clears it or the garbage collector reclaims it. The mask stays cached until
 * invalidate recycles it.
 */
package com.evtelio.bike.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public abstract class BaseImageView extends ImageView {

	private static final String logTag = BaseImageView.class.getSimpleName();

	/**
	 * DST_IN keeps the drawn image only where the mask is opaque, scaling its alpha by the mask's
	 * alpha.
	 */
	private static final Xfermode dstInMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

	private WeakReference<Bitmap> cachedBitmap;

	private Bitmap maskBitmap;
	private Paint paint;
	protected Context context;

	public BaseImageView(Context context) {
		super(context);

		initialize(context);
	}

	public BaseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize(context);
	}

	public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize(context);
	}

	private void initialize(Context context) {
		this.context = context;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void invalidate() {
		// Clearing the cache and recycling the mask makes the next onDraw rebuild both, so they
		// match a new drawable or size.
		this.cachedBitmap = null;

		if (maskBitmap != null) {
			maskBitmap.recycle();
		}

		super.invalidate();
	}

	public abstract Bitmap createMask();

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.isInEditMode()) {
			super.onDraw(canvas);
			return;
		}

		final int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(),
				null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		try {
			Bitmap bitmap = null;

			if (cachedBitmap != null) {
				bitmap = cachedBitmap.get();
			}

			// A cleared weak reference and a recycled bitmap both lead to a rebuild; with no
			// drawable nothing is drawn.
			if (bitmap == null || bitmap.isRecycled()) {
				final Drawable drawable = getDrawable();

				if (drawable != null) {
					bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
							Bitmap.Config.ARGB_8888);
					final Canvas bitmapCanvas = new Canvas(bitmap);
					drawable.setBounds(0, 0, getWidth(), getHeight());
					drawable.draw(bitmapCanvas);

					if (maskBitmap == null || maskBitmap.isRecycled()) {
						maskBitmap = createMask();
					}

					paint.reset();
					paint.setFilterBitmap(false);
					paint.setXfermode(dstInMode);

					bitmapCanvas.drawBitmap(maskBitmap, 0, 0, paint);

					cachedBitmap = new WeakReference<Bitmap>(bitmap);
				}
			}

			if (bitmap == null) {
				return;
			}

			paint.setXfermode(null);
			canvas.drawBitmap(bitmap, 0, 0, paint);

		} catch (Exception e) {
			// A failure during drawing is logged instead of propagated, and garbage collection is
			// requested.
			System.gc();
			Log.e(logTag,
					String.format("Failed to draw, Id :: %s. Error occurred :: %s",
							getId(), e.toString()));
		} finally {
			// Restoring in finally keeps the canvas save stack balanced on the early return and on
			// an exception.
			canvas.restoreToCount(saveCount);
		}
	}

}
