/*
 * Runs one native request on a worker thread and posts the returned string to Dart, tagged with
 * that thread's id.
 */
package com.dorriro.fluttercurlplugin;

import java.util.HashMap;
import java.util.Map;

public class CurlJava implements Runnable {
    static {
        // Loads the native library that implements doCURLRequest.
        System.loadLibrary("curl-java");
    }
    
    private String input;

    public CurlJava(String requestInfoStr) {
        this.input = requestInfoStr;
    }

    public native String doCURLRequest(String reqInfo);

    @Override
    public void run() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("threadID", String.valueOf(Thread.currentThread().getId()));
        map.put("result", doCURLRequest(input));
        FlutterCurlPlugin.postResult(map);
    }
}
