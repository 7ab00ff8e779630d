// Stand-in for the Tencent iTOP IMSDK result type (the IMSDK login framework is not served).
package com.tencent.imsdk.android.api;

public class IMSDKResult {
  public final int retCode;
  public final String retMsg;
  public final int thirdCode;
  public final String thirdMsg;

  public IMSDKResult(int retCode, String retMsg) {
    this.retCode = retCode;
    this.retMsg = retMsg;
    this.thirdCode = 0;
    this.thirdMsg = null;
  }

  public IMSDKResult(int retCode, int thirdCode, String thirdMsg) {
    this.retCode = retCode;
    this.retMsg = thirdMsg;
    this.thirdCode = thirdCode;
    this.thirdMsg = thirdMsg;
  }

  @Override
  public String toString() {
    return "IMSDKResult{retCode=" + retCode + ", retMsg=" + retMsg + ", thirdCode=" + thirdCode
        + ", thirdMsg=" + thirdMsg + "}";
  }
}
