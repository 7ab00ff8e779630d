/*
 * Holds colour constants as public static, non-final int fields. colorA to colorZ and colorUpperA
 * are literals; the last two are copied from R.color at class initialisation.
 */
package com.alletia.meemo.appwidget;

public abstract class ColorIds {
    /**
     * Literal values rise with the letter order and stay fixed whatever R.color holds.
     */
    public static int colorA = 2131099683;
    public static int colorB = 2131099685;
    public static int colorC = 2131099686;
    public static int colorD = 2131099687;
    public static int colorE = 2131099694;
    public static int colorF = 2131099695;
    public static int colorG = 2131099696;
    public static int colorH = 2131099697;
    public static int colorI = 2131099763;
    public static int colorJ = 2131099764;
    public static int colorK = 2131099787;
    public static int colorL = 2131099788;
    public static int colorM = 2131099817;
    public static int colorN = 2131099819;
    public static int colorO = 2131099821;
    public static int colorP = 2131099823;
    public static int colorQ = 2131099824;
    public static int colorR = 2131099866;
    public static int colorS = 2131099893;
    public static int colorT = 2131099938;
    public static int colorU = 2131099939;
    public static int colorV = 2131099940;
    public static int colorW = 2131099941;
    public static int colorX = 2131099948;
    public static int colorY = 2131099949;
    public static int colorZ = 2131099950;
    /**
     * colorUpperA continues the rising sequence after colorZ.
     */
    public static int colorUpperA = 2131099951;

    /**
     * Colours under the names the widget code reads.
     */
    public static int textAccent = R.color.widget_text_accent;
    /**
     * R resolves without an import because this class shares its package.
     */
    public static int textNormal = R.color.widget_text_normal;
}
