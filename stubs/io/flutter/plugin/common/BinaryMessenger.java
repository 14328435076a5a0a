// Stand-in for Flutter's engine (no registry here serves it): carries method calls between the app
// and the plug-in's channels inside this process, without a codec.
package io.flutter.plugin.common;

import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** The app's side of every channel: receives what a plug-in posts with invokeMethod. */
    public interface AppHandler {
        void onMethodCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final AppHandler app;

    public BinaryMessenger(AppHandler app) {
        this.app = app;
    }

    /** Hands a call from the app to the handler that the plug-in set on that channel. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void invokeMethod(String channel, MethodCall call) {
        // As in the engine, channel calls are taken on the platform main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("invokeMethod off the main thread: " + Thread.currentThread().getName());
        }
        app.onMethodCall(channel, call);
    }
}
