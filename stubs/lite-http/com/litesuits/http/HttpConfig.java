// Stand-in for lite-http's HttpConfig: the client settings (timeouts and User-Agent are used; the rest are kept).
package com.litesuits.http;

import android.content.Context;

public class HttpConfig {
    boolean debugged, detectNetwork, doStatistics;
    String userAgent;
    int connectTimeout = 20000, socketTimeout = 20000;

    /**
     * The context is ignored here; lite-http keeps it for network checks.
     */
    public HttpConfig(Context context) {
    }

    public HttpConfig setDebugged(boolean debugged) {
        this.debugged = debugged;
        return this;
    }

    public HttpConfig setDetectNetwork(boolean detectNetwork) {
        this.detectNetwork = detectNetwork;
        return this;
    }

    public HttpConfig setDoStatistics(boolean doStatistics) {
        this.doStatistics = doStatistics;
        return this;
    }

    public HttpConfig setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /** Milliseconds. */
    public HttpConfig setTimeOut(int connectTimeout, int socketTimeout) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        return this;
    }
}
