/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart), which no registry
 * here serves. It has only the members the project calls, with the library's meaning.
 */
package com.github.mikephil.charting.components;

/**
 * The value axis of a chart.
 */
public class YAxis extends AxisBase {

    protected boolean mDrawZeroLine = false;

    /**
     * Draws a line at the value 0.
     */
    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return mDrawZeroLine;
    }
}
