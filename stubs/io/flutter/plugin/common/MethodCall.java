// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter embedding is not served).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // Arguments that are not a Map throw ClassCastException here, while Flutter's MethodCall
        // also reads JSONObject arguments.
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
