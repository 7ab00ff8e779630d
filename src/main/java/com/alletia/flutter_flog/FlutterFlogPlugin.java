/*
 * Bridges Dart logging calls to TLog file logging over the method channel "meemo_flutter_flog".
 * Engine attach stores the application context and installs the handler. Dart must then call
 * "init", which configures the file appender and level and sets the initialized flag. Activity
 * attach registers app-wide lifecycle callbacks. Once initialized, these log foreground and
 * background and flush the appender when an activity stops. Engine detach removes the handler and
 * the callbacks and drops the application, after which "init" fails until an activity or engine
 * attaches again.
 */
package com.alletia.flutter_flog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alletia.common.log.Level;
import com.alletia.common.log.TLog;
import com.alletia.mars.xlog.Log;

import java.io.File;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterFlogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String TAG = "FlutterFlogPlugin";
    /**
     * Package-private, so only code in com.alletia.flutter_flog can read the tag through it.
     */
    static String getTag() {
        return TAG;
    }
    
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    
    /**
     * Set on engine attach and again on activity attach. initXlog fails unless both this and the
     * application are non-null.
     */
    private Context context;
    /**
     * Set from the result of each "init" call, so a later failed init turns lifecycle logging off
     * again; "write" and "flush" do not check it.
     */
    private boolean initialized = false;
    /**
     * -1 stands for no offset; setTimeOffset stores -1 when Dart sends 0.
     */
    private long timeOffset = -1;
    /**
     * Static, so every plugin instance shares it; both methods ignore their arguments, so nothing
     * is sent through this stream.
     */
    private static EventChannel.StreamHandler nativeToDartHandler = new EventChannel.StreamHandler() {
        @Override
        public void onListen(Object args, EventChannel.EventSink reply) {
        }
        @Override
        public void onCancel(Object o) {
        }
    };
    
    /**
     * Registered on the Application, so it fires for every activity in the process, not only the
     * Flutter one; only started and stopped do anything.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
        
        @Override
        public void onActivityStarted(Activity activity) {
            if (!initialized) {
                return;
            }
            TLog.i("lifecyle", "FOREGROUND");
        }
        
        @Override
        public void onActivityResumed(Activity activity) {
        
        }
        
        @Override
        public void onActivityPaused(Activity activity) {
        
        }
        
        @Override
        public void onActivityStopped(Activity activity) {
            if (!initialized) {
                return;
            }
            
            TLog.i(TAG, "BACKGROUND");
            long start = System.currentTimeMillis();
            // Flushes on the thread delivering the callback, then reports how many milliseconds
            // that took via Log rather than TLog.
            TLog.appenderFlush(true);
            long elapse = System.currentTimeMillis() - start;
            Log.i(TAG, "sync takes:" + elapse);
        }
        
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
        
        @Override
        public void onActivityDestroyed(Activity activity) {
        
        }
    };
    /**
     * Per instance, so one engine's detach leaves the other engines' plugins working.
     */
    private Application application;
    
    
    private boolean initXlog(MethodCall call, MethodChannel.Result result) {
        // Fails when no engine or activity has attached yet, or after engine detach has cleared
        // application.
        if (context == null || application == null) {
            return false;
        }
        
        String xlogDir = call.argument("filePath");
        String prefix = call.argument("fileName");
        String pubKey = call.argument("pubKey");
        // Example: a null or empty fileName becomes the prefix "app".
        prefix = TextUtils.isEmpty(prefix) ? "app" : prefix;
        // Dart must send level and debug; an absent value throws NullPointerException on unboxing
        // instead of returning false.
        int level = call.argument("level");
        // a "log/verbose" marker in external files enables debug logging as well
        boolean verboseExists = new File(context.getExternalFilesDir(null), "log/verbose").exists();
        // Either source enables debug: Dart sending false still yields true when the marker file
        // exists.
        boolean debug = (Boolean) call.argument("debug") || verboseExists;
        if (TextUtils.isEmpty(pubKey)) {
            pubKey = "";
        }
        Context ctx = context != null ? context : application;
        // Example: a null or empty filePath puts logs in the files directory under "/xlog"; any
        // other value is used as given.
        String cacheDir = TextUtils.isEmpty(xlogDir) ? ctx.getFilesDir() + "/xlog" : xlogDir;
        TLog.enableFileAppender(ctx, debug, cacheDir, prefix,
                0, 0);
        
        Level tlevel = Level.INFO;
        // Dart's level indexes Level.values(); out-of-range values, e.g. -1 or values().length,
        // fall back to INFO.
        if (level < Level.values().length && level >= 0) {
            tlevel = Level.values()[level];
        }
        TLog.setLevel(tlevel);
        TLog.i(TAG, "init xlog debug flag:" + debug + ", level:" + level + ", tlogLevel:"
                + tlevel + ", pubKey:" + pubKey + ",cachePath:" + cacheDir);
        
        return true;
    }
    
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        setupChannels(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext());
    }
    
    private void setupChannels(BinaryMessenger messenger, Context context) {
        // Both fields come from the binding's application context; onAttachedToActivity later
        // replaces them with the activity's application.
        application = (Application) context.getApplicationContext();
        this.context = context.getApplicationContext();
        channel = new MethodChannel(messenger, "meemo_flutter_flog");
        channel.setMethodCallHandler(this);
        // The EventChannel object itself is not kept; only the shared handler is attached to it.
        new EventChannel(messenger, "flutter_flog_native_to_dart").setStreamHandler(nativeToDartHandler);
    }
    
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
        case "init":{
            // Replies with an error whenever initXlog returns false, that is, when context or
            // application is missing.
            initialized = initXlog(call, result);
            if (initialized) {
                result.success("");
            } else {
                result.error("ArgumentInvalid", "init failed because context is null", null);
            }
            break;
        }
        
        case "write":{
            // Success is sent even when writeLog drops the message for an unmatched level.
            writeLog(call, result);
            result.success("");
            break;
        }
        case "flush":{
            TLog.appenderFlush(true);
            result.success("");
            break;
        }
        case "setTimeOffset": {
            // toString lets Dart send the value as int, long or numeric string; an absent argument
            // throws NullPointerException and non-numeric text throws NumberFormatException.
            long millisecond = Long.parseLong(call.argument("millisecond").toString());
            // Example: 0 is stored as -1, the no-offset value, while 3600000 is stored unchanged.
            if (millisecond == 0) {
                timeOffset = -1;
            } else {
                timeOffset = millisecond;
            }
            result.success("");
            break;
        }
        case "getLogFilePath": {
            String xlogPath = "not implementation";
            Log.i(TAG, "xlogPath=" + xlogPath);
            result.success(xlogPath);
            break;
        }
        default:
            result.notImplemented();
        }
    }
    
    private void writeLog(MethodCall call, MethodChannel.Result result) {
        int level = call.argument("level");
        String tag = call.argument("tag");
        String text = call.argument("text");
        // Values at or below VERBOSE's ordinal go to verbose and FATAL shares the error path. Any
        // other value, e.g. one greater than every listed ordinal, logs nothing.
        if (level <= Level.VERBOSE.ordinal()) {
            TLog.v(tag, text);
        } else if (level == Level.DEBUG.ordinal()) {
            TLog.d(tag, text);
        } else if (level == Level.INFO.ordinal()) {
            TLog.i(tag, text);
        } else if (level == Level.WARN.ordinal()) {
            TLog.w(tag, text);
        } else if (level == Level.ERROR.ordinal() || level == Level.FATAL.ordinal()) {
            TLog.e(tag, text);
        }
    }
    
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // context is kept. Only channel and the application are cleared.
        channel.setMethodCallHandler(null);
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        channel = null;
        application = null;
    }
    
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Log.i(TAG, "onAttachedToActivity");
        this.application = binding.getActivity().getApplication();
        this.context = application.getApplicationContext();
        // Runs on attach and on reattach; only onDetachedFromEngine unregisters the one copy.
        registerLifecycleCallbacks();
    }
    
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The callbacks stay registered across the config change; reattach registers them again
        // through registerLifecycleCallbacks.
        Log.i(TAG,"onDetachedFromActivityForConfigChanges");
        
    }
    
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Log.i(TAG,"onReattachedToActivityForConfigChanges");
        this.application = binding.getActivity().getApplication();
        this.context = application.getApplicationContext();
        registerLifecycleCallbacks();
    }
    
    @Override
    public void onDetachedFromActivity() {
        // Leaves application and context set, so "init" can still succeed after the activity goes.
        Log.i(TAG,"onDetachedFromActivity");
        
    }
    
    /**
     * Requires application to be non-null; both callers set it just before calling.
     */
    private void registerLifecycleCallbacks() {
        // A reattach registers no second copy.
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
