package com.solleza.fresh.mall.network.http;

import android.content.Context;

import com.litesuits.http.HttpConfig;
import com.litesuits.http.LiteHttp;

/**
 * @describe LiteHttp manager
 */

public class LiteHttpManager {

    private static LiteHttpManager instance;

    private LiteHttp liteHttp;

    private LiteHttpManager(Context context) {
        liteHttp = LiteHttp.newApacheHttpClient(new HttpConfig(context)
                .setDebugged(true)               // log output when debugged
                .setDetectNetwork(true)          // detect network before connect
                .setDoStatistics(true)           // statistics of time cost
                .setUserAgent("Mozilla/5.0 (...)")// set custom User-Agent
                .setTimeOut(10000, 10000));      // connect to read timeout, in millisecond.
    }

    /**
     * Synchronized so that concurrent first calls build a single client. Only the first caller's
     * context is kept; later context arguments are ignored.
     */
    public static synchronized LiteHttpManager getInstance(Context context) {
        if (instance == null) {
            instance = new LiteHttpManager(context);
        }
        return instance;
    }

    /**
     * Every caller shares this one client and its settings.
     */
    public LiteHttp getLiteHttp() {
        return liteHttp;
    }
}
