// Stand-in for lite-http's AbstractRequest: a URL, method, body and listener, and how to read the answer.
package com.litesuits.http.request;

import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.content.multi.MultipartBody;
import com.litesuits.http.request.param.HttpMethods;

import java.io.IOException;
import java.io.InputStream;

/**
 * Results come from each request's read method, where lite-http uses a separate DataParser.
 */
public abstract class AbstractRequest<T> {
    private final String url;
    private HttpMethods method = HttpMethods.Get;
    private MultipartBody body;
    private HttpListener<T> listener;

    protected AbstractRequest(String url) {
        this.url = url;
    }

    public AbstractRequest<T> setMethod(HttpMethods method) {
        this.method = method;
        return this;
    }

    public AbstractRequest<T> setHttpBody(MultipartBody body) {
        this.body = body;
        return this;
    }

    public AbstractRequest<T> setHttpListener(HttpListener<T> listener) {
        this.listener = listener;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethods getMethod() {
        return method;
    }

    public MultipartBody getHttpBody() {
        return body;
    }

    public HttpListener<T> getHttpListener() {
        return listener;
    }

    /** Turns the answer's body into the result. */
    public abstract T read(InputStream in) throws IOException;
}
