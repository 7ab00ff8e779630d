package com.alletia.meemo.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Finds the host app's (game's) launcher activity.
 */
public final class GameLauncher {
    public static final GameActivityResolver instance = new GameActivityResolver();

    private GameLauncher() {
    }

    public static final class GameActivityResolver {
        /** Class name of the package's MAIN/LAUNCHER activity, or null when it has none. */
        public String resolveGameActivity(Context context) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch == null || launch.getComponent() == null) {
                return null;
            }
            return launch.getComponent().getClassName();
        }
    }
}
