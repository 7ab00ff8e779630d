/*
 * Holds integer resource ids as public static fields that widget code reads by name. It needs no
 * instance, since the class is abstract and every member is static. The fields are not final, so
 * each takes its value when the class is initialized and keeps it unless some code assigns to it.
 */
package com.alletia.meemo.appwidget;

/**
 * Resource id constants, each field named after the hex form of its value.
 */

public abstract class WidgetIdsSecondary {
    /**
     * The first two ids sit ahead of the rest, and from the next field on they run in ascending
     * order; the order carries no meaning because each field stands alone.
     */
    static public int id_7f0c00ad = 2131493037;
    static public int id_7f0c00ae = 2131493038;
    /**
     * Name and value agree as hex and decimal: 0x7f0c001e is 2131492894.
     */
    static public int id_7f0c001e = 2131492894;
    static public int id_7f0c001f = 2131492895;
    static public int id_7f0c0026 = 2131492902;
    static public int id_7f0c0027 = 2131492903;
    static public int id_7f0c0028 = 2131492904;
    static public int id_7f0c0029 = 2131492905;
    static public int id_7f0c007c = 2131492988;
    static public int id_7f0c007d = 2131492989;
    static public int id_7f0c007e = 2131492990;
    static public int id_7f0c0087 = 2131492999;
    static public int id_7f0c0088 = 2131493000;
    static public int id_7f0c0095 = 2131493013;
    static public int id_7f0c0096 = 2131493014;
    static public int id_7f0c0097 = 2131493015;
    static public int id_7f0c0098 = 2131493016;
    static public int id_7f0c0099 = 2131493017;
    static public int id_7f0c009a = 2131493018;
    static public int id_7f0c009b = 2131493019;
    static public int id_7f0c009c = 2131493020;
    static public int id_7f0c009f = 2131493023;
    static public int id_7f0c00a1 = 2131493025;
    static public int id_7f0c00a6 = 2131493030;
    static public int id_7f0c00a8 = 2131493032;
    static public int id_7f0c00a9 = 2131493033;
    static public int id_7f0c00aa = 2131493034;
    static public int id_7f0c00ab = 2131493035;

    /**
     * Layouts under the names the widget code reads.
     */
    static public int refreshButtonLayout = R.layout.widget_refresh_button;
    static public int messageCardLayout = R.layout.widget_message_card;
    static public int calendarCardLayout = R.layout.widget_calendar_card;
    /**
     * These three keep the resource names as they are, instead of the descriptive camel-case names
     * used above.
     */
    static public int commercial_no_auth = R.layout.commercial_no_auth;
    static public int commercial_net_error = R.layout.commercial_net_error;
    static public int commercial_content = R.layout.commercial_content;
}
