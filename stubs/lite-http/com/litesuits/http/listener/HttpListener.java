// Stand-in for lite-http's HttpListener: hears a request's outcome, always on the main thread.
package com.litesuits.http.listener;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;

public abstract class HttpListener<T> {
    public HttpListener() {
    }

    /** The flags choose threads and progress calls in the library; here delivery is always on the main thread. */
    public HttpListener(boolean runOnUiThread, boolean readingNotify, boolean uploadingNotify) {
    }

    public void onSuccess(T data, Response<T> response) {
    }

    public void onFailure(HttpException e, Response<T> response) {
    }
}
