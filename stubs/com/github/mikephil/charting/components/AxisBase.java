/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart), which no registry
 * here serves. It has only the members the project calls, with the library's meaning.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Settings shared by the x- and y-axis. Widths are in dp.
 */
public abstract class AxisBase extends ComponentBase {

    protected boolean mDrawLabels = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawGridLines = true;
    protected int mAxisLineColor = Color.GRAY;
    protected float mAxisLineWidth = 1f;

    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    protected float mAxisMinimum = 0f;
    protected float mAxisMaximum = 0f;

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    /**
     * @param width line width in dp
     */
    public void setAxisLineWidth(float width) {
        mAxisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    /**
     * Fixes the lower end of the axis instead of taking it from the data.
     */
    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    /**
     * Fixes the upper end of the axis instead of taking it from the data.
     */
    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return mCustomAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return mCustomAxisMax;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
