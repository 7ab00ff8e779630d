// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter embedding is not served).
// Messages are the values the channels exchange, unencoded (no ByteBuffer codec).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }
}
