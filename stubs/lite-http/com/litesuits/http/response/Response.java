// Stand-in for lite-http's Response: what came back for a request.
package com.litesuits.http.response;

import android.util.Log;

import com.litesuits.http.exception.HttpException;

public class Response<T> {
    private final String url;
    private final int httpStatus;
    private final HttpException exception;

    public Response(String url, int httpStatus, HttpException exception) {
        this.url = url;
        this.httpStatus = httpStatus;
        this.exception = exception;
    }

    public void printInfo() {
        Log.i("LiteHttp", url + " -> " + httpStatus + (exception == null ? "" : " " + exception.getMessage()));
    }
}
