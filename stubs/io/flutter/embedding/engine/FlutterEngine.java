// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine (the Flutter embedding is not
// served): its messenger and plugin registry. It starts with the switches FlutterLoader gives.
package io.flutter.embedding.engine;

import android.content.Context;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        Log.i("FlutterEngine", "start with " + FlutterInjector.instance().flutterLoader().getShellArgs());
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
