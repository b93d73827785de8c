/*
 * Draws an indeterminate circular spinner: a full ring in the background colour with a coloured
 * arc on top whose start angle advances each frame while its length grows and shrinks. onDraw
 * updates the animation state and then calls invalidate, so each drawn frame requests the next
 * one. onSizeChanged creates the rectangles that onDraw uses, so it has to run before the first
 * draw.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import de.meldalio.android.smartphonehilfe.R;

import java.util.Arrays;

public class ProgressView extends ProgressBar {

  Paint progressPaint;
  Paint backgroundPaint;
  int start = 0;
  /**
   * The arc's sweep is 320 - value. value falls by 5 per frame to 35 (sweep 285), jumps to 45,
   * then climbs back to 320 (sweep 0), so the arc cycles between 0 and 285 degrees.
   */
  final static int maxvalue = 320;
  int value = maxvalue;
  RectF rectF, rectB;
  int[] currentColor = new int[]{0, 0, 0};
  boolean reverse = false;

  public ProgressView(Context context) {
      super(context);
      init(context);
  }

  public ProgressView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
  }

  public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      init(context);
  }

  final int[][] colors = {
      {224, 187, 63},    // very very light ocre / Goldgelb
      {224, 46, 25},     // intensive red / Karminrot
      {39, 105, 227},    // intensive blue / Kornblumenblau
      {51, 130, 49}      // intensive green / Mittelgrün
  };

  private void init(Context context) {
      progressPaint = new Paint();
      progressPaint.setStrokeWidth(11);
      progressPaint.setStrokeCap(Paint.Cap.SQUARE);
      progressPaint.setAntiAlias(true);
      progressPaint.setStyle(Paint.Style.STROKE);
      // A null context falls back to plain framework colours; otherwise the colours come from app
      // resources.
      progressPaint.setColor(context == null ? Color.BLUE : context.getResources().getColor(R.color.text_magenta));
      // copyOf gives currentColor its own array, so changing it leaves the colors table untouched.
      currentColor = Arrays.copyOf(colors[0], colors[0].length);

      backgroundPaint = new Paint();
      backgroundPaint.setStrokeWidth(11);
      backgroundPaint.setStrokeCap(Paint.Cap.SQUARE);
      backgroundPaint.setAntiAlias(true);
      backgroundPaint.setStyle(Paint.Style.STROKE);
      backgroundPaint.setColor(context == null ? Color.LTGRAY : context.getResources().getColor(R.color.bg_light_gray));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      // The oval is inset 5 pixels on each side so the 11-pixel stroke, centred on its edge, stays
      // nearly inside the view.
      rectF = new RectF(5, 5, w - 5, h - 5);
      rectB = new RectF(5, 5, w - 5, h - 5);
  }

  @Override
  protected void onDraw(Canvas canvas) {

      // Advancing the start by 5 degrees every frame turns the arc steadily, independent of its
      // length.
      start += 5;

      if (!reverse) {
          value -= 5;
      } else {
          value += 5;
      }

      // value reaches 320 only while growing back, where the sweep is zero, so the direction flips
      // to shrinking again.
      if (value >= 320) {
          reverse = !reverse;
      }

      canvas.drawArc(rectB, 0, 360, false, backgroundPaint);

      // At value 320 the empty arc is drawn in the ring's own colour, so no progress colour shows.
      canvas.drawArc(rectF, start, 320 - value, false, value >= 320 ? backgroundPaint : progressPaint);

      // Example: value 35 becomes 45 and the direction turns to growing, so the sweep never
      // exceeds 285 degrees.
      if (value < 40) {
          value += 10;
          reverse = !reverse;
      }

      // Requesting another draw from inside onDraw keeps the animation running for as long as the
      // view is drawn.
      invalidate();
      refreshDrawableState();
  }
}
