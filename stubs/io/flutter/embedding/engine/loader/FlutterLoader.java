// Stand-in for Flutter's io.flutter.embedding.engine.loader.FlutterLoader (the Flutter embedding is not
// served), with the setters of the app's engine build: the Dart VM leak switch, the flutter_assets
// folder and the two snapshot data files. A FlutterEngine starts with the switches they give.
package io.flutter.embedding.engine.loader;

import java.util.ArrayList;
import java.util.List;

public class FlutterLoader {
    private boolean leakVM = true;
    private String flutterAssetsDir = "flutter_assets";
    private String vmSnapshotData;
    private String isolateSnapshotData;

    public void setLeakVM(boolean leakVM) {
        this.leakVM = leakVM;
    }

    public void setFlutterAssetsDir(String flutterAssetsDir) {
        this.flutterAssetsDir = flutterAssetsDir;
    }

    public void setVmSnapshotData(String vmSnapshotData) {
        this.vmSnapshotData = vmSnapshotData;
    }

    public void setIsolateSnapshotData(String isolateSnapshotData) {
        this.isolateSnapshotData = isolateSnapshotData;
    }

    public List<String> getShellArgs() {
        List<String> args = new ArrayList<>();
        args.add("--flutter-assets-dir=" + flutterAssetsDir);
        args.add("--leak-vm=" + leakVM);
        if (vmSnapshotData != null) {
            args.add("--vm-snapshot-data=" + vmSnapshotData);
        }
        if (isolateSnapshotData != null) {
            args.add("--isolate-snapshot-data=" + isolateSnapshotData);
        }
        return args;
    }
}
