/*
 * Draws a background circle, a progress arc starting at the top and running clockwise, and a
 * centred percentage. setProgress stores the value and requests a redraw. onDraw works out all of
 * the geometry from the view's current size on every draw.
 */
package com.quatalio.gamehelp.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quatalio.gamehelp.R;

/**
 * 圆环进度（0-100），中间显示百分比。悬浮窗用它显示已用内存。
 */
public class TasksCompletedView extends View {

    // 底环
    private Paint mCirclePaint;
    // 进度环
    private Paint mRingPaint;
    // 百分比文字
    private Paint mTextPaint;
    private float mStrokeWidth;
    private float mTextSize;
    /**
     * Denominator for the sweep; progress is read as a share of this value.
     */
    private int mTotalProgress = 100;
    private int mProgress;

    public TasksCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mStrokeWidth = 8 * density;
        mTextSize = 20 * density;

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(getResources().getColor(R.color.float_ring_bg_color));
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mStrokeWidth);

        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setColor(getResources().getColor(R.color.title_bg_color));
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.title_bg_color));
        mTextPaint.setTextSize(mTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Subtracting the stroke width keeps the outer half of the stroke inside the view; for
        // example, a 100-px view with an 8-px stroke gives a radius of 46.
        float radius = (Math.min(getWidth(), getHeight()) - mStrokeWidth) / 2;
        canvas.drawCircle(cx, cy, radius, mCirclePaint);
        // 清理动画会降到-1，按0显示
        int progress = Math.max(mProgress, 0);
        if (progress > 0) {
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            // The sweep is progress / 100 * 360, so 25 gives 90 degrees. The float cast stops
            // integer division from rounding the share to zero.
            canvas.drawArc(oval, -90, (float) progress / mTotalProgress * 360, false, mRingPaint);
        }
        String txt = progress + "%";
        float textWidth = mTextPaint.measureText(txt, 0, txt.length());
        // Adding a third of the text size to the baseline roughly centres the digits vertically.
        canvas.drawText(txt, cx - textWidth / 2, cy + mTextSize / 3, mTextPaint);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        // postInvalidate allows this to be called from a thread other than the UI thread.
        postInvalidate();
    }
}
