// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (the Flutter embedding is not
// served): the engine's messenger. There is no Dart VM: getDartSide() is the messenger the Dart side
// talks through (tests and the README example play it). A message is handed to the handler the other
// side registered for its channel name; with none, the reply is empty (null).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger dartSide = new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(platformHandlers, channel, message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            register(dartHandlers, channel, handler);
        }
    };

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        register(platformHandlers, channel, handler);
    }

    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    private static void register(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : r -> { };
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
