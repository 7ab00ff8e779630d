/*
 * Keeps the signed-in user's values in one process-wide instance. init parses an sns_info link and
 * copies its query parameters into volatile fields, which the getters return. isUserInfoChange
 * compares two links without touching that state. init is synchronized but the getters take no
 * lock, so a read made during init can pair new and old fields.
 */
package com.alletia.meemo.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The signed-in user, filled from the sns_info link AuthUtil stores (its query carries openId,
 * ticket, uid, env, accountregion, lang, region, gamePatchVer...). String fields are never null.
 */
public class UserMgr {

    public static final UserMgr instance = new UserMgr();

    public static UserMgr getInstance() {
        return instance;
    }

    private volatile String openid = "";
    private volatile String uid = "";
    private volatile String ticket = "";
    private volatile String lang = "";
    private volatile String region = "";
    private volatile String ipRegion = "";
    private volatile String loc = "";
    private volatile String partition = "";
    private volatile String gamePatchVer = "";
    private volatile String accountType = "";
    private volatile String appVersion = "";
    private volatile int widgetType = 0;
    private volatile int env = -1;
    private volatile boolean dev = false;

    public synchronized void init(String snsInfo) {
        Uri uri = parse(snsInfo);
        // Empty or unparsable input returns here, so every field keeps its earlier value instead
        // of being cleared.
        if (uri == null) {
            return;
        }
        openid = param(uri, "openId");
        ticket = param(uri, "ticket");
        uid = param(uri, "uid");
        // A missing or non-numeric env becomes -1, e.g. env=abc gives -1 while env=0 gives 0.
        env = toInt(param(uri, "env"), -1);
        // accountregion is the account's region; region there is the IP region.
        region = param(uri, "accountregion");
        ipRegion = param(uri, "region");
        lang = param(uri, "lang");
        loc = param(uri, "loc");
        partition = param(uri, "partition");
        gamePatchVer = param(uri, "gamePatchVer");
        accountType = param(uri, "accountType");
        appVersion = param(uri, "appVersion");
        widgetType = toInt(param(uri, "widget"), 0);
        String isDev = param(uri, "isDev");
        // Only exactly "1" or "true" set dev; "TRUE" or "yes" leave it false.
        dev = "1".equals(isDev) || "true".equals(isDev);
    }

    /** True when the two sns_info links name another account or environment. */
    public boolean isUserInfoChange(String prevSnsInfo, String snsInfo) {
        Uri prev = parse(prevSnsInfo);
        Uri cur = parse(snsInfo);
        if (prev == null || cur == null) {
            // When either link is missing the result is true only if exactly one is, so two empty
            // links count as unchanged.
            return prev != cur;
        }
        // Only these three keys decide, so a new ticket or lang alone returns false. A key absent
        // from both links reads as "" on each side and counts as equal.
        for (String key : new String[]{"openId", "uid", "env"}) {
            if (!param(prev, key).equals(param(cur, key))) {
                return true;
            }
        }
        return false;
    }

    private static Uri parse(String snsInfo) {
        if (TextUtils.isEmpty(snsInfo)) {
            return null;
        }
        try {
            // A bare query such as "openId=a&uid=b" gets a leading "?", so it parses as a relative
            // URI whose query getQueryParameter can read.
            return Uri.parse(snsInfo.contains("?") ? snsInfo : "?" + snsInfo);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String param(Uri uri, String key) {
        // getQueryParameter throws on an opaque URI such as "mailto:x?uid=1"; that case and an
        // absent key both give "".
        try {
            String v = uri.getQueryParameter(key);
            return v == null ? "" : v;
        } catch (Throwable t) {
            return "";
        }
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getOpenid() {
        return openid;
    }

    public String getUid() {
        return uid;
    }

    public String getTicket() {
        return ticket;
    }

    public String getLang() {
        return lang;
    }

    public String getRegion() {
        return region;
    }

    public String getIpRegion() {
        return ipRegion;
    }

    public String getLoc() {
        return loc;
    }

    public String getPartition() {
        return partition;
    }

    public String getGamePatchVer() {
        return gamePatchVer;
    }

    public String getAccountType() {
        return accountType;
    }

    /** The version the link names, else the app's version name. */
    public String getAppVersion() {
        // An empty or absent appVersion in the link falls back to the installed version name,
        // which is "" when that lookup fails.
        return TextUtils.isEmpty(appVersion) ? AppInfoUtils.INSTANCE.getAppVersion() : appVersion;
    }

    public int getWidgetType() {
        return widgetType;
    }

    public int getEnv() {
        return env;
    }

    public boolean isDev() {
        return dev;
    }
}
