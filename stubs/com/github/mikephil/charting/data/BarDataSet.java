/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart), which no registry
 * here serves. It has only the members the project calls, with the library's meaning.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled set of bars drawn in one color.
 */
public class BarDataSet implements IBarDataSet {

    private final List<BarEntry> mEntries;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private boolean mDrawIcons = true;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mEntries = yVals != null ? yVals : new ArrayList<BarEntry>();
        mLabel = label;
    }

    /**
     * Entry icons are not drawn by the stand-in; only the setting is kept.
     */
    public void setDrawIcons(boolean enabled) {
        mDrawIcons = enabled;
    }

    public boolean isDrawIconsEnabled() {
        return mDrawIcons;
    }

    /**
     * Sets the color of the bars with the given alpha (0 to 255; as in Color.argb only the
     * lowest 8 bits count).
     */
    public void setColor(int color, int alpha) {
        mColor = Color.argb(alpha & 0xFF, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public String getLabel() {
        return mLabel;
    }
}
