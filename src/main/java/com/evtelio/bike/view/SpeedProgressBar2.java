/*
 * Draws a speed gauge: a ring of 3° tick marks with a gap at the bottom, the ticks up to the
 * current angle redrawn in the primary color, and optional value, top and bottom texts at the
 * center. ColorArcProgressBar attributes set the colors, sweep, widths, texts and starting value.
 * initPaints then fixes the size, center and paints, and onMeasure reports a square of that size.
 * setCurrentValue clamps the value, converts it to an angle with degreesPerUnit and animates
 * currentAngle from the previous angle. Each animation frame also recomputes currentValue, and
 * onDraw reads both.
 */
package com.evtelio.bike.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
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

/**
 * 车速进度条
 */
public class SpeedProgressBar2 extends View {

    private int width;

    private int height;

    // 判断车速递增还是递减的标识
    private boolean isIncreasing = false;

    // 是否启用
    private boolean enabled = true;

    // 进度颜色画笔
    private Paint progressPaint;

    // 刻度
    private Paint tickPaint;

    // 刻度（进度中的）
    private Paint progressTickPaint;

    // 圆弧画笔
    private Paint arcPaint;

    // 滑块画笔
    private Paint thumbPaint;

    // 当前值文字画笔
    private Paint valuePaint;

    // 下方显示文字画笔
    private Paint bottomTextPaint;

    // 上方显示文字画笔
    private Paint topTextPaint;

    // 过滤
    private PaintFlagsDrawFilter drawFilter;

    // 扫描渲染
    private SweepGradient sweepGradient;

    // 矩阵
    private Matrix matrix;

    // 圆弧的矩形面积
    private RectF arcRect;

    // 圆心x坐标
    private float centerX;

    // 圆心y坐标
    private float centerY;

    // 弧形起始角度，默认135
    private float startAngle = 135.0f;

    // 弧形扫过的角度，顺时针方向
    private float sweepAngle = 270.0f;

    // 每单位值对应的角度
    private float degreesPerUnit;

    // 渐变颜色，默认是三色
    private int[] gradientColors = {0xFF00FF00, 0xFFFFFF00, 0xFFFF0000, 0xFFFF0000};

    // 最大值，默认60
    private float maxValue = 60.0f;

    // 当前值
    private float currentValue = 0.0f;

    // 当前角度
    private float currentAngle = 0.0f;

    // 以前角度
    private float lastAngle;

    // 弧的宽度
    private float strokeWidth = dpToPx(2);

    // 弧的固有颜色
    private int trackColor;

    // 弧的上的滑块宽度
    private float thumbWidth = dpToPx(2);

    // 车速数字字体大小
    private float valueTextSize = dpToPx(60);

    // 底部字体 默认15dp
    private float bottomTextSize = dpToPx(15);

    // 上部字体 默认13dp
    private float topTextSize = dpToPx(13);

    // 动画时长
    private int animDuration = 350;

    // 刻度尺的长度
    private float tickLength = dpToPx(17);

    // 刻度尺到弧形的偏移量
    private float tickOffset = dpToPx(5);

    // 外圈直径
    private int diameter;

    // 底部文字
    private String bottomText;

    // 是否绘制底部文字
    private boolean showBottomText;

    // 上部文字
    private String topText;

    // 是否绘制上部文字
    private boolean showTopText;

    // 是否绘制当前车速
    private boolean showValue;

    // paint 动画
    private ValueAnimator animator;

    // padding
    private final int padding = dpToPx(0);

    // 主要颜色，
    private int primaryColor;

    // 文字颜色
    private String textColorHex = "#676767";

    private String secondaryColorHex = "#111111";

    private String tertiaryColorHex = "#111111";

    public SpeedProgressBar2(Context context) {
        super(context, null);
        initPaints();
    }

    public SpeedProgressBar2(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // initPaints runs after readAttributes, so the paints take the attribute colors. With the
        // one-argument constructor, primaryColor and trackColor keep their default 0.
        readAttributes(context, attrs);
        initPaints();
    }

