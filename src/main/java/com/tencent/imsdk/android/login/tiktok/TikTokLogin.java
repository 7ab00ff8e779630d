/*
 * Logs in through the TikTok app with a PKCE authorization request and passes the resulting
 * authorization code to the SDK's login pipeline. login2Channel saves the listener, makes sure the
 * basic user-info scope is requested and checks that the app is installed. startTikTokLogin then
 * registers this instance on the proxy activity's static field, creates a code verifier and starts
 * authorization. handleTikTokAuthResponse reads the returned intent and notifies the listener
 * once: either with a map holding the auth code, verifier and redirect URI, or with an error
 * result.
 */
package com.tencent.imsdk.android.login.tiktok;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.base.IMSDKListener;
import com.tencent.imsdk.android.base.login.IMSDKLoginBase;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;
import com.tiktok.open.sdk.auth.AuthApi;
import com.tiktok.open.sdk.auth.AuthRequest;
import com.tiktok.open.sdk.auth.AuthResponse;
import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

import java.util.List;
import java.util.Map;

public class TikTokLogin extends IMSDKLoginBase {

  private static final int CHANNEL_ID = 47;

  private static final String CHANNEL = "TikTok";

  private static final String PARAM_AUTH_CODE = "auth_code";

  private static final String PARAM_CODE_VERIFIER = "code_verifier";

  private static final String PARAM_REDIRECT_URI = "redirect_uri";

  private final static String TIKTOK_USER_INFO_BASIC = "user.info.basic";

  /**
   * The auth code is set only after a successful response, while the verifier is created for each
   * attempt; both are sent together because a PKCE token exchange needs the verifier that matches
   * the request.
   */
  private String mAuthCode = "";
  private String mCodeVerifier = "";
  private IMSDKListener<Map<String, String>> mInnerListener;

  public TikTokLogin(Context context) {
    super(context);
  }

  /**
   * Read from config or manifest metadata, defaulting to empty; the same value is used to build
   * the request, parse the response and fill the parameters.
   */
  private static String redirectUri() {
    return IMSDKConfig.getOrMetaData("IMSDK_TIKTOK_REDIRECT_URI",
        "IMSDK_TIKTOK_REDIRECT_URI", "");
  }

  private static String clientKey() {
    return IMSDKConfig.getOrMetaData("IMSDK_TIKTOK_CLIENT_KEY",
        "IMSDK_TIKTOK_CLIENT_KEY", "");
  }

  private boolean isTikTokInstalled() {
    return TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(mCurCtx);
  }

  private void clearLoginPluginData() {
    IMSDKTikTokProxyActivity.tiktokLogin = null;
  }

  /**
   * Clears the proxy's reference and fires the listener at most once; nulling the listener stops a
   * later response from notifying again.
   */
  private void innerListenerOnNotify(Map<String, String> result) {
    clearLoginPluginData();
    if (null != mInnerListener) {
      mInnerListener.onNotify(result);
      mInnerListener = null;
    }
  }

  private void innerListenerOnResult(IMSDKResult imsdkResult) {
    clearLoginPluginData();
    if (null != mInnerListener) {
      mInnerListener.onResult(imsdkResult);
      mInnerListener = null;
    }
  }

  @Override
  public void addExtraBindParams(Map<String, String> extraParams) {
    putTikTokAuthData(extraParams);

    mAuthCode = "";
    mCodeVerifier = "";
  }

  @Override
  public IMSDKLoginResult modifyLoginResultAsChannel(IMSDKLoginResult result) {
    return result;
  }

  @Override
  public void login2Channel(LoginAction action, String callType,
      IMSDKListener<Map<String, String>> listener, Object... extraObjs) {
    // Saved before any check so the failure paths below can report through it.
    mInnerListener = listener;

    List<String> permissions = getPermissionListAndExtraJson(extraObjs).first;
    // Changes the returned list in place, so the basic scope is added only once even if the caller
    // already asked for it.
    if (!permissions.contains(TIKTOK_USER_INFO_BASIC)) {
      permissions.add(TIKTOK_USER_INFO_BASIC);
    }
    IMLogger.d("TikTokLogin login2Channel, permissions = " + permissions);

    if (!isTikTokInstalled()) {
      // Fails immediately without starting authorization.
      innerListenerOnResult(new IMSDKResult(15,
          "TikTok is not installed"));
      return;
    }

    startTikTokLogin(permissions);
  }

