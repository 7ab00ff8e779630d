package com.alletia.flutter.engine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.onesdk.special.gem.ActivityStyle;
import com.onesdk.special.gem.Anims;
import com.alletia.flutter.resources.LayoutIds;
import com.alletia.flutter.resources.ViewIds;
import com.alletia.meemo.utils.report.ReportManager;

import java.util.Arrays;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shows progress while remote engine assets are assembled, then hands the outcome to the callbacks
 * queued in EngineResMgr and finishes. On error, the progress views give way to an error panel
 * with retry and cancel.
 */
public final class LoadingActivity extends Activity {

    /**
     * These hold the last error shown, so that cancel can pass it to the pending callbacks.
     */
    private int errorCode = -1000;
    private String errorMsg = "";
    private TextView progressText;
    private TextView tips;
    private ProgressBar loading;
    private ImageView errImage;
    private TextView cancel, retry;
    private TextView errTips;
    private final View.OnClickListener clickListener;

    /**
     * Retry, cancel and close all share this one listener, which branches on the clicked view's
     * id.
     */
    public LoadingActivity() {
        LoadingActivity activity = this;
        clickListener = view -> onButtonClick$lambda$2(activity, view);
    }

    /**
     * The load listener calls this static entry to send an error to this instance.
     */
    public static final void notifyError(LoadingActivity loadingActivity, int errorCode, String errorMsg) {
        loadingActivity.showError(errorCode, errorMsg);
    }

    /**
     * Cancel passes the stored error to the queued callbacks. Retry hides the error panel and
     * starts loading again. Close calls cancelDownload on the loader and finishes without notifying
     * any callbacks here.
     */
    private static final void onButtonClick$lambda$2(LoadingActivity loadingActivity, View v) {
        int id = v.getId();
        if (id == ViewIds.cancel) {
            EngineResMgr.instance.notifyCallbacks(loadingActivity.errorCode, loadingActivity.errorMsg, null);
            loadingActivity.finish();
        } else if (id == ViewIds.retry) {
            loadingActivity.setErrorViewsVisible(false);
            loadingActivity.startAssetsLoad();
        } else if (id == ViewIds.close) {
            AssetsLoader.Companion.getInstance().cancelDownload();
            loadingActivity.finish();
        }
    }

    /**
     * This is also used by retry. The last argument is the flag EngineResMgr passes as
     * useDebugCache, so this path always passes false. On success, the queued callbacks get code 0
     * with the assets before the activity finishes.
     */
    private final void startAssetsLoad() {
        AssetsLoader loader = AssetsLoader.Companion.getInstance();
        Context applicationContext = getApplicationContext();
        loader.assembleAssets(applicationContext, new AssetsLoadListener() {
            @Override
            public void onFailure(int i, String str) {
                LoadingActivity.notifyError(LoadingActivity.this, i, str);
            }

            @Override
            public void onProgress(int current, int total) {
                // This skips updates when total is zero. For example, 3 of 4 gives 0.75, shown as
                // "75.00%".
                if (total > 0) {
                    LoadingActivity.this.updateProgress(((float) current) / ((float) total));
                }
            }

            @Override
            public void onSuccess(AssetsInfo assetsInfo) {
                EngineResMgr.instance.notifyCallbacks(0, (String) null, assetsInfo);
                LoadingActivity.this.finish();
            }
        }, false);
    }

