/*
 * Draws a grey 270-degree track, then a teal arc over it whose sweep is proportional to progress /
 * max, with a centred whole-number percentage. setMax and setProgress keep progress within 0..max
 * and redraw, and onMeasure makes the view square.
 */
package com.quatalor.core.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * An open ring, gap at the bottom, filled clockwise in proportion to progress / max, with the
 * percentage in its middle.
 */
public class ArcProgress extends View {

    /**
     * The 90 degrees not covered form the gap.
     */
    private static final float ARC_ANGLE = 270f;
    private static final int FINISHED_COLOR = Color.rgb(0, 150, 136);
    private static final int UNFINISHED_COLOR = Color.rgb(224, 224, 224);

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final float mStrokeWidth;
    /**
     * setMax accepts only positive values, so onDraw never divides by zero.
     */
    private int mMax = 100;
    private int mProgress;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setStrokeWidth(mStrokeWidth);
        mTextPaint.setColor(FINISHED_COLOR);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, getResources().getDisplayMetrics()));
    }

    public void setMax(int max) {
        if (max > 0) {
            mMax = max;
            // Lowering max pulls progress down with it, e.g. progress 80 followed by setMax(50)
            // leaves 50.
            mProgress = Math.min(mProgress, max);
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // For example, -5 becomes 0 and 150 with max 100 becomes 100.
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The side is the smaller measured dimension, e.g. 300×200 becomes 200×200.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the arc's path, so the bounds are inset by half its width to
        // keep it from being clipped at the view's edges.
        float inset = mStrokeWidth / 2;
        mArcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // 90 + 45 = 135. Angles run clockwise from 3 o'clock, so the arc goes from lower left over
        // the top to 405 = 45 (lower right), centring the gap at the bottom.
        float startAngle = 90 + (360 - ARC_ANGLE) / 2;
        mArcPaint.setColor(UNFINISHED_COLOR);
        canvas.drawArc(mArcBounds, startAngle, ARC_ANGLE, false, mArcPaint);
        mArcPaint.setColor(FINISHED_COLOR);
        // Float arithmetic gives a partial sweep, e.g. 270 × 50 / 100 = 135 degrees.
        canvas.drawArc(mArcBounds, startAngle, ARC_ANGLE * mProgress / mMax, false, mArcPaint);
        // Ascent is negative and descent positive, so this centres the text vertically on the
        // view's middle.
        float baseline = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        // Integer division truncates, e.g. 2 of 3 shows "66%".
        canvas.drawText(mProgress * 100 / mMax + "%", getWidth() / 2f, baseline, mTextPaint);
    }
}
