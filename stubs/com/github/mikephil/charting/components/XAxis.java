/*
 * Stand-in for the MPAndroidChart library (com.github.PhilJay:MPAndroidChart), which no registry
 * here serves. It has only the members the project calls, with the library's meaning.
 */
package com.github.mikephil.charting.components;

/**
 * The x-axis of a chart.
 */
public class XAxis extends AxisBase {

    /**
     * Where the x-axis is drawn.
     */
    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