    /**
     * The error views and the progress views are always in opposite states. 0 is VISIBLE and 8 is
     * GONE, so the hidden group takes no layout space.
     */
    private final void setErrorViewsVisible(boolean visible) {
        int visibleInt = visible ? 0 : 8;
        int progressVisibleInt = visible ? 8 : 0;
        ImageView imageView = this.errImage;
        View view = null;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errImage");
            imageView = null;
        }
        imageView.setVisibility(visibleInt);
        View view2 = this.cancel;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancel");
            view2 = null;
        }
        view2.setVisibility(visibleInt);
        View view3 = this.retry;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("retry");
            view3 = null;
        }
        view3.setVisibility(visibleInt);
        View view4 = this.errTips;
        if (view4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errTips");
            view4 = null;
        }
        view4.setVisibility(visibleInt);
        View view5 = this.progressText;
        if (view5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressText");
            view5 = null;
        }
        view5.setVisibility(progressVisibleInt);
        View view6 = this.tips;
        if (view6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tips");
            view6 = null;
        }
        view6.setVisibility(progressVisibleInt);
        View view7 = this.loading;
        if (view7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loading");
        } else {
            view = view7;
        }
        view.setVisibility(progressVisibleInt);
    }

    /**
     * Code -1007 is ignored: the panel stays hidden, and errorCode and errorMsg keep their earlier
     * values for a later cancel. Code -1008 gets the storage message and any other code gets the
     * network message. The percentage text is cleared.
     */
    private final void showError(int errCode,  String errorMsg) {
        if (errCode == -1007) {
            return;
        }
        setErrorViewsVisible(true);
        TextView textView = this.errTips;
        TextView view = null;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errTips");
            textView = null;
        }
        textView.setText("Download failed(" + errCode + "), " + (errCode == -1008 ? "No enough storage" : "Please check the network and try again"));
        TextView textView2 = this.progressText;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressText");
        } else {
            view = textView2;
        }
        view.setText("");
        this.errorCode = errCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Progress is a fraction, and 0.756f shows as "75.60%". String.format uses the default locale,
     * so the decimal separator may be a comma.
     */
    public final void updateProgress(float progress) {
        TextView textView = this.progressText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressText");
            textView = null;
        }
        String format = String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(progress * 100.0f)}, 1));
        textView.setText(format + "%");
    }

    /**
     * Every finish, including those triggered from load callbacks, plays the exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, Anims.exit);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        // This runs before super.onCreate and setContentView, so the style is in place before the
        // layout is inflated.
        ActivityStyle.apply(this);
        super.onCreate(savedInstanceState);
        setContentView((int) LayoutIds.activityLoading);
        overridePendingTransition(Anims.enter, 0);

        TextView findViewById = findViewById((int) ViewIds.progressText);
        this.progressText = (TextView) findViewById;
        TextView findViewById2 = findViewById((int) ViewIds.tips);
        this.tips = (TextView) findViewById2;
        ProgressBar findViewById3 = findViewById((int) ViewIds.loading);
        this.loading = (ProgressBar) findViewById3;
        ImageView findViewById4 = findViewById((int) ViewIds.errImage);
        this.errImage = (ImageView) findViewById4;
        TextView findViewById5 = findViewById((int) ViewIds.cancel);
        this.cancel = (TextView) findViewById5;
        TextView findViewById6 = findViewById((int) ViewIds.retry);
        this.retry = (TextView) findViewById6;
        TextView findViewById7 = findViewById((int) ViewIds.errTips);
        this.errTips = (TextView) findViewById7;
        TextView textView = this.retry;
        TextView textView2 = null;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("retry");
            textView = null;
        }
        textView.setOnClickListener(clickListener);
        TextView textView3 = this.cancel;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cancel");
        } else {
            textView2 = textView3;
        }
        textView2.setOnClickListener(clickListener);

        // The close view is looked up only to attach the listener and is not kept in a field.
        findViewById((int) ViewIds.close).setOnClickListener(clickListener);

        HashMap map = new HashMap();
        map.put("name", "loading_assets_activity");
        // An "ei" event naming this screen is reported once per creation, before loading starts.
        ReportManager.INSTANCE.reportEvent("ei", map, false, null);
        startAssetsLoad();
    }

    /**
     * Each lifecycle step below is forwarded to ReportManager after the platform call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReportManager.INSTANCE.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is BACK. Consuming it means the screen can only be left through cancel, close
        // or a finished load.
        if (4 == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReportManager.INSTANCE.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ReportManager.INSTANCE.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReportManager.INSTANCE.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ReportManager.INSTANCE.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReportManager.INSTANCE.onStop();
    }
}
