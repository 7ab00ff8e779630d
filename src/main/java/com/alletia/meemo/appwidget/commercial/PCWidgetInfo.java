/*
 * One commercial tab's red dot, mode and detail; only the red dot can be set from outside, and
 * mode and detail are read-only.
 */
package com.alletia.meemo.appwidget.commercial;

/**
 * One tab of the commercial widget.
 */
public class PCWidgetInfo {
    private boolean hasRedDot;
    /**
     * 1 = dark mode.
     */
    private int mode;
    private PCWidgetDetail detail;

    public boolean getHasRedDot() {
        return hasRedDot;
    }

    public void setHasRedDot(boolean hasRedDot) {
        this.hasRedDot = hasRedDot;
    }

    public int getMode() {
        return mode;
    }

    public PCWidgetDetail getDetail() {
        return detail;
    }
}
