package com.alletia.flutter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alletia.flutter.engine.EngineResMgr;
import com.alletia.flutter.im.SNSFlutterActivity;

/**
 * Entry points of the club (SNS) pages for the host app.
 */
public final class MeemoSDK {
    private MeemoSDK() {
    }

    /**
     * Loads the engine resources first (LoadingActivity when they are remote and not installed),
     * then opens SNSFlutterActivity with the link.
     */
    public static void launchClub(Context context, String url) {
        Context appContext = context.getApplicationContext();
        EngineResMgr.instance.loadEngineRes(appContext, (code, msg, assets) -> {
            if (code != 0) {
                Log.e("MeemoSDK", "launchClub: engine resources not loaded " + code + " " + msg);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setClass(appContext, SNSFlutterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }, false);
    }
}
