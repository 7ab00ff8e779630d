/*
 * Handles a launch from a home-screen shortcut and always finishes itself. It takes the link from
 * the intent's data or, failing that, from the string stored under sns_info. With neither, it
 * starts the game's launcher activity instead. A found link is tagged as coming from a shortcut
 * and then opened. It goes through MeemoSDK.launchClub when remote resources are on and no assets
 * are loaded yet, and otherwise opens directly in SNSFlutterActivity.
 */
package com.alletia.flutter.engine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.alletia.flutter.MeemoSDK;
import com.alletia.flutter.im.SNSFlutterActivity;
import com.alletia.meemo.utils.GameLauncher;
import com.alletia.meemo.utils.MMKVUtil;
import com.alletia.meemo.utils.report.ReportManager;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class ShortcutActivity extends Activity {
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            String savedLink = null;
            Uri data = intent.getData();
            if (null == data) {
                savedLink = MMKVUtil.INSTANCE.decodeString("sns_info", "");
                // The code field is 1 when a saved link exists and 0 otherwise.
                ReportManager.INSTANCE.reportEvent("ei", MapsKt.mapOf(TuplesKt.to("name", "shortcut_launch"), TuplesKt.to("code", savedLink.length() > 0 ? "1" : "0")), false, null);
                if (!(savedLink.length() > 0)) {
                    String gameActivity = GameLauncher.instance.resolveGameActivity(getApplicationContext());
                    Log.i("ShortcutActivity", "start game activity :" + gameActivity);
                    // If no game activity resolves, nothing is started and the shortcut just
                    // closes.
                    if (gameActivity != null) {
                        Intent gameIntent = new Intent(Intent.ACTION_MAIN);
                        gameIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        gameIntent.setComponent(new ComponentName(getApplicationContext(), gameActivity));
                        startActivity(gameIntent);
                    }
                    finish();
                    return;
                }
                data = Uri.parse(savedLink);
            }

            try {
                // Appends game_scene=shortcut after any existing query parameters; if building
                // fails, the untagged link is used.
                data = data.buildUpon().appendQueryParameter("game_scene", "shortcut").build();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // With remote resources on but no assets info loaded yet, the link goes to launchClub
            // rather than straight to the Flutter activity.
            if (EngineResMgr.instance.isUseRemoteRes() && AssetsLoader.Companion.getInstance().getAssetsInfo() == null) {
                MeemoSDK.launchClub(getApplicationContext(), String.valueOf(data));
            } else {
                Intent snsIntent = new Intent();
                snsIntent.setPackage(getApplicationContext().getPackageName());
                snsIntent.setData(data);
                snsIntent.setAction(Intent.ACTION_VIEW);
                snsIntent.setClass(this, SNSFlutterActivity.class);
                startActivity(snsIntent);
            }
        } catch (Throwable th2) {
            // Any failure, including one from startActivity, is only printed, and the activity
            // still finishes below.
            th2.printStackTrace();
        }
        finish();
    }
}
