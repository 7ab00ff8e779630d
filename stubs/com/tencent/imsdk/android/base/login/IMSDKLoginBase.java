// Stand-in for the Tencent iTOP IMSDK login channel base (the IMSDK login framework is not served).
// A channel gets the host's context, its config and the activity on top; the login call's extra
// objects carry the permission list (a List) and an extra JSON string.
package com.tencent.imsdk.android.base.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.base.IMSDKListener;
import com.tencent.imsdk.android.tools.T;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class IMSDKLoginBase {

  public enum LoginAction {
    LOGIN,
    BIND
  }

  private static Application sTrackedApp;

  protected Context mCurCtx;

  public IMSDKLoginBase(Context context) {
    mCurCtx = context;
    IMSDKConfig.initialize(context);
    if (context instanceof Activity) {
      T.mGlobalActivityUpToDate = (Activity) context;
    }
    if (context.getApplicationContext() instanceof Application) {
      trackTopActivity((Application) context.getApplicationContext());
    }
  }

  private static synchronized void trackTopActivity(Application app) {
    if (app == sTrackedApp) {
      return;
    }
    sTrackedApp = app;
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity a, Bundle b) { T.mGlobalActivityUpToDate = a; }
      @Override public void onActivityStarted(Activity a) { }
      @Override public void onActivityResumed(Activity a) { T.mGlobalActivityUpToDate = a; }
      @Override public void onActivityPaused(Activity a) { }
      @Override public void onActivityStopped(Activity a) { }
      @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
      @Override public void onActivityDestroyed(Activity a) {
        if (T.mGlobalActivityUpToDate == a) {
          T.mGlobalActivityUpToDate = null;
        }
      }
    });
  }

  /** A mutable copy of the permission list and the extra JSON (null when absent). */
  protected Pair<List<String>, String> getPermissionListAndExtraJson(Object... extraObjs) {
    List<String> permissions = new ArrayList<>();
    String extraJson = null;
    if (extraObjs != null) {
      for (Object obj : extraObjs) {
        if (obj instanceof List) {
          for (Object p : (List<?>) obj) {
            permissions.add(String.valueOf(p));
          }
        } else if (obj instanceof String) {
          extraJson = (String) obj;
        }
      }
    }
    return new Pair<>(permissions, extraJson);
  }

  public abstract void addExtraBindParams(Map<String, String> extraParams);

  public abstract IMSDKLoginResult modifyLoginResultAsChannel(IMSDKLoginResult result);

  public abstract void login2Channel(LoginAction action, String callType,
      IMSDKListener<Map<String, String>> listener, Object... extraObjs);

  public abstract int getChannelId();

  public abstract boolean isChannelLogin();
}
