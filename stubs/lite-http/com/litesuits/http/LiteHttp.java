// Stand-in for lite-http's LiteHttp: runs a request through HttpURLConnection on its own thread and
// hands the outcome to the request's listener on the main thread.
package com.litesuits.http;

import android.os.Handler;
import android.os.Looper;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.content.multi.MultipartBody;
import com.litesuits.http.response.Response;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LiteHttp {
    private final HttpConfig config;
    private final Handler main = new Handler(Looper.getMainLooper());

    private LiteHttp(HttpConfig config) {
        this.config = config;
    }

    /** The name is the library's; the client here is HttpURLConnection. */
    public static LiteHttp newApacheHttpClient(HttpConfig config) {
        return new LiteHttp(config);
    }

    public <T> void executeAsync(final AbstractRequest<T> request) {
        // Each request gets a new thread; lite-http runs requests on its own executor pool.
        new Thread(() -> {
            int status = 0;
            T result = null;
            HttpException error = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                conn.setConnectTimeout(config.connectTimeout);
                conn.setReadTimeout(config.socketTimeout);
                conn.setRequestMethod(request.getMethod().name().toUpperCase());
                if (config.userAgent != null) conn.setRequestProperty("User-Agent", config.userAgent);
                MultipartBody body = request.getHttpBody();
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", body.getContentType());
                    try (OutputStream out = conn.getOutputStream()) {
                        body.writeTo(out);
                    }
                }
                status = conn.getResponseCode();
                if (status >= 400) {
                    error = new HttpException("HTTP " + status + " from " + request.getUrl(), null);
                } else {
                    try (InputStream in = conn.getInputStream()) {
                        result = request.read(in);
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                error = new HttpException(e.toString(), e);
            }
            final T data = result;
            final HttpException failure = error;
            final Response<T> response = new Response<>(request.getUrl(), status, failure);
            main.post(() -> {
                HttpListener<T> listener = request.getHttpListener();
                if (listener == null) return;
                // Only onSuccess or onFailure is called; lite-http also calls hooks such as
                // onStart and onEnd.
                if (failure == null) listener.onSuccess(data, response);
                else listener.onFailure(failure, response);
            });
        }).start();
    }
}
