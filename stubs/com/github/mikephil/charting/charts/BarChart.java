/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart), which no registry
 * here serves. It has only the members the project calls, with the library's meaning.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Locale;

/**
 * A view that draws the bars of its BarData as plain rectangles, with the axis lines, grid
 * lines, labels and values its settings ask for. It reacts to no touch gestures; the touch,
 * drag, scale and pinch settings are only kept.
 */
public class BarChart extends View {

    private static final int GRID_BACKGROUND_COLOR = Color.rgb(240, 240, 240);
    private static final int GRID_COLOR = Color.rgb(200, 200, 200);
    private static final int Y_GRID_DIVISIONS = 5;
    private static final float LABEL_TEXT_SIZE_DP = 10f;
    private static final float OFFSET_DP = 10f;

    private final Description mDescription = new Description();
    private final YAxis mAxisLeft = new YAxis();
    private final XAxis mXAxis = new XAxis();
    private BarData mData;

    private boolean mDrawGridBackground = true;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoomEnabled = false;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /**
     * Sets the data to draw; call invalidate() to redraw.
     */
    public void setData(BarData data) {
        mData = data;
    }

    public BarData getData() {
        return mData;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float offset = dp(OFFSET_DP);
        float left = getPaddingLeft() + offset;
        float top = getPaddingTop() + offset;
        float right = getWidth() - getPaddingRight() - offset;
        float bottom = getHeight() - getPaddingBottom() - offset;
        if (right <= left || bottom <= top)
            return;

        mPaint.setStyle(Paint.Style.FILL);
        if (mDrawGridBackground) {
            mPaint.setColor(GRID_BACKGROUND_COLOR);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }

        // value range of the x-axis (bar centres plus half a bar on each side)
        float barWidth = mData != null ? mData.getBarWidth() : 0.85f;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float yDataMin = Float.MAX_VALUE, yDataMax = -Float.MAX_VALUE;
        if (mData != null) {
            for (IBarDataSet set : mData.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yDataMin = Math.min(yDataMin, e.getY());
                    yDataMax = Math.max(yDataMax, e.getY());
                }
            }
        }
        boolean hasEntries = xMin <= xMax;
        if (!hasEntries) {
            xMin = 0f;
            xMax = 0f;
            yDataMin = 0f;
            yDataMax = 0f;
        }
        xMin -= barWidth / 2f;
        xMax += barWidth / 2f;

        // value range of the y-axis; bars grow from 0
        float yMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : Math.min(0f, yDataMin);
        float yMax = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaximum() : Math.max(0f, yDataMax);
        if (yMax <= yMin)
            yMax = yMin + 1f;

        float xScale = (right - left) / (xMax - xMin);
        float yScale = (bottom - top) / (yMax - yMin);

        // grid lines
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(0.5f));
        mPaint.setColor(GRID_COLOR);
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
            for (int i = 1; i < Y_GRID_DIVISIONS; i++) {
                float y = bottom - (bottom - top) * i / Y_GRID_DIVISIONS;
                canvas.drawLine(left, y, right, y, mPaint);
            }
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled() && hasEntries) {
            for (float x = (float) Math.ceil(xMin); x <= xMax; x += 1f) {
                float px = left + (x - xMin) * xScale;
                canvas.drawLine(px, top, px, bottom, mPaint);
            }
        }

        // bars and their values
        float baseValue = Math.max(yMin, Math.min(0f, yMax));
        float basePx = bottom - (baseValue - yMin) * yScale;
        mPaint.setTextSize(dp(mData != null ? mData.getValueTextSize() : LABEL_TEXT_SIZE_DP));
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (mData != null) {
            for (IBarDataSet set : mData.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    float value = Math.max(yMin, Math.min(yMax, e.getY()));
                    float valuePx = bottom - (value - yMin) * yScale;
                    mRect.set(left + (e.getX() - barWidth / 2f - xMin) * xScale, Math.min(valuePx, basePx),
                            left + (e.getX() + barWidth / 2f - xMin) * xScale, Math.max(valuePx, basePx));
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getColor());
                    canvas.drawRect(mRect, mPaint);

                    mPaint.setColor(Color.BLACK);
                    canvas.drawText(String.format(Locale.US, "%.1f", e.getY()), mRect.centerX(),
                            Math.max(mRect.top - dp(2f), top + mPaint.getTextSize()), mPaint);
                }
            }
        }

        // axis lines
        mPaint.setStyle(Paint.Style.STROKE);
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(mXAxis.getAxisLineColor());
            mPaint.setStrokeWidth(dp(mXAxis.getAxisLineWidth()));
            XAxis.XAxisPosition pos = mXAxis.getPosition();
            if (pos != XAxis.XAxisPosition.TOP && pos != XAxis.XAxisPosition.TOP_INSIDE)
                canvas.drawLine(left, bottom, right, bottom, mPaint);
            if (pos != XAxis.XAxisPosition.BOTTOM && pos != XAxis.XAxisPosition.BOTTOM_INSIDE)
                canvas.drawLine(left, top, right, top, mPaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mPaint.setColor(mAxisLeft.getAxisLineColor());
            mPaint.setStrokeWidth(dp(mAxisLeft.getAxisLineWidth()));
            canvas.drawLine(left, top, left, bottom, mPaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawZeroLineEnabled() && yMin <= 0f && yMax >= 0f) {
            mPaint.setColor(Color.GRAY);
            mPaint.setStrokeWidth(dp(1f));
            float zeroPx = bottom - (0f - yMin) * yScale;
            canvas.drawLine(left, zeroPx, right, zeroPx, mPaint);
        }

        // labels
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(dp(LABEL_TEXT_SIZE_DP));
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            mPaint.setColor(mAxisLeft.getTextColor());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i <= Y_GRID_DIVISIONS; i++) {
                float value = yMin + (yMax - yMin) * i / Y_GRID_DIVISIONS;
                float y = bottom - (bottom - top) * i / Y_GRID_DIVISIONS;
                canvas.drawText(String.format(Locale.US, "%.0f", value), left - dp(2f), y, mPaint);
            }
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() && hasEntries) {
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (float x = (float) Math.ceil(xMin); x <= xMax; x += 1f) {
                float px = left + (x - xMin) * xScale;
                canvas.drawText(String.format(Locale.US, "%.0f", x), px, bottom + mPaint.getTextSize(), mPaint);
            }
        }
    }
}
