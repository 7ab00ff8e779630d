/*
 * Groups fixed int constants with values copied from R.id at class initialisation. The fields are
 * public static and not final, so an assignment anywhere changes the value for every reader.
 */
package com.alletia.flutter.resources;

import com.alletia.meemo.appwidget.R;

public abstract class ViewIds {
    /**
     * viewA to viewM hold literal values in ascending order and do not follow changes to R.
     */
    public static int viewA = 2131296343;
    public static int viewB = 2131296429;
    public static int viewC = 2131296458;
    public static int viewD = 2131296582;
    public static int viewE = 2131296723;
    public static int viewF = 2131296767;
    public static int viewG = 2131296807;
    public static int viewH = 2131296862;
    public static int viewI = 2131296917;
    public static int viewJ = 2131297045;
    public static int viewK = 2131297062;
    public static int viewL = 2131297114;
    public static int viewM = 2131297130;

    // LoadingActivity's views.
    public static int progressText = R.id.progressText;
    public static int tips = R.id.tips;
    public static int loading = R.id.loading;
    public static int errImage = R.id.errImage;
    public static int cancel = R.id.cancel;
    public static int retry = R.id.retry;
    public static int errTips = R.id.errTips;
    public static int close = R.id.close;
}
