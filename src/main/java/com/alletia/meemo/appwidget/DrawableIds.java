/*
 * Holds drawable constants as public static, non-final int fields in an abstract class with no
 * other members. The 87 literal fields come first, named in four runs, and the last 11 are copied
 * from R.drawable when the class initialises. Another class with the same simple name lives in
 * com.alletia.flutter.resources, so imports must name the right package.
 */
package com.alletia.meemo.appwidget;

public abstract class DrawableIds {
    /**
     * First run: drawableA to drawableZ, with literal values rising along the letters.
     */
    public static int drawableA = 2131230820;
    public static int drawableB = 2131230821;
    public static int drawableC = 2131230824;
    public static int drawableD = 2131230825;
    public static int drawableE = 2131230826;
    public static int drawableF = 2131230833;
    public static int drawableG = 2131230834;
    public static int drawableH = 2131230844;
    public static int drawableI = 2131230845;
    public static int drawableJ = 2131230849;
    public static int drawableK = 2131230850;
    public static int drawableL = 2131230851;
    public static int drawableM = 2131230853;
    public static int drawableN = 2131230854;
    public static int drawableO = 2131230997;
    public static int drawableP = 2131230999;
    public static int drawableQ = 2131231000;
    public static int drawableR = 2131231001;
    public static int drawableS = 2131231002;
    public static int drawableT = 2131231003;
    public static int drawableU = 2131231008;
    public static int drawableV = 2131231025;
    public static int drawableW = 2131231026;
    public static int drawableX = 2131231027;
    public static int drawableY = 2131231028;
    public static int drawableZ = 2131231030;
    
    /**
     * Second run: drawableUpperA to drawableUpperZ, whose values continue upward from drawableZ.
     */
    public static int drawableUpperA = 2131231031;
    public static int drawableUpperB = 2131231035;
    public static int drawableUpperC = 2131231041;
    public static int drawableUpperD = 2131231042;
    public static int drawableUpperE = 2131231044;
    public static int drawableUpperF = 2131231047;
    public static int drawableUpperG = 2131231048;
    public static int drawableUpperH = 2131231049;
    public static int drawableUpperI = 2131231050;
    public static int drawableUpperJ = 2131231056;
    public static int drawableUpperK = 2131231057;
    public static int drawableUpperL = 2131231071;
    public static int drawableUpperM = 2131231076;
    public static int drawableUpperN = 2131231080;
    public static int drawableUpperO = 2131231081;
    public static int drawableUpperP = 2131231082;
    public static int drawableUpperQ = 2131231083;
    public static int drawableUpperR = 2131231088;
    public static int drawableUpperS = 2131231089;
    public static int drawableUpperT = 2131231091;
    public static int drawableUpperU = 2131231092;
    public static int drawableUpperV = 2131231111;
    public static int drawableUpperW = 2131231112;
    public static int drawableUpperX = 2131231149;
    public static int drawableUpperY = 2131231162;
    /**
     * drawableUpperZ is followed by drawableA0, not by a new letter run.
     */
    public static int drawableUpperZ = 2131231172;
    
    /**
     * Third run adds 0 to the lowercase names, drawableA0 to drawableZ0, and the values keep
     * rising.
     */
    public static int drawableA0 = 2131231173;
    public static int drawableB0 = 2131231175;
    public static int drawableC0 = 2131231176;
    public static int drawableD0 = 2131231177;
    public static int drawableE0 = 2131231178;
    public static int drawableF0 = 2131231179;
    public static int drawableG0 = 2131231180;
    public static int drawableH0 = 2131231181;
    public static int drawableI0 = 2131231182;
    public static int drawableJ0 = 2131231183;
    public static int drawableK0 = 2131231184;
    public static int drawableL0 = 2131231185;
    public static int drawableM0 = 2131231186;
    public static int drawableN0 = 2131231187;
    public static int drawableO0 = 2131231189;
    public static int drawableP0 = 2131231190;
    public static int drawableQ0 = 2131231191;
    public static int drawableR0 = 2131231192;
    public static int drawableS0 = 2131231193;
    public static int drawableT0 = 2131231194;
    public static int drawableU0 = 2131231195;
    public static int drawableV0 = 2131231196;
    public static int drawableW0 = 2131231197;
    public static int drawableX0 = 2131231198;
    public static int drawableY0 = 2131231199;
    public static int drawableZ0 = 2131231200;
    
    /**
     * Last literal run holds nine fields, drawableUpperA0 to drawableUpperI0.
     */
    public static int drawableUpperA0 = 2131231201;
    public static int drawableUpperB0 = 2131231202;
    public static int drawableUpperC0 = 2131231203;
    public static int drawableUpperD0 = 2131231204;
    public static int drawableUpperE0 = 2131231232;
    public static int drawableUpperF0 = 2131231275;
    public static int drawableUpperG0 = 2131231277;
    public static int drawableUpperH0 = 2131231280;
    public static int drawableUpperI0 = 2131231281;

    /**
     * Drawables under the names the widget code reads.
     */
    public static int buttonBgAccent = R.drawable.widget_button_bg_accent;
    /**
     * These come as variants of one slot, e.g. accent and normal, or alert and normal; this class
     * only stores them, and the choice is left to whatever reads the fields.
     */
    public static int buttonBgNormal = R.drawable.widget_button_bg_normal;
    public static int cardBgFallback = R.drawable.widget_card_bg_fallback;
    public static int defaultAvatar = R.drawable.widget_default_avatar;
    public static int refreshLoading = R.drawable.widget_refresh_loading;
    public static int refreshWhite = R.drawable.widget_refresh_white;
    public static int remainDaysBgAlert = R.drawable.widget_remain_days_bg_alert;
    public static int remainDaysBgNormal = R.drawable.widget_remain_days_bg_normal;
    public static int remainDaysIconAlert = R.drawable.widget_remain_days_icon_alert;
    public static int remainDaysIconNormal = R.drawable.widget_remain_days_icon_normal;
    /**
     * None of these fields is final, so none can be a switch case label, and an assignment
     * anywhere changes the value for every later reader.
     */
    public static int userHeaderFallback = R.drawable.widget_user_header_fallback;
}
