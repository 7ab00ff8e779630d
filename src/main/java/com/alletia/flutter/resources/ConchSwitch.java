package com.alletia.flutter.resources;

/**
 * Conch (hot-patch) release switch: when on, ConchDownloader fetches and installs patches.
 */
public abstract class ConchSwitch {
    public static boolean isConchRelease = true;
}
