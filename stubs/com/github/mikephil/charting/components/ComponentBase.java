/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart), which no registry
 * here serves. It has only the members the project calls, with the library's meaning.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Base of the chart components (axes, description).
 */
public abstract class ComponentBase {

    protected boolean mEnabled = true;

    protected int mTextColor = Color.BLACK;

    /**
     * Enables or disables drawing of the component.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Sets the color of the component's text (e.g. axis labels).
     */
    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
