package com.alletia.flutter.resources;

/**
 * Static, non-final fields, open to reassignment at runtime.
 */
public abstract class LayoutIds {
    public static int layoutA = 2131492892;
    public static int layoutB = 2131492991;
}