  @Override
  public int getChannelId() {
    return CHANNEL_ID;
  }

  @Override
  public boolean isChannelLogin() {
    return true;
  }

  private void startTikTokLogin(List<String> permissions) {
    // The static reference lets the proxy activity route the response back to this instance; the
    // notify helpers clear it again.
    IMSDKTikTokProxyActivity.tiktokLogin = this;
    mAuthCode = "";
    // A fresh verifier is created on each attempt and stays in the field for the later token
    // exchange.
    mCodeVerifier = PKCEUtils.INSTANCE.generateCodeVerifier();

    // Scopes are joined with commas, for example ["video.list","user.info.basic"] becomes
    // "video.list,user.info.basic".
    String scope = TextUtils.join(",", permissions);
    AuthRequest authRequest = new AuthRequest(clientKey(), scope, redirectUri(),
        mCodeVerifier, false, null, null);

    AuthApi authApi = new AuthApi(T.mGlobalActivityUpToDate);
    boolean authorizeResult = authApi.authorize(authRequest,
        AuthApi.AuthMethod.TikTokApp);
    // When authorize reports that it could not start, the listener gets a failure now; otherwise
    // the outcome arrives later through handleTikTokAuthResponse.
    if (!authorizeResult) {
      IMLogger.e("TikTok start authorize failed");
      innerListenerOnResult(new IMSDKResult(3,
          "TikTok start authorize failed"));
    }
  }

  public void handleTikTokAuthResponse(Intent intentData) {
    AuthApi authApi = new AuthApi(T.mGlobalActivityUpToDate);
    AuthResponse tikTokAuthResponse = authApi.getAuthResponseFromIntent(intentData, redirectUri());
    if (tikTokAuthResponse == null) {
      IMLogger.e("TikTok auth response is null");
      innerListenerOnResult(new IMSDKResult(3,
          "TikTok auth response is null"));
      return;
    }

    String authCode = tikTokAuthResponse.getAuthCode();
    // An empty auth code counts as a failure. Error codes -2 and -3 map to code 2 and every other
    // code maps to 9999; the TikTok code and message are passed along as well.
    if (T.ckIsEmpty(authCode)) {
      int imsdkErrorCode = 9999;
      int thirdErrorCode = tikTokAuthResponse.getErrorCode();
      String thirdErrorMessage = tikTokAuthResponse.getErrorMsg();
      if (T.ckIsEmpty(thirdErrorMessage)) {
        thirdErrorMessage = "TikTok unknown auth error";
      }

      if (thirdErrorCode == -2 || thirdErrorCode == -3) {
        imsdkErrorCode = 2;
      }

      IMLogger.e("TikTok auth response error, imsdkErrorCode = "
          + imsdkErrorCode
          + ", thirdErrorCode = "
          + thirdErrorCode
          + ", thirdErrorMessage = "
          + thirdErrorMessage);
      innerListenerOnResult(new IMSDKResult(imsdkErrorCode, thirdErrorCode, thirdErrorMessage));
      return;
    }

    // The code is stored first because notifyLoginRequestData reads it from the field.
    mAuthCode = authCode;
    notifyLoginRequestData();
  }

  private void notifyLoginRequestData() {
    // On success the map holds the auth code, verifier and redirect URI, plus iChannel set to
    // "47".
    Map<String, String> result = T.getSortableMap();
    putTikTokAuthData(result);
    result.put("iChannel", String.valueOf(CHANNEL_ID));
    innerListenerOnNotify(result);
  }

  private void putTikTokAuthData(Map<String, String> extraParams) {
    extraParams.put(PARAM_AUTH_CODE, mAuthCode);
    extraParams.put(PARAM_CODE_VERIFIER, mCodeVerifier);
    extraParams.put(PARAM_REDIRECT_URI, redirectUri());
  }
}
