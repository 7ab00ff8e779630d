package com.onesdk.special.gem;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window style of the full-screen engine pages; applied before super.onCreate.
 */
public final class ActivityStyle {
    private ActivityStyle() {
    }

    public static void apply(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
