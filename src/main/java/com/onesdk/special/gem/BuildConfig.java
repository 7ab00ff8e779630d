package com.onesdk.special.gem;

/**
 * Build switches of the engine module.
 */
public final class BuildConfig {
    /** Flutter engine assets are downloaded at run time instead of being packed in the app. */
    public static final Boolean USE_REMOTE_RES = Boolean.TRUE;

    private BuildConfig() {
    }
}
