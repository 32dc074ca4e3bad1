/*
 * Draws a gauge: a background arc across the whole sweep, a progress arc up to the current angle,
 * a thumb bitmap turned to follow the progress end, and optional value, top and bottom texts.
 * setCurrentValue clamps the value to 0..max, converts it to degrees with angleScale and starts a
 * ValueAnimator whose updates write currentAngle and currentValues. onDraw reads those fields and
 * calls invalidate at its end, which keeps frames coming while the animation runs. Geometry comes
 * from resource dimensions and dp margins fixed in initDrawing, and onMeasure reports a matching
 * square size regardless of the parent's constraints.
 */
package com.evtelio.bike.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.evtelio.bike.util.LogUtil;
import com.evtelio.kupper.R;

public class ColorArcProgressBar2 extends View {

	/**
	 * Pixel inset added to both coordinates where the thumb bitmap is drawn.
	 */
	private int splitOffset;

	private float currentAngle = 0;

	private int lastSweepAngle;
	private int currentSweepAngle;
	private Paint arcPaint;

	private Paint progressPaint;

	private Paint bottomTextPaint;
	private Paint topTextPaint;
	private Paint valueTextPaint;
	private RectF arcRect;

	private boolean isIncreasing = false;

	/**
	 * readAttributes replaces this with the three attribute colours, the third repeated.
	 */
	private int[] colors = new int[] { Color.GREEN, Color.YELLOW, Color.RED,
			Color.RED };

	private float maxValues = 60;
	private float currentValues = 0;

	/**
	 * Field initialisers may call dpToPx because they run after the View constructor has stored
	 * the Context.
	 */
	private float arcStrokeWidth = dpToPx(2);
	private float progressStrokeWidth = dpToPx(2);
	private float bottomTextSize = dpToPx(15);
	private float topTextSize = dpToPx(13);

	private String bottomText;
	private String topText;

	private int animationDuration = 350;// milliseconds

	private String textColor = "#676767";

	private String highlightColor = "#111111";
	private String fallbackColor = "#111111";

	private Matrix matrix;

	private SweepGradient sweepGradient;

	private PaintFlagsDrawFilter drawFilter;

	private ValueAnimator animator;

	private boolean enabled = true;

	private boolean showValue;

	private boolean showBottomText;
	private boolean showTopText;

	private int baseColor;
	private Paint baseLayerPaint;
	private Paint arcLayerPaint;
	private Paint thumbPaint;

	/**
	 * Degrees per unit of value, sweepAngle / maxValues; for example 270 / 60 = 4.5, so a value of
	 * 20 maps to 90 degrees.
	 */
	private float angleScale;

	/**
	 * These defaults hold only for the one-argument constructor; readAttributes derives startAngle
	 * from sweepAngle instead.
	 */
	private float startAngle = 120f;

	private float sweepAngle = 240f;

	private Bitmap thumbBitmap;

	private int arcDiameter;

	private RectF thumbRect;
	private float centerX;
	private float centerY;
	private float outerMargin = dpToPx(18);
	private float spareSize = dpToPx(5);
	private final int innerMargin = dpToPx(8);
	private int arcColor;

	private float valueTextSize = dpToPx(60);

	private float lastAngle;

	private int rotationOffset;

