/*
 * Holds the animation resource ids, and since the fields aren't final, callers can swap either one
 * at run time.
 */
package com.onesdk.special.gem;

import com.alletia.meemo.appwidget.R;

/**
 * Transition animations of LoadingActivity.
 */
public final class Anims {
    public static int enter = R.anim.loading_enter;
    public static int exit = R.anim.loading_exit;

    private Anims() {
    }
}
