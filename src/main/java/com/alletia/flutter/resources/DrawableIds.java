/*
 * Three fixed int constants, kept in writable public static fields.
 */
package com.alletia.flutter.resources;

public abstract class DrawableIds {
    public static int drawableA = 2131230885;
    public static int drawableB = 2131231152;
    public static int drawableC = 2131231272;
}
