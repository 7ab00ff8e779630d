package com.alletia.flutter.engine;

/**
 * Used for debug-cache loads, which show no UI, so progress is ignored. onFailure keeps the code but
 * drops the message, so callbacks receive null.
 */
public final class EngineLoadListener implements AssetsLoadListener {
    EngineLoadListener() {
    }

    @Override // AssetsLoadListener
    public void onFailure(int code,  String msg) {
        EngineResMgr.instance.notifyCallbacks(code, null, null);
    }

    @Override // AssetsLoadListener
    public void onSuccess(AssetsInfo assetsInfo) {
        EngineResMgr.instance.notifyCallbacks(0, null, assetsInfo);
    }

    @Override // AssetsLoadListener
    public void onProgress(int current, int total) {
    }
}
