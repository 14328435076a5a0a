/*
 * Holds one traceroute hop, the address reached and its total time, as a serializable value with
 * no setters.
 */
package com.dorriro.fluttercurlplugin;

import java.io.Serializable;

public class TracerouteContainer implements Serializable {
    private static final long serialVersionUID = 1034744411998219581L;

    private String ip;
    private double totalTime;

    public TracerouteContainer(String ip, double totalTime) {
        this.ip = ip;
        this.totalTime = totalTime;
    }

    public String getIp() {
        return ip;
    }

    public double getTime() {
        return totalTime;
    }

    @Override
    public String toString() {
        // Each string ends with a newline, so joined hops come out one per line.
        return "Traceroute : ip : " + ip + " totalTime: " + totalTime + "\n";
    }
}
