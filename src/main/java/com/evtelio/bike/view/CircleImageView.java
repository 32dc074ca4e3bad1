/*
 * Shows its drawable cropped to an oval by supplying BaseImageView with a mask sized to the view.
 */
package com.evtelio.bike.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircleImageView extends BaseImageView {

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns an opaque black oval filling width by height, so a square view gets a circle and a
	 * 200 by 100 view an ellipse; only the mask's alpha matters under DST_IN.
	 */
	public static Bitmap createCircleBitmap(final int width, final int height) {
		Bitmap circle = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circle);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(Color.BLACK);
		canvas.drawOval(new RectF(0, 0, width, height), paint);

		return circle;
	}

	@Override
	public Bitmap createMask() {
		return createCircleBitmap(this.getWidth(), this.getHeight());
	}

}