    public SpeedProgressBar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ColorArcProgressBar);

        int defaultColor = 0xFF00FF00;
        primaryColor = array.getColor(R.styleable.ColorArcProgressBar_front_color1, defaultColor);
        int secondaryColor = array.getColor(R.styleable.ColorArcProgressBar_front_color2, primaryColor);
        int tertiaryColor = array.getColor(R.styleable.ColorArcProgressBar_front_color3, primaryColor);

        trackColor = array.getColor(R.styleable.ColorArcProgressBar_back_color, primaryColor);
        // The third color appears twice so that, with evenly spaced stops, the last third of the
        // sweep gradient is solid third color.
        gradientColors = new int[]{primaryColor, secondaryColor, tertiaryColor, tertiaryColor};

        sweepAngle = array.getInteger(R.styleable.ColorArcProgressBar_total_engle, 270);
        // The start angle is half the sweep; the default 270° gives 135°, which keeps the tick gap
        // symmetric about the bottom.
        startAngle = sweepAngle / 2.0f;
        strokeWidth = array.getDimension(R.styleable.ColorArcProgressBar_front_width, dpToPx(2));
        thumbWidth = array.getDimension(R.styleable.ColorArcProgressBar_thumb_width, dpToPx(10));

        showTopText = array.getBoolean(R.styleable.ColorArcProgressBar_top_text_show, false);
        showValue = array.getBoolean(R.styleable.ColorArcProgressBar_value_text_show, false);
        showBottomText = array.getBoolean(R.styleable.ColorArcProgressBar_bottom_text_show, false);

        bottomText = array.getString(R.styleable.ColorArcProgressBar_bottom_text);
        topText = array.getString(R.styleable.ColorArcProgressBar_top_text);

        currentValue = array.getFloat(R.styleable.ColorArcProgressBar_current_value, 0);
        maxValue = array.getFloat(R.styleable.ColorArcProgressBar_max_value, 60);

        // setMaxValue must run before setCurrentValue, because the clamp and the angle both depend
        // on maxValue and degreesPerUnit. This call also starts the first animation, from angle 0
        // to the starting value.
        setMaxValue(maxValue);
        setCurrentValue(currentValue);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored. The view always asks for a square of two tick lengths, one
        // thumb width, the diameter and twice the padding, the same side initPaints uses for the
        // center.
        this.setMeasuredDimension((int) (tickLength * 2 + thumbWidth + diameter + padding * 2), (int) (tickLength * 2 + thumbWidth + diameter + padding * 2));
    }

    private void initPaints() {
        // diameter comes in pixels from a dimension resource. The arc rectangle is inset by
        // tickLength + thumbWidth / 2 + padding on every side so the ticks fit outside it.
        diameter = getResources().getDimensionPixelOffset(R.dimen.fragment_control_speedprogressbar_diameter);
        arcRect = new RectF();
        arcRect.top = tickLength + thumbWidth / 2 + padding;
        arcRect.left = tickLength + thumbWidth / 2 + padding;
        arcRect.right = diameter + (tickLength + thumbWidth / 2 + padding);
        arcRect.bottom = diameter + (tickLength + thumbWidth / 2 + padding);

        // The center is half the side, e.g. tickLength 51, thumbWidth 30, diameter 600 and padding
        // 0 give a side of 732 and a center of 366.
        centerX = (tickLength * 2 + thumbWidth + diameter + padding * 2) / 2.0f;
        centerY = (tickLength * 2 + thumbWidth + diameter + padding * 2) / 2.0f;

        progressPaint = new Paint();
        progressPaint.setColor(primaryColor);

        tickPaint = new Paint();
        tickPaint.setColor(trackColor);

        progressTickPaint = new Paint();
        progressTickPaint.setColor(primaryColor);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(trackColor);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeCap(Paint.Cap.ROUND); // 画笔的笔头设置为圆头
        thumbPaint.setStrokeWidth(thumbWidth);
        thumbPaint.setColor(0xFFFF0000);

        valuePaint = new Paint();
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setColor(0xFF000000);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        bottomTextPaint = new Paint();
        bottomTextPaint.setTextSize(bottomTextSize);
        bottomTextPaint.setColor(Color.parseColor(textColorHex));
        bottomTextPaint.setTextAlign(Paint.Align.CENTER);

        topTextPaint = new Paint();
        topTextPaint.setTextSize(topTextSize);
        topTextPaint.setColor(Color.parseColor(textColorHex));
        topTextPaint.setTextAlign(Paint.Align.CENTER);

        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        sweepGradient = new SweepGradient(centerX, centerY, gradientColors, null);

        matrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 抗锯齿，抗抖动
        canvas.setDrawFilter(drawFilter);

        // 画刻度 右边为0，逆时针为负
        int negatedStartAngle = (int) startAngle * -1;
        int endAngle = 360 - (int) startAngle;
        // The canvas starts with the tick pointing straight up, and each pass turns it 3°
        // clockwise. The 120 passes make a full circle, so the canvas ends where it began without
        // save and restore. Ticks strictly between i = 120 * startAngle / 360 and endAngle * 120 /
        // 360 are skipped. With startAngle 135 those bounds are 45 and 75, so i 46 to 74 are left
        // out and the gap sits around the bottom.
        for (int i = 0; i < 120; i++) {
            if (i > (120 * startAngle / 360) && i < endAngle * 120 / 360) {
                canvas.rotate(3, centerX, centerY);
            } else {
                tickPaint.setStrokeWidth(dpToPx(1));
                tickPaint.setColor(trackColor);
                // Each tick runs outward for tickLength from radius diameter / 2 + thumbWidth / 2
                // + padding, so its outer end reaches the top edge of the view.
                canvas.drawLine(centerX, centerY - diameter / 2 - thumbWidth / 2 - padding, centerX, centerY - diameter / 2 - thumbWidth / 2 - padding - tickLength, tickPaint);
                canvas.rotate(3, centerX, centerY);
            }
        }
        // 画当前进度范围内的刻度
        int progressTicks = (int) currentAngle / 3;
        // Each highlighted tick covers 3°, so an angle under 3° highlights nothing. Rotating to
        // -startAngle - 3 first makes the first +3 land on the arc start. The loop draws progressTicks + 1
        // ticks, e.g. 90° gives progressTicks 30 and ticks from -135° to -45°.
        if (progressTicks > 0) {
            canvas.save();
            canvas.rotate(negatedStartAngle - 3, centerX, centerY);
            for (int i = 0; i <= progressTicks; i++) {
                canvas.rotate(3, centerX, centerY);
                progressTickPaint.setStrokeWidth(dpToPx(1));
                progressTickPaint.setColor(primaryColor);
                // With the default 135° start, these angles fall on track tick positions, so
                // highlighted ticks recolor existing marks rather than add new ones.
                canvas.drawLine(centerX, centerY - diameter / 2 - thumbWidth / 2 - padding, centerX, centerY - diameter / 2 - thumbWidth / 2 - padding - tickLength, progressTickPaint);
            }
            canvas.restore();
        }

        if (showValue) {
            // %.0f rounds the animated value to a whole number, e.g. 12.6 shows 13. The baseline
            // is a third of the text size below the center.
            canvas.drawText(String.format("%.0f", currentValue), centerX, centerY + valueTextSize / 3f, valuePaint);
        }

        // 底部文字显示
        if (showBottomText && !TextUtils.isEmpty(bottomText)) {
            // The bottom and top texts sit two thirds of valueTextSize below and above the center,
            // so their spacing follows the value size rather than their own sizes.
            canvas.drawText(bottomText, centerX, centerY + 2f * valueTextSize / 3f, bottomTextPaint);
        }

        // 顶部文字显示
        if (showTopText && !TextUtils.isEmpty(topText)) {
            canvas.drawText(topText, centerX, centerY - 2f * valueTextSize / 3f, topTextPaint);
        }

        // Invalidating from onDraw requests another draw right away. This is how the changing
        // currentAngle reaches the screen, because the animator listener does not invalidate.
        invalidate();
    }

    /**
     * 设置最大值
     */
    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        // degreesPerUnit spreads the sweep over the range, e.g. 270° / 60 = 4.5° per unit.
        // maxValue must be above 0 for this to be finite, and the current angle is not rescaled
        // here.
        this.degreesPerUnit = sweepAngle / maxValue; // 每单位度数
    }

    public void setCurrentValue(float value) {
        // Values are clamped to 0..maxValue, e.g. 75 with max 60 becomes 60, which is 270°.
        if (value > maxValue) {
            value = maxValue;
        }
        if (value < 0) {
            value = 0;
        }
        isIncreasing = value * degreesPerUnit > currentAngle;
        float targetAngle = value * degreesPerUnit;
        LogUtil.log("currentValues :" + value + " / currentAngle :" + currentAngle / degreesPerUnit + " / k :" + degreesPerUnit + " / isup :" + isIncreasing);
        currentValue = value;
        // The animation starts from the angle reached so far, so a call during a running animation
        // continues from that in-between angle, e.g. 20 animates to 90° from wherever currentAngle
        // is.
        lastAngle = currentAngle;
        animateTo(lastAngle, targetAngle, animDuration);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setThumbWidth(int thumbWidth) {
        // thumbWidth is read again by onMeasure and by the tick radius in onDraw, but arcRect and
        // the center keep their values from initPaints.
        this.thumbWidth = thumbWidth;
    }

    public void setValueTextSize(int textSize) {
        this.valueTextSize = textSize;
        // onDraw also uses valueTextSize to place the value, bottom and top texts, so this moves
        // all three.
        valuePaint.setTextSize(textSize);
    }

    public void setBottomTextSize(int textSize) {
        this.bottomTextSize = textSize;
        bottomTextPaint.setTextSize(textSize);
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public void setDiameter(int diameter) {
        // Takes dp and converts it to pixels, whereas the other size setters store their argument
        // as is. onMeasure and onDraw read the new diameter, but the center and arcRect stay as
        // computed in initPaints.
        this.diameter = dpToPx(diameter);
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

    /**
     * 从起始角度动画过渡到目标角度。
     */
    private void animateTo(float begin, float to, int duration) {
        // A running animation is stopped, so only the newest one moves the angle.
        if (this.animator != null) {
            this.animator.cancel();
        }
        this.animator = ValueAnimator.ofFloat(begin, to);
        this.animator.setDuration(duration);
        this.animator.setTarget(currentAngle);
        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the angle and derives the value from it, so the displayed
                // number moves with the ticks, e.g. 45° at 4.5° per unit shows 10.
                currentAngle = (Float) animation.getAnimatedValue();
                currentValue = currentAngle / degreesPerUnit;
            }
        });
        this.animator.start();
    }

    public boolean isAnimating() {
        // Returns false before the first setCurrentValue has created an animator.
        return null != animator ? animator.isRunning() : false;
    }

    private int dpToPx(float dp) {
        // Rounds half away from zero, e.g. 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px. Field
        // initializers call this; they run after the View constructor has stored the context, so
        // getContext already returns it.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + ((dp >= 0) ? 0.5f : -0.5f));
    }

    private int getScreenWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
}
