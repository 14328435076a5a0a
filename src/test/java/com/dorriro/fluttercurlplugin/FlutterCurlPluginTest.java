/*
 * Drives the plug-in through the stub messenger the way a Flutter app would. The call helper sends
 * a method call and returns the reply given during that send. For the task methods DNS, TraceRT
 * and doCURLRequest, that reply is a worker thread id, and result then waits for the testResult
 * the worker posts back. Tests that run curl requests start a local HttpServer through serve, and
 * two latches let a test hold a request open while it is in flight. Each test registers the
 * plug-in again on a new messenger, so each test has its own posted queue.
 */
package com.dorriro.fluttercurlplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls the plug-in over its channel as a Flutter app does, and reads what it posts back. */
@RunWith(RobolectricTestRunner.class)
public class FlutterCurlPluginTest {

    /**
     * Calls the plug-in posts back to the app side, in arrival order; result takes them one at a
     * time.
     */
    private final BlockingQueue<MethodCall> posted = new LinkedBlockingQueue<MethodCall>();
    private BinaryMessenger messenger;
    private HttpServer server;

    @Before
    public void register() {
        // Every call the plug-in sends with invokeMethod lands in posted, whatever channel name it
        // uses.
        messenger = new BinaryMessenger((channel, call) -> posted.add(call));
        FlutterCurlPlugin.registerWith(() -> messenger);
    }

    @After
    public void stopServer() {
        // Only serve sets server, so tests without an HTTP endpoint skip this; stop(0) does not
        // wait for open exchanges to finish.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * keysAndValues alternate key and value, so an odd count throws
     * ArrayIndexOutOfBoundsException; a null value is kept as a key mapped to null, which is not
     * the same as leaving the key out (compare the two synchronous DNS errors).
     */
    private String call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // An array so the anonymous Result can write to it; reply[0] is filled only if the handler
        // answers before send returns, otherwise call returns null.
        String[] reply = new String[1];
        messenger.send("flutter_curl_plugin", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = String.valueOf(result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode;
            }

            public void notImplemented() {
                reply[0] = "not implemented";
            }
        });
        return reply[0];
    }

    /** Runs the main looper until the worker with this thread id has posted its testResult. */
    private JSONObject result(String threadId) throws Exception {
        MethodCall call = null;
        // Waits up to 40 seconds in 100 ms polls; if nothing arrives, call stays null and the next
        // assertion fails with NullPointerException.
        for (long end = System.currentTimeMillis() + 40000; call == null && System.currentTimeMillis() < end; ) {
            // Runs the tasks queued on the main looper, the only thread on which the stub
            // messenger accepts invokeMethod.
            shadowOf(Looper.getMainLooper()).idle();
            call = posted.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("testResult", call.method);
        assertEquals(threadId, call.<String>argument("threadID"));
        return new JSONObject(call.<String>argument("result"));
    }

    private int serve(CountDownLatch entered, CountDownLatch release) throws Exception {
        // Port 0 lets the system choose a free port, which is read back on the last line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/x", exchange -> {
            entered.countDown();
            try {
                // Holds each request until release opens, for at most 30 seconds; with a latch of
                // count 0 it answers at once.
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, then still sends the response.
                Thread.currentThread().interrupt();
            }
            byte[] body = "served body".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    @Test
    public void getPlatformVersionRepliesAndroidRelease() {
        assertEquals("Android 15", call("getPlatformVersion"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("not implemented", call("Ping", "Host", "localhost"));
    }

    @Test
    public void dnsPostsTheAddressesUnderTheRepliedThreadId() throws Exception {
        String threadId = call("DNS", "Host", "localhost");
        JSONObject result = result(threadId);
        assertTrue(Arrays.asList(result.getString("Info").split(";")).contains("127.0.0.1"));
        assertTrue(result.getDouble("Time") >= 0);
    }

    @Test
    public void dnsErrors() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so the worker posts
        // ErrMsg; the two calls after it fail before any worker starts, giving an error reply
        // instead of a thread id.
        assertTrue(result(call("DNS", "Host", "nonexistent.invalid", "Timeout", 2)).has("ErrMsg"));
        assertEquals("error empty request info", call("DNS", "Timeout", 2));
        assertEquals("error invalid host info", call("DNS", "Host", null));
        assertFalse(Common.is_ip("www.example.co.uk"));
        assertFalse(Common.is_ip("10..0.1"));
    }

    @Test
    public void traceRtToLoopbackIsOneHop() throws Exception {
        String info = result(call("TraceRT", "Host", "127.0.0.1")).getString("Info");
        assertTrue(info, info.startsWith("Traceroute : ip : 127.0.0.1 totalTime: "));
        assertEquals(info, 1, info.split("\n").length);
        // With MaxTTL 0 the loop never runs, traces stays empty and Info is the empty string.
        assertEquals("", result(call("TraceRT", "Host", "127.0.0.1", "MaxTTL", 0)).getString("Info"));
    }

    @Test
    public void traceRtErrors() throws Exception {
        assertTrue(result(call("TraceRT", "Host", "nonexistent.invalid")).has("ErrMsg"));
        assertEquals("error empty request info", call("TraceRT", "MaxTTL", 3));
    }

    @Test
    public void curlRequestPostsCodeAndBody() throws Exception {
        int port = serve(new CountDownLatch(1), new CountDownLatch(0));
        String threadId = call("doCURLRequest", "reqInfo", "{\"Url\":\"http://127.0.0.1:" + port + "/x\"}");
        JSONObject result = result(threadId);
        assertEquals(200, result.getInt("Code"));
        assertEquals("served body", result.getString("Info"));
        assertTrue(result.getDouble("Time") >= 0);
    }

    @Test
    public void curlErrors() throws Exception {
        int closedPort;
        // The socket is closed before use, so nothing should be listening on that port and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "{\"Url\":\"http://127.0.0.1:" + closedPort + "/\",\"Timeout\":5}";
        assertTrue(result(call("doCURLRequest", "reqInfo", url)).has("ErrMsg"));
        // Without a Url the request still starts a worker, which reports ErrMsg; only a missing
        // reqInfo is refused synchronously.
        assertTrue(result(call("doCURLRequest", "reqInfo", "{\"Timeout\":5}")).has("ErrMsg"));
        assertEquals("error empty request info", call("doCURLRequest"));
    }

    @Test
    public void clearTaskThreadInterruptsTrackedWorkers() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String reqInfo = "{\"Url\":\"http://127.0.0.1:" + serve(entered, release) + "/x\"}";
        // Setting clientTask to "true" makes this worker one that ClearTaskThread counts.
        String threadId = call("doCURLRequest", "reqInfo", reqInfo, "clientTask", "true");
        // Waits until the request reaches the server, so the worker is blocked inside it when the
        // clear happens.
        assertTrue(entered.await(30, TimeUnit.SECONDS));

        assertEquals("1 threads cleared", call("ClearTaskThread"));
        // Finds the live thread whose id matches the reply, to check its interrupt flag.
        Thread worker = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> String.valueOf(thread.getId()).equals(threadId)).findFirst().get();
        assertTrue(worker.isInterrupted());
        // Lets the server answer so the worker can finish and post its testResult; after that no
        // tracked worker remains, so the next clear reports 0.
        release.countDown();
        result(threadId);
        assertEquals("0 threads cleared", call("ClearTaskThread"));
    }
}
