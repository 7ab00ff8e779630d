/*
 * Shows download progress while AssetsLoader fetches the engine's remote resources, and hands the
 * outcome to EngineResMgr's queued callbacks. onCreate binds the views and starts a load. Progress
 * updates the percentage text, failure swaps the progress views for an error panel, and success
 * notifies the queue and finishes. The panel's buttons report the stored error, hide the panel and
 * load again, or stop the download and leave. The back key is swallowed, so these buttons are the
 * only way out.
 */
package com.alletia.flutter.engine;

import android.app.Activity;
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

import java.util.HashMap;

public final class LoadingActivity extends Activity {

    /**
     * These hold the last error shown and are what cancel reports; until showError runs they stay
     * at -1000 and an empty message.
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

    public LoadingActivity() {
        // One listener serves retry, cancel and close; onButtonClick tells them apart by view id.
        clickListener = view -> onButtonClick(this, view);
    }

    public static final void notifyError(LoadingActivity loadingActivity, int errorCode, String errorMsg) {
        loadingActivity.showError(errorCode, errorMsg);
    }

    /**
     * Cancel passes the stored error to the queued callbacks. Retry hides the error panel and
     * starts loading again. Close calls cancelDownload on the loader and finishes without notifying
     * any callbacks here.
     */
    private static final void onButtonClick(LoadingActivity loadingActivity, View v) {
        int id = v.getId();
        if (id == ViewIds.cancel) {
            EngineResMgr.instance.notifyCallbacks(loadingActivity.errorCode, loadingActivity.errorMsg, null);
            loadingActivity.finish();
        } else if (id == ViewIds.retry) {
            loadingActivity.setErrorViewsVisible(false);
            loadingActivity.startAssetsLoad();
        } else if (id == ViewIds.close) {
            // The callbacks stay in EngineResMgr's static queue until a later load ends and
            // notifies them.
            AssetsLoader.Companion.getInstance().cancelDownload();
            loadingActivity.finish();
        }
    }

    private final void startAssetsLoad() {
        AssetsLoader.Companion.getInstance().assembleAssets(getApplicationContext(), new AssetsLoadListener() {
            @Override
            public void onFailure(int code, String msg) {
                LoadingActivity.notifyError(LoadingActivity.this, code, msg);
            }

            @Override
            public void onProgress(int current, int total) {
                // A total of zero or less is skipped, which keeps the division away from zero; for
                // example, current 512 of total 2048 gives 0.25.
                if (total > 0) {
                    LoadingActivity.this.updateProgress(((float) current) / ((float) total));
                }
            }

            @Override
            public void onSuccess(AssetsInfo assetsInfo) {
                // Waiting callers get the assets before the screen closes.
                EngineResMgr.instance.notifyCallbacks(0, null, assetsInfo);
                LoadingActivity.this.finish();
            }
        }, false);
    }

    private final void setErrorViewsVisible(boolean visible) {
        int visibleInt = visible ? View.VISIBLE : View.GONE;
        // Error views and progress views are always shown opposite to each other.
        int progressVisibleInt = visible ? View.GONE : View.VISIBLE;
        this.errImage.setVisibility(visibleInt);
        this.cancel.setVisibility(visibleInt);
        this.retry.setVisibility(visibleInt);
        this.errTips.setVisibility(visibleInt);
        this.progressText.setVisibility(progressVisibleInt);
        this.tips.setVisibility(progressVisibleInt);
        this.loading.setVisibility(progressVisibleInt);
    }

    private final void showError(int errCode,  String errorMsg) {
        // A -1007 failure leaves the screen as it is, with the progress views still visible and no
        // error stored for cancel.
        if (errCode == -1007) {
            return;
        }
        setErrorViewsVisible(true);
        // For example, code -1003 gives 'Download failed(-1003), Please check the network and try
        // again'; only -1008 selects the storage message.
        this.errTips.setText("Download failed(" + errCode + "), " + (errCode == -1008 ? "No enough storage" : "Please check the network and try again"));
        this.progressText.setText("");
        this.errorCode = errCode;
        this.errorMsg = errorMsg;
    }

    public final void updateProgress(float progress) {
        // Takes a fraction from 0 to 1, so 0.25 becomes 25.00%. The format uses the default
        // locale, so some locales print a comma as the decimal separator.
        String format = String.format("%.2f", progress * 100.0f);
        this.progressText.setText(format + "%");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, Anims.exit);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        // The style is applied before super.onCreate and before the content view is set.
        ActivityStyle.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityLoading);
        overridePendingTransition(Anims.enter, 0);

        this.progressText = findViewById(ViewIds.progressText);
        this.tips = findViewById(ViewIds.tips);
        this.loading = findViewById(ViewIds.loading);
        this.errImage = findViewById(ViewIds.errImage);
        this.cancel = findViewById(ViewIds.cancel);
        this.retry = findViewById(ViewIds.retry);
        this.errTips = findViewById(ViewIds.errTips);
        this.retry.setOnClickListener(clickListener);
        this.cancel.setOnClickListener(clickListener);

        findViewById(ViewIds.close).setOnClickListener(clickListener);

        HashMap map = new HashMap();
        map.put("name", "loading_assets_activity");
        // Reports that this screen was entered, then starts the first load.
        ReportManager.INSTANCE.reportEvent("ei", map, false, null);
        startAssetsLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReportManager.INSTANCE.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Returning true consumes back presses, so the screen cannot be dismissed by back
            // while loading or while showing an error.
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
