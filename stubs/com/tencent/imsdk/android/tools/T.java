// Stand-in for the Tencent iTOP IMSDK tool class (the IMSDK login framework is not served).
package com.tencent.imsdk.android.tools;

import android.app.Activity;
import android.text.TextUtils;

import java.util.Map;
import java.util.TreeMap;

public class T {
  /** The activity last created or resumed; IMSDKLoginBase keeps it current. */
  public static Activity mGlobalActivityUpToDate;

  public static boolean ckIsEmpty(String s) {
    return TextUtils.isEmpty(s);
  }

  public static Map<String, String> getSortableMap() {
    return new TreeMap<>();
  }
}
