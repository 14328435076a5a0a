package com.dorriro.fluttercurlplugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Traces the route to one host on a worker thread by pinging it with a growing TTL, and posts the
 * hops, or an error, as JSON through the plugin channel.
 */
public class TracerouteWithPing implements Runnable {

    private static final int PingWaitSeconds = 2;
    // "From A.B.C.D icmp_seq=1 Time to live exceeded" or "64 bytes from A.B.C.D: icmp_seq=1 ..."
    private static final Pattern ReplyFrom = Pattern.compile("(?:^From | bytes from )([0-9.]+)");

    private String host = "";
    private int maxTTL;
    private long timeout;
    private List<TracerouteContainer> traces = new ArrayList<TracerouteContainer>();
    private long startTime;

    public TracerouteWithPing(String host, int maxTTL, long timeout) {
        this.host = host;
        this.maxTTL = maxTTL;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        startTime = System.nanoTime();
        String errMsg = null;
        try {
            String ip = InetAddress.getByName(host).getHostAddress();
            for (int ttl = 1; ttl <= maxTTL && !Thread.currentThread().isInterrupted(); ttl++) {
                long left = timeout - (long) elapsedMilliSeconds(startTime);
                if (left <= 0) {
                    break;
                }
                long hopStart = System.nanoTime();
                String hop = ping(ip, ttl, (int) Math.min(PingWaitSeconds, (left + 999) / 1000));
                traces.add(new TracerouteContainer(hop == null ? "*" : hop, elapsedMilliSeconds(hopStart)));
                if (ip.equals(hop)) {
                    break;
                }
            }
        } catch (IOException e) {
            // The host did not resolve (UnknownHostException) or ping could not be run.
            errMsg = e.toString();
        } catch (InterruptedException e) {
            // ClearTaskThread: the hops found so far are kept.
        }
        returnResult(errMsg);
    }

    /** Pings once with the given TTL and returns the address that answered, or null. */
    private String ping(String ip, int ttl, int waitSeconds) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("ping", "-n", "-c", "1", "-t", String.valueOf(ttl),
                "-W", String.valueOf(waitSeconds), ip).redirectErrorStream(true).start();
        String from = null;
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                Matcher matcher = ReplyFrom.matcher(line);
                if (from == null && matcher.find()) {
                    from = matcher.group(1);
                }
            }
            // ping exits with 1 when nothing answered, and with 2 when it could not ping at all.
            if (process.waitFor() > 1) {
                throw new IOException(output.toString().trim());
            }
        } finally {
            process.destroy();
        }
        return from;
    }

    private static double elapsedMilliSeconds(long startNano) {
        return (System.nanoTime() - startNano) / 1000000D;
    }

    private void returnResult(String errMsg) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("threadID", String.valueOf(Thread.currentThread().getId()));
        try {
            JSONObject resultDataJO = new JSONObject();
            if (errMsg != null) {
                resultDataJO.put("ErrMsg", errMsg);
            } else {
                String info = "";
                for (TracerouteContainer trace : traces) {
                    info = info + trace.toString();
                }
                resultDataJO.put("Info", info);
                resultDataJO.put("Time", elapsedMilliSeconds(startTime));
            }
            map.put("result", resultDataJO.toString());
        } catch (JSONException e) {
            map.put("result", "{\"ErrMsg\":\"" + e.toString() + "\"}");
        }
        FlutterCurlPlugin.postResult(map);
    }
}
