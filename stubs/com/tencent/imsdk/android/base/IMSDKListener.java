// Stand-in for the Tencent iTOP IMSDK listener type (the IMSDK login framework is not served).
package com.tencent.imsdk.android.base;

import com.tencent.imsdk.android.api.IMSDKResult;

public interface IMSDKListener<T> {
  void onResult(IMSDKResult result);

  void onNotify(T data);
}
