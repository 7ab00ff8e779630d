package com.tencent.imsdk.android.login.tiktok;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by TikTok's redirect; hands the reply to the login in progress and closes.
 */
public class IMSDKTikTokProxyActivity extends Activity {

  static TikTokLogin tiktokLogin;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (tiktokLogin != null) {
      tiktokLogin.handleTikTokAuthResponse(getIntent());
    }
    finish();
  }
}
