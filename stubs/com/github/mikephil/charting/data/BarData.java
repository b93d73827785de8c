/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart), which no registry
 * here serves. It has only the members the project calls, with the library's meaning.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * All bar sets of a bar chart, with the bar width (in x units) and the size of the value text
 * (in dp) shared by them.
 */
public class BarData {

    private final List<IBarDataSet> mDataSets;
    private float mBarWidth = 0.85f;
    private float mValueTextSize = 10f;

    public BarData(List<IBarDataSet> dataSets) {
        mDataSets = dataSets != null ? dataSets : new ArrayList<IBarDataSet>();
    }

    public List<IBarDataSet> getDataSets() {
        return mDataSets;
    }

    /**
     * @param size text size of the values drawn above the bars, in dp
     */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    /**
     * @param width width of each bar in x-axis units (1 = no gap between neighbouring bars)
     */
    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }
}
