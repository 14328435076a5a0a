/*
 * Resolves a host name to all its addresses on a worker thread, with a timeout in milliseconds,
 * and posts a JSON result to Dart through FlutterCurlPlugin.postResult. run records a start time,
 * stores the lookup outcome through setIpAddressArr, and then returnResult builds the reply. On
 * success the reply has Info, the addresses joined by ';', and Time in milliseconds; on failure it
 * has ErrMsg.
 */
package com.dorriro.fluttercurlplugin;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HostParser implements Runnable {

    private String host = "";
    private long timeout;
    /**
     * Stays null when the lookup returned no addresses; a single non-IP entry holds an error text
     * instead.
     */
    private String[] ipAddressArr = null;
    private long startTime;

    //通过指定超时时间创建一个客户端
    public HostParser(String host, long timeout) {
        this.host = host;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        startTime = System.nanoTime();

        //解析DNS地址
        setIpAddressArr(parseHostGetIPAddress());
        returnResult();
    }

    public synchronized void returnResult() {
        long timeNanoEnd = System.nanoTime();
        // Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5.
        float totalTimeInMilliSeconds = ((float) (timeNanoEnd - startTime)) / 1000000F;

        Map<String, String> map = new HashMap<String, String>();
        // This runs on the worker thread, so the id matches the one onMethodCall replied with.
        map.put("threadID", String.valueOf(Thread.currentThread().getId()));
        try {
            JSONObject resultDataJO = new JSONObject();

            if (ipAddressArr == null) {
                resultDataJO.put("ErrMsg", "dns fail");
            } else {

                System.out.printf("dns num:%d", ipAddressArr.length);
                // A lone entry that is_ip rejects is the exception text from
                // parseHostGetIPAddress, sent as ErrMsg with no Time.
                if (ipAddressArr.length == 1 && !Common.is_ip(ipAddressArr[0])) {
                    System.out.print("dns ip:" + ipAddressArr[0]);
                    resultDataJO.put("ErrMsg", ipAddressArr[0]);
                } else {
                    //成功
                    String info = "";
                    for (int i = 0; i < ipAddressArr.length; i++) {
                        if (i != 0) {
                            info = info + ";";
                        }
                        info = info + ipAddressArr[i];
                    }
                    resultDataJO.put("Info", info);
                    resultDataJO.put("Time", totalTimeInMilliSeconds);
                }
            }
            map.put("result", resultDataJO.toString());
        } catch (JSONException e) {
            map.put("result", "{\"ErrMsg\":\"" + e.toString() + "\"}");
        }
        FlutterCurlPlugin.postResult(map);
    }

    //设置IP地址
    public synchronized void setIpAddressArr(String[] ipAddressArr) {
        this.ipAddressArr = ipAddressArr;
    }

    //解析IP地址列表
    private String[] parseHostGetIPAddress() {
        String[] ipAddressesArr = null;
        try {
            FutureTask<List<InetAddress>> task = new FutureTask<List<InetAddress>>(new Callable<List<InetAddress>>() {
                @Override
                public List<InetAddress> call() throws Exception {
                    return Arrays.asList(InetAddress.getAllByName(host));
                }
            });
            // The lookup runs on its own thread so that the wait below can give up after timeout.
            new Thread(task).start();

            // Throws TimeoutException after timeout ms, ExecutionException if the lookup failed,
            // or InterruptedException if this thread is interrupted; the lookup thread is not
            // cancelled on timeout.
            List<InetAddress> addressList = task.get(this.timeout, TimeUnit.MILLISECONDS);
            if (addressList != null && addressList.size() > 0) {
                ipAddressesArr = new String[addressList.size()];
                for (int i = 0; i < addressList.size(); i++) {
                    ipAddressesArr[i] = addressList.get(i).getHostAddress();
                }
            }
        } catch (Exception e1) {
            // Every failure becomes a one-element array holding the exception's text, which
            // returnResult reports as ErrMsg.
            UnknownHostException unknownHost = new UnknownHostException("Broken system behaviour for dns lookup of " + host);
            unknownHost.initCause(e1);
            ipAddressesArr = new String[1];
            ipAddressesArr[0] = unknownHost.toString();
        }
        return ipAddressesArr;
    }
}
