/*
 * Holds a second block of integer resource ids as public static fields of an abstract class, read
 * by name without an instance; being non-final, each takes its value at class initialization.
 */
package com.alletia.meemo.appwidget;

/**
 * Resource id constants, each field named after the hex form of its value.
 */

public abstract class WidgetIdsTertiary {
    /**
     * Values follow the field names read as hex, so 0x7f100074 is 2131755124, and the list runs in
     * ascending order.
     */
    static public int id_7f100074 = 2131755124;
    static public int id_7f1000e0 = 2131755232;
    static public int id_7f1000e1 = 2131755233;
    static public int id_7f1000ec = 2131755244;
    static public int id_7f1000ee = 2131755246;
    static public int id_7f1000ef = 2131755247;
    static public int id_7f100122 = 2131755298;
    static public int id_7f100123 = 2131755299;
    static public int id_7f100124 = 2131755300;
    static public int id_7f100125 = 2131755301;
    static public int id_7f100126 = 2131755302;
    static public int id_7f100127 = 2131755303;
    static public int id_7f100128 = 2131755304;
    static public int id_7f10012b = 2131755307;
    static public int id_7f10012c = 2131755308;
    static public int id_7f10012d = 2131755309;
    static public int id_7f100139 = 2131755321;
    static public int id_7f10023f = 2131755583;
    static public int id_7f100240 = 2131755584;
    static public int id_7f100241 = 2131755585;
    static public int id_7f100243 = 2131755587;
    static public int id_7f100249 = 2131755593;
    static public int id_7f10024d = 2131755597;
    static public int id_7f10024e = 2131755598;
    static public int id_7f10024f = 2131755599;
    /**
     * The last and largest id here, 0x7f100256, is 2131755606, and unlike the other block no
     * layout aliases follow it.
     */
    static public int id_7f100256 = 2131755606;

}
