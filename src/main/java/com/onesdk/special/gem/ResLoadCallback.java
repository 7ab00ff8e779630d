package com.onesdk.special.gem;

import com.alletia.flutter.engine.AssetsInfo;

/**
 * Answer of EngineResMgr.loadEngineRes: code 0 on success, with the installed assets when remote
 * resources are used (null otherwise).
 */
public interface ResLoadCallback {
    void onResult(int code, String msg, AssetsInfo assets);
}
