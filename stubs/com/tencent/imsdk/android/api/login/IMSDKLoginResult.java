// Stand-in for the Tencent iTOP IMSDK login result type (the IMSDK login framework is not served).
// Channels only pass it through, so it carries nothing here.
package com.tencent.imsdk.android.api.login;

public class IMSDKLoginResult {
}