	public ColorArcProgressBar2(Context context) {
		super(context, null);
		// readAttributes is skipped here, so the thumb must be decoded before initDrawing reads
		// its height; angleScale stays 0 and the default start and sweep apply.
		thumbBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.control_green_point);
		initDrawing();
	}

	public ColorArcProgressBar2(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		readAttributes(context, attrs);
		initDrawing();
	}

	public ColorArcProgressBar2(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		readAttributes(context, attrs);
		initDrawing();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColorArcProgressBar);

		int firstColor = a.getColor(R.styleable.ColorArcProgressBar_front_color1,
				Color.GREEN);
		// The second and third colours fall back to the first, so setting only front_color1 gives
		// a one-colour set.
		int secondColor = a.getColor(R.styleable.ColorArcProgressBar_front_color2,
				firstColor);
		int thirdColor = a.getColor(R.styleable.ColorArcProgressBar_front_color3,
				firstColor);

		arcColor = a.getColor(R.styleable.ColorArcProgressBar_back_color, firstColor);

		colors = new int[] { firstColor, secondColor, thirdColor, thirdColor };
		baseColor = firstColor;
		thumbBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.control_green_point);

		sweepAngle = a.getInteger(R.styleable.ColorArcProgressBar_total_engle,
				270);

		// With the default sweep of 270 this gives 150 degrees; the 15-degree canvas rotation in
		// onDraw moves the visible start to 165.
		startAngle = sweepAngle / 2 + 15;

		arcStrokeWidth = a.getDimension(
				R.styleable.ColorArcProgressBar_back_width, dpToPx(2));

		// The progress stroke defaults to 10 dp here, thicker than the 2 dp field default.
		progressStrokeWidth = a.getDimension(
				R.styleable.ColorArcProgressBar_front_width, dpToPx(10));

		showTopText = a.getBoolean(R.styleable.ColorArcProgressBar_is_need_top_text_prompt, false);
		
		showValue = a.getBoolean(R.styleable.ColorArcProgressBar_is_need_value, false);
		
		showBottomText = a.getBoolean(R.styleable.ColorArcProgressBar_is_need_bottom_text_prompt, false);
		bottomText = a.getString(R.styleable.ColorArcProgressBar_bottom_text);
		topText = a.getString(R.styleable.ColorArcProgressBar_top_text);

		currentValues = a.getFloat(R.styleable.ColorArcProgressBar_current_value, 0);
		maxValues = a.getFloat(R.styleable.ColorArcProgressBar_max_value, 60);
		// The maximum is set first, so the clamp and the angle scale in setCurrentValue use it.
		setMaxValue(maxValues);
		setCurrentValue(currentValues);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs; at density 1 with the readAttributes defaults the side is 36
		// + 10 + diameter + 16, that is diameter + 62 pixels.
		int width = (int) (2 * outerMargin + progressStrokeWidth + arcDiameter + 2 * innerMargin);

		setMeasuredDimension(width, width);
	}


	private void initDrawing() {


		this.arcDiameter = getResources().getDimensionPixelOffset(R.dimen.fragment_control_roundprogressbar_dimater);

		this.splitOffset = getResources().getDimensionPixelOffset(
				R.dimen.fragment_control_roundprogressbar_split);

		this.arcRect = new RectF();

		// Inset by margin, inner gap and half the stroke, since a stroke is centred on the arc and
		// its outer half must stay inside the margin.
		this.arcRect.top = outerMargin + progressStrokeWidth / 2 + innerMargin;
		this.arcRect.left = outerMargin + progressStrokeWidth / 2 + innerMargin;

		this.arcRect.right = arcDiameter 
				+ (outerMargin + progressStrokeWidth / 2 + innerMargin);
		this.arcRect.bottom = arcDiameter
				+ (outerMargin + progressStrokeWidth / 2 + innerMargin);

		this.thumbRect = new RectF();
		// thumbRect grows arcRect by the thumb's height on each side and bounds the layer the
		// thumb is drawn into.
		this.thumbRect.top = this.arcRect.top - thumbBitmap.getHeight();
		this.thumbRect.left = this.arcRect.left - thumbBitmap.getHeight();
		this.thumbRect.right = this.arcRect.right + thumbBitmap.getHeight();
		this.thumbRect.bottom = this.arcRect.bottom
				+ thumbBitmap.getHeight();

		// Half the measured side, so the centre matches the square that onMeasure reports.
		this.centerX = (2 * outerMargin + progressStrokeWidth + arcDiameter + 2 * innerMargin) / 2;
		this.centerY = (2 * outerMargin + progressStrokeWidth + arcDiameter + 2 * innerMargin) / 2;


		this.thumbPaint = new Paint();
		this.thumbPaint.setColor(this.baseColor);

		this.arcLayerPaint = new Paint();
		this.arcLayerPaint.setColor(arcColor);

		this.baseLayerPaint = new Paint();
		baseLayerPaint.setColor(baseColor);

		this.arcPaint = new Paint();
		this.arcPaint.setAntiAlias(true);
		this.arcPaint.setStyle(Paint.Style.STROKE);
		this.arcPaint.setStrokeWidth(arcStrokeWidth);
		this.arcPaint.setColor(arcColor);
		this.arcPaint.setStrokeCap(Paint.Cap.ROUND);

		this.progressPaint = new Paint();
		this.progressPaint.setAntiAlias(true);
		this.progressPaint.setStyle(Paint.Style.STROKE);
		this.progressPaint.setStrokeCap(Paint.Cap.ROUND);
		this.progressPaint.setStrokeWidth(progressStrokeWidth);
		this.progressPaint.setColor(Color.GREEN);

		this.valueTextPaint = new Paint();
		this.valueTextPaint.setTextSize(valueTextSize);
		this.valueTextPaint.setColor(Color.BLACK);
		this.valueTextPaint.setTextAlign(Paint.Align.CENTER);

		this.bottomTextPaint = new Paint();
		this.bottomTextPaint.setTextSize(bottomTextSize);
		this.bottomTextPaint.setColor(Color.parseColor(textColor));
		this.bottomTextPaint.setTextAlign(Paint.Align.CENTER);

		this.topTextPaint = new Paint();
		this.topTextPaint.setTextSize(topTextSize);
		this.topTextPaint.setColor(Color.parseColor(textColor));
		this.topTextPaint.setTextAlign(Paint.Align.CENTER);

		// Set on the canvas in onDraw to turn on anti-aliasing and bitmap filtering for everything
		// drawn, including the rotated thumb.
		this.drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);

		this.sweepGradient = new SweepGradient(centerX, centerY, colors, null);

		this.matrix = new Matrix();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		final RectF rectFMaxArc = this.arcRect;

		canvas.setDrawFilter(drawFilter);

		// Made before any save, so this rotation stays in effect for the arcs, the thumb and the
		// texts.
		canvas.rotate(15, centerX, centerY);

		final int negatedStartAngle = (int) startAngle
				* -1;

		canvas.save();
		this.rotationOffset = negatedStartAngle + (int) this.currentAngle;
		canvas.drawArc(rectFMaxArc, startAngle, sweepAngle, false, arcPaint);

		// The progress arc starts where the background arc does and spans currentAngle degrees,
		// which the animator moves.
		canvas.drawArc(rectFMaxArc, startAngle, currentAngle, false,
				progressPaint);

		canvas.restore();

		// The layer limits the thumb to thumbRect and is composited with thumbPaint; the restore
		// below pops it together with both rotations.
		canvas.saveLayer(this.thumbRect, this.thumbPaint,
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
				| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				| Canvas.CLIP_TO_LAYER_SAVE_FLAG);


		// With startAngle 150 the thumb's total turn is 15 + 30 + (currentAngle - 150), that is
		// currentAngle - 105 degrees, so it turns one degree per degree of progress.
		canvas.rotate(180 - startAngle, centerX, centerY);
		canvas.rotate(this.rotationOffset, centerX, centerY);

		canvas.drawBitmap(this.thumbBitmap, rectFMaxArc.left + splitOffset, rectFMaxArc.top + splitOffset, thumbPaint);

		canvas.restore();

		// The value is rounded to a whole number, and dropping the baseline by a third of the text
		// size sits the digits roughly on the centre.
		if(showValue){canvas.drawText(String.format("%.0f", currentValues), this.centerX, this.centerY + valueTextSize / 3, this.valueTextPaint);}
		if (showBottomText && !TextUtils.isEmpty(bottomText)) {
			// The bottom and top texts sit two thirds of the value text size below and above the
			// centre; 60 px value text puts them 40 px away.
			canvas.drawText(bottomText, this.centerX, this.centerY + valueTextSize * 2 / 3, this.bottomTextPaint);
		}
		if (showTopText && !TextUtils.isEmpty(topText)) {
			canvas.drawText(topText, this.centerX, this.centerY - valueTextSize * 2 / 3, this.topTextPaint);
		}


		// Requests the next frame on every draw, which is what lets the animator's updates appear,
		// since its listener does not invalidate.
		invalidate();
	}

	public void setMaxValue(float maxValues) {
		this.maxValues = maxValues;
		// A maximum of 0 makes the float division give infinity.
		this.angleScale = sweepAngle / maxValues;
	}

	public void setCurrentValue(float currentValues) {

		// Values are clamped to 0..maxValues; with a maximum of 60, 75 becomes 60, which is 270
		// degrees at the default scale.
		if (currentValues > maxValues) {
			currentValues = maxValues;
		}

		if (currentValues < 0) {
			currentValues = 0;
		}

		// Compares the target angle with the angle currently shown, which may be partway through
		// an animation.
		isIncreasing = (currentValues * this.angleScale > this.currentAngle);

		LogUtil.log("currentValues :" + currentValues + " / currentAngle :" + (this.currentAngle / this.angleScale) + " / k :" + this.angleScale + " / isup :" + isIncreasing);

		this.currentValues = currentValues;
		this.lastAngle = this.currentAngle;
		// The animation starts from the angle on screen, not the last target, so a value set
		// mid-animation continues smoothly; 30 of 60 targets 135 degrees.
		this.animateTo(this.lastAngle, this.currentValues * this.angleScale, this.animationDuration);
	}

	public void setArcStrokeWidth(int strokeWidth) {
		arcStrokeWidth = strokeWidth;
		arcPaint.setStrokeWidth(strokeWidth);
	}

	public void setProgressStrokeWidth(int strokeWidth) {
		progressStrokeWidth = strokeWidth;
	}

	public void setValueTextSize(int textSize) {
		this.valueTextSize = textSize;
		this.valueTextPaint.setTextSize(textSize);
	}

	public void setBottomTextSize(int textSize) {
		this.bottomTextSize = textSize;
		this.bottomTextPaint.setTextSize(textSize);
	}

	public void setBottomText(String bottomText) {
		this.bottomText = bottomText;
		invalidate();
	}

	public void setArcDiameter(int diameterInDp) {
		// Takes dp and stores pixels, the unit onMeasure adds to its margins.
		this.arcDiameter = dpToPx(diameterInDp);
	}

	private void setTopText(String topText) {
		this.topText = topText;
	}
	
	private void setShowTopText(boolean showTopText) {
		this.showTopText = showTopText;
	}
	
    private void setShowBottomText(boolean showBottomText) {
		this.showBottomText = showBottomText;
	}

	private void animateTo(float lastsweepangle, float newsweepangle, int duration) {
		// A running animation is stopped, so only the newest one moves the arc.
		if (this.animator != null) {
			this.animator.cancel();
		}
		this.animator = ValueAnimator.ofFloat(lastsweepangle, newsweepangle);
		this.animator.setDuration(duration);
		this.animator.setTarget(currentAngle);
		this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				currentAngle = (Float) animation.getAnimatedValue();
				// currentValues is derived back from the angle, so the displayed number counts
				// along with the arc rather than jumping to the target.
				currentValues = currentAngle / angleScale;
			}
		});
		this.animator.start();
	}

	public boolean isAnimating() {
		// False until the first animation has been created.
		return this.animator != null ? this.animator.isRunning() : false;
	}

	private int dpToPx(float dp) {
		// Adding plus or minus 0.5 before the cast rounds to the nearest pixel, halves away from
		// zero: at density 1.5, 1 dp gives 2 px and -1 dp gives -2 px.
		int sign = dp >= 0 ? 1 : -1;

		return (int) (sign * 0.5f + dp
				* getContext().getResources().getDisplayMetrics().density);
	}

	private int getScreenWidth() {
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}
}
