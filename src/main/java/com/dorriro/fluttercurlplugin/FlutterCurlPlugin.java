/*
 * Serves the "flutter_curl_plugin" method channel. Each request method (doCURLRequest, DNS,
 * TraceRT) checks its arguments, builds a Runnable, starts it on a new thread and replies at once
 * with that thread's id. The worker later sends its outcome through postResult as a "testResult"
 * call carrying the same id, so Dart can pair the two. Threads started with clientTask true go
 * into a shared static list, which ClearTaskThread interrupts and empties. The channel is a static
 * field set by registerWith, which must run before any worker posts a result.
 */
package com.dorriro.fluttercurlplugin;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Map;

/**
 * FlutterCurlPlugin
 */
public class FlutterCurlPlugin implements MethodChannel.MethodCallHandler {

    /**
     * Default hop limit for TraceRT when no MaxTTL argument is given.
     */
    private static final int TraceRTMaxTTL = 64;
    /**
     * Defaults in milliseconds: 30000 for TraceRT and, on the next line, 5000 for DNS; callers
     * override them with Timeout given in seconds.
     */
    private static final int TraceTimeout = 1000 * 30;
    private static final int DNSTimeout = 1000 * 5;

    private static MethodChannel channel;
    /**
     * Shared by all plugin instances; holds only threads started with clientTask true, until
     * ClearTaskThread empties it.
     */
    private static ArrayList<Thread> clientTaskThreads = new ArrayList<Thread>();

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), "flutter_curl_plugin");
        channel.setMethodCallHandler(new FlutterCurlPlugin());
    }

    public static MethodChannel getChannel() {
        return channel;
    }

    /**
     * Posts a worker's result to Dart as a "testResult" call. The engine takes channel calls on the
     * main thread only, so the call is made there.
     */
    static void postResult(final Map<String, String> result) {
        final MethodChannel target = getChannel();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.invokeMethod("testResult", result);
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        boolean isClientTask = false;
        if (call.hasArgument("clientTask")) {
            // Any value whose text is "true", in any letter case, turns tracking on; a missing
            // argument or any other value leaves it false.
            isClientTask = Boolean.valueOf(String.valueOf((Object) call.argument("clientTask")));
        }

        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("doCURLRequest")) {
            if (call.hasArgument("reqInfo")) {
                String reqInfo = String.valueOf((Object) call.argument("reqInfo"));
                // String.valueOf turns a null argument into "null", so this test catches a null
                // reqInfo and also the literal text "null".
                if (reqInfo.equals("null")) {
                    result.error("invalid request info", "", null);
                } else {
                    getHttp(reqInfo, result, isClientTask);
                }
            } else {
                result.error("empty request info", "", null);
            }
        } else if (call.method.equals("DNS")) {
            if (call.hasArgument("Host")) {
                String host = String.valueOf((Object) call.argument("Host"));
                if (host.equals("null")) {
                    result.error("invalid host info", "", null);
                } else {
                    int dnsTimeout = DNSTimeout;
                    if (call.hasArgument("Timeout")) {
                        // Timeout arrives in whole seconds, e.g. 3 becomes 3000 ms; a value that
                        // is not an integer makes parseInt throw out of this method.
                        dnsTimeout = Integer.parseInt(String.valueOf((Object) call.argument("Timeout"))) * 1000;
                    }
                    getIPAddressArr(host, dnsTimeout, result, isClientTask);
                }
            } else {
                result.error("empty request info", "", null);
            }
        } else if (call.method.equals("TraceRT")) {
            if (call.hasArgument("Host")) {
                String host = String.valueOf((Object) call.argument("Host"));
                if (host.equals("null")) {
                    result.error("invalid host info", "", null);
                } else {
                    int maxttl = TraceRTMaxTTL;
                    if (call.hasArgument("MaxTTL")) {
                        maxttl = Integer.parseInt(String.valueOf((Object) call.argument("MaxTTL")));
                    }
                    long timeout = TraceTimeout;
                    if (call.hasArgument("Timeout")) {
                        timeout = Integer.parseInt(String.valueOf((Object) call.argument("Timeout"))) * 1000;
                    }
                    getTraceRT(host, maxttl, timeout, result, isClientTask);
                }
            } else {
                result.error("empty request info", "", null);
            }
        } else if (call.method.equals("ClearTaskThread")) {
            try {
                // The count is taken before clearing, so it includes threads that had already
                // finished.
                int clearCount = clientTaskThreads.size();
                for (int i = 0; i < clientTaskThreads.size(); i++) {
                    if(clientTaskThreads.get(i)!=null){
                        // interrupt only sets the thread's interrupt status; a worker stops only
                        // if its own code reacts to it.
                        clientTaskThreads.get(i).interrupt();
                    }
                }
                // Cleared after interrupting, so later calls start from an empty list.
                clientTaskThreads.clear();
                result.success(clearCount + " threads cleared");
            } catch (Exception e) {
                e.printStackTrace();
                result.error(e.toString(), "", null);
            }
        } else {
            result.notImplemented();
        }
    }

    private void getIPAddressArr(String host, int timeout, MethodChannel.Result result, boolean isClientTask) {
        try {
            HostParser lookup = new HostParser(host, timeout);
            Thread thread = new Thread(lookup);
            if (isClientTask) {
                clientTaskThreads.add(thread);
            }
            // The id is sent before start. It equals Thread.currentThread().getId() inside the
            // worker, which is the threadID that HostParser puts in its result.
            result.success(String.valueOf(thread.getId()));
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            result.error(e.toString(), "", null);
        }
    }

    private void getTraceRT(String host, int maxttl, long timeout, MethodChannel.Result result, boolean isClientTask) {
        try {
            TracerouteWithPing traceRT = new TracerouteWithPing(host, maxttl, timeout);
            Thread thread = new Thread(traceRT);
            if (isClientTask) {
                clientTaskThreads.add(thread);
            }
            // Replies with the id Dart will match against the later testResult.
            result.success(String.valueOf(thread.getId()));
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            result.error(e.toString(), "", null);
        }
    }

    private void getHttp(String reqInfo, MethodChannel.Result result, boolean isClientTask) {
        try {
            CurlJava curlJava = new CurlJava(reqInfo);
            Thread thread = new Thread(curlJava);

            if (isClientTask) {
                clientTaskThreads.add(thread);
            }
            // Same pattern: the id sent here is the one CurlJava.run puts in its result map.
            result.success(String.valueOf(thread.getId()));
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            result.error(e.toString(), "", null);
        }
    }
}
