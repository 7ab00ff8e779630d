// Stand-in for the Tencent iTOP IMSDK logger (the IMSDK login framework is not served).
package com.tencent.imsdk.android.tools.log;

import android.util.Log;

public class IMLogger {
  private static final String TAG = "IMSDK";

  public static void d(String msg) {
    Log.d(TAG, msg);
  }

  public static void e(String msg) {
    Log.e(TAG, msg);
  }
}
