/*
 * Two fixed int constants plus activityLoading, which is copied from R.layout when the class
 * initialises.
 */
package com.alletia.flutter.resources;

import com.alletia.meemo.appwidget.R;

public abstract class LayoutIds {
    public static int layoutA = 2131492892;
    public static int layoutB = 2131492991;
    public static int activityLoading = R.layout.activity_loading;
}
