// Stand-in for the Tencent iTOP IMSDK config (the IMSDK login framework is not served). It holds no
// config file of its own, so values come from the application's manifest meta-data.
package com.tencent.imsdk.android.api.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class IMSDKConfig {
  private static Context sContext;

  public static void initialize(Context context) {
    sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public static String getOrMetaData(String key, String metaKey, String defValue) {
    if (sContext == null) {
      return defValue;
    }
    try {
      ApplicationInfo info = sContext.getPackageManager()
          .getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
      Object value = info.metaData == null ? null : info.metaData.get(metaKey);
      return value == null ? defValue : String.valueOf(value);
    } catch (PackageManager.NameNotFoundException e) {
      return defValue;
    }
  }
}
