/*
 * Queues result callbacks for loading the engine's resources and answers them all once a load
 * ends. loadEngineRes sets the VM leak switch from config, then does one of three things: it
 * answers at once when remote resources are off, starts a silent debug-cache load through
 * EngineLoadListener, or opens LoadingActivity to drive the download. Both load paths end in
 * notifyCallbacks, which applies the assets through useAssets and drains the static queue.
 */
package com.alletia.flutter.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.onesdk.special.gem.BuildConfig;
import com.onesdk.special.gem.ResLoadCallback;
import com.alletia.meemo.utils.config.PBConfigMgr;

import io.flutter.FlutterInjector;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class EngineResMgr {
    public static final EngineResMgr instance = new EngineResMgr();
    /**
     * Shared by every caller; contains() stops a callback from being queued twice, so two calls
     * with the same callback before a result give one answer.
     */
    private static final ArrayList<ResLoadCallback> pendingCallbacks = new ArrayList();
    private static final boolean useRemoteRes;

    static {
        useRemoteRes = BuildConfig.USE_REMOTE_RES;
    }

    private EngineResMgr() {
    }

    public final void loadEngineRes( Context context, ResLoadCallback resLoadCallback, Boolean useDebugCache) {
        try {
            // The config value, true by default, only sets the starting leak switch; useAssets
            // sets it again from the package's ext after a successful load. A failure here is
            // logged and loading goes on.
            if (PBConfigMgr.Companion.getInstance().optBool("a_dartLeakVm", true)) {
                FlutterInjector.instance().flutterLoader().setLeakVM(true);
            } else {
                FlutterInjector.instance().flutterLoader().setLeakVM(false);
                Log.d("EngineResMgr", "a_dartLeakVm leakVm: false");
            }
        } catch (Throwable th) {
            Log.e("EngineResMgr", "set leakVm failed", th);
        }
        if (useRemoteRes) {
            if (!pendingCallbacks.contains(resLoadCallback)) {
                pendingCallbacks.add(resLoadCallback);
            }
            // Only Boolean.TRUE takes this path; null or false open the loading screen instead.
            if (Boolean.TRUE.equals(useDebugCache)) {
                AssetsLoader.Companion.getInstance().assembleAssets(context, new EngineLoadListener(), useDebugCache);
                return;
            }
            Intent intent = new Intent(context, LoadingActivity.class);
            // Starting an activity from a non-Activity context, such as the application, needs
            // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return;
        }
        // Without remote resources the callback is answered at once with code 0 and no assets, and
        // it is never queued.
        resLoadCallback.onResult(0, null, null);
    }

    public final boolean isUseRemoteRes() {
        return useRemoteRes;
    }

    /**
     * Only a success with assets looks at the ext switches, and only a value of 1 enables each
     * switch. Every success ends by passing the leak switch to setLeakVM, and a missing ext gives false.
     * All queued callbacks then receive the same result, and the queue is emptied.
     */
    public final void notifyCallbacks(int code,  String msg, AssetsInfo assetsInfo) {
        if (code == 0 && assetsInfo != null) {
            useAssets(assetsInfo);
        }
        Iterator<ResLoadCallback> it = pendingCallbacks.iterator();
        while (it.hasNext()) {
            it.next().onResult(code, msg, assetsInfo);
        }
        pendingCallbacks.clear();
    }

    /**
     * Points the engine at the package's flutter_assets and snapshot files and sets its leak switch, answering no
     * callback.
     */
    public final void useAssets(AssetsInfo assetsInfo) {
        Ext extObj = assetsInfo.getExtObj();
        if (extObj != null && extObj.getSeparateAssets() == 1) {
            // For example, a local path of /data/pkg gives /data/pkg/flutter_assets; a missing
            // folder is only logged and the engine keeps its default assets dir.
            String assetsDir = assetsInfo.getLocalAssetsPath() + File.separator + "flutter_assets";
            if (new File(assetsDir).exists()) {
                FlutterInjector.instance().flutterLoader().setFlutterAssetsDir(assetsDir);
                Log.d("EngineResMgr", "use custom assets");
            } else {
                Log.e("EngineResMgr", "error:assets not exist");
            }
        }
        if (extObj != null && extObj.getSeparateSo() == 1) {
            String vmSnapshotPath = assetsInfo.getLocalAssetsPath() + File.separator + "VmSnapshotData.dat";
            File vmSnapshot = new File(vmSnapshotPath);
            String isolateSnapshotPath = assetsInfo.getLocalAssetsPath() + File.separator + "IsolateSnapshotData.dat";
            File isolateSnapshot = new File(isolateSnapshotPath);
            // Both snapshot files must exist; otherwise neither path is set, so this method never
            // hands the engine only one of the pair.
            if (vmSnapshot.exists() && isolateSnapshot.exists()) {
                FlutterInjector.instance().flutterLoader().setVmSnapshotData(vmSnapshotPath);
                FlutterInjector.instance().flutterLoader().setIsolateSnapshotData(isolateSnapshotPath);
                Log.d("EngineResMgr", "use custom rodata");
            } else {
                Log.e("EngineResMgr", "error:rodata not exist");
            }
        }
        FlutterInjector.instance().flutterLoader().setLeakVM(extObj != null && extObj.getDartVmLeakSwitch() == 1);
    }
}
