/* Stand-in for LiteHttp's AbstractRequest (see LiteHttp.java). */
package com.litesuits.http.request;

import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.content.multi.MultipartBody;
import com.litesuits.http.request.param.HttpMethods;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class AbstractRequest<T> {
    private String url;
    private HttpMethods method = HttpMethods.Get;
    private HttpListener<T> httpListener;
    private MultipartBody httpBody;

    protected AbstractRequest(String url) {
        this.url = url;
    }

    public AbstractRequest<T> addUrlParam(String key, String value) {
        try {
            url += (url.indexOf('?') == -1 ? "?" : "&") + key + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public AbstractRequest<T> setMethod(HttpMethods method) {
        this.method = method;
        return this;
    }

    public AbstractRequest<T> setHttpListener(HttpListener<T> httpListener) {
        this.httpListener = httpListener;
        return this;
    }

    public AbstractRequest<T> setHttpBody(MultipartBody httpBody) {
        this.httpBody = httpBody;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethods getMethod() {
        return method;
    }

    public HttpListener<T> getHttpListener() {
        return httpListener;
    }

    public MultipartBody getHttpBody() {
        return httpBody;
    }

    /** Turns the answer's bytes into the result. */
    public abstract T parse(byte[] body) throws IOException;
}
