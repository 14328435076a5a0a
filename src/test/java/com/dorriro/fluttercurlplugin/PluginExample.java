/*
 * Replays a list of calls against the plug-in, then polls for up to 60 seconds until every task
 * call that replied with a thread id has posted its testResult.
 */
package com.dorriro.fluttercurlplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays a Flutter app and its engine for the plug-in under Robolectric, sending each
 * call of the file named by -Dcalls (a method name, then optionally its arguments as one JSON
 * object) and printing the replies and every testResult. Not part of the test suite, whose class
 * names end in Test; run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        // Thread ids of task calls still waiting for their testResult; the reply callback adds
        // them and the app handler removes them.
        Set<String> started = ConcurrentHashMap.newKeySet();
        BinaryMessenger messenger = new BinaryMessenger((channel, call) -> {
            System.out.println(call.method + " threadID=" + call.argument("threadID") + " result=" + call.argument("result"));
            started.remove(call.<String>argument("threadID"));
        });
        FlutterCurlPlugin.registerWith(() -> messenger);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits at the first space only, so the JSON may itself contain spaces; a blank line
            // gives an empty name and is skipped.
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<String, Object>();
            if (parts.length > 1) {
                JSONObject json = new JSONObject(parts[1]);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // JSONObject.NULL becomes a real null, so a line such as DNS {"Host":null}
                    // reaches the plug-in as a Host key mapped to null.
                    arguments.put(key, json.isNull(key) ? null : json.get(key));
                }
            }
            // Only these methods reply with a thread id that a later testResult matches; other
            // replies are only printed.
            boolean isTask = Arrays.asList("DNS", "TraceRT", "doCURLRequest").contains(parts[0]);
            System.out.println("> " + line.trim());
            messenger.send("flutter_curl_plugin", new MethodCall(parts[0], arguments), new MethodChannel.Result() {
                public void success(Object result) {
                    if (isTask) {
                        started.add(String.valueOf(result));
                    }
                    System.out.println("reply: " + result);
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println("error: " + errorCode);
                }

                public void notImplemented() {
                    System.out.println("not implemented");
                }
            });
        }
        long deadline = System.currentTimeMillis() + 60000;
        // Idling the main looper lets queued invokeMethod calls reach the app handler, which
        // removes their ids.
        while (!started.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The remaining ids belong to workers whose result never came; the run still ends without
        // failing.
        if (!started.isEmpty()) {
            System.out.println("no testResult after 60 s from threads " + started);
        }
    }
}
