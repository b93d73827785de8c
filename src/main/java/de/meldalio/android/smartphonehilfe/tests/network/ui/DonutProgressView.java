package de.meldalio.android.smartphonehilfe.tests.network.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;

/**
 * A ring that fills clockwise from the top with the progress (0–100), a text in its centre and a
 * smaller text below that. Without a text set, the centre shows the progress as "37 %". The ring
 * and the texts scale with the view, so the ring keeps its look while its size is animated.
 */
public class DonutProgressView extends View {

    private static final int MAX_PROGRESS = 100;

    private int progress = 0;
    private String text = null;
    private String innerBottomText = "";

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerBottomTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    public DonutProgressView(Context context) {
        super(context);
        init();
    }

    public DonutProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DonutProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setColor(getResources().getColor(R.color.text_magenta));
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setColor(getResources().getColor(R.color.bg_light_gray));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getResources().getColor(R.color.text_dark));
        innerBottomTextPaint.setTextAlign(Paint.Align.CENTER);
        innerBottomTextPaint.setColor(getResources().getColor(R.color.text_dark));
    }

    /**
     * Values outside 0–100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    /**
     * The progress as a whole number in text form, e.g. "37". Text that is not a number leaves the
     * progress unchanged.
     */
    public void setDonut_progress(String progress) {
        try {
            setProgress(Integer.parseInt(progress.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            // keep the current progress
        }
    }

    /**
     * Replaces the progress shown in the centre; null shows the progress again.
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setInnerBottomText(String innerBottomText) {
        this.innerBottomText = innerBottomText == null ? "" : innerBottomText;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: a free side takes the size of the given one.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = height;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(contentWidth, contentHeight);
        if (diameter <= 0) {
            return;
        }
        float strokeWidth = diameter / 12f;
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;
        float radius = (diameter - strokeWidth) / 2f;

        finishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        ringBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        float sweep = 360f * progress / MAX_PROGRESS;
        canvas.drawArc(ringBounds, -90f + sweep, 360f - sweep, false, unfinishedPaint);
        canvas.drawArc(ringBounds, -90f, sweep, false, finishedPaint);

        String centerText = text != null ? text : progress + " %";
        textPaint.setTextSize(diameter / 5f);
        // The centre text sits on the ring's middle line; the bottom text below it.
        float textBaseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(centerText, centerX, textBaseline, textPaint);

        if (!innerBottomText.isEmpty()) {
            innerBottomTextPaint.setTextSize(diameter / 11f);
            canvas.drawText(innerBottomText, centerX, textBaseline + textPaint.descent() + diameter / 8f, innerBottomTextPaint);
        }
    }
}
