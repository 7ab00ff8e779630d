package com.alletia.flutter.engine;

import com.onesdk.special.gem.AssetsLoadListener;
import com.onesdk.special.gem.fv0;

/**
 * Used for debug-cache loads, which show no UI, so progress is ignored. onError keeps the code but
 * drops the message, so callbacks receive null.
 */
public final class EngineLoadListener implements AssetsLoadListener {
    EngineLoadListener() {
    }

    @Override // com.onesdk.special.gem.AssetsLoadListener
    public void onError(int i,  String str) {
        fv0.e(str, "msg");
        EngineResMgr.instance.notifyCallbacks(i, (String) null, (AssetsInfo) null);
    }

    @Override // com.onesdk.special.gem.AssetsLoadListener
    public void onLoaded(AssetsInfo assetsInfo) {
        fv0.e(assetsInfo, "assets");
        EngineResMgr.instance.notifyCallbacks(0, (String) null, assetsInfo);
    }

    @Override // com.onesdk.special.gem.AssetsLoadListener
    public void onProgress(int i, int i2) {
    }
}
