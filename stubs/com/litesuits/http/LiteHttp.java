/*
 * Stand-in for the LiteHttp library (com.litesuits.http), which no registry serves: our own small
 * replacement with only the members that the app calls. It does real HTTP with HttpURLConnection on
 * a thread of its own and calls the listener on the main thread; it reports no progress.
 */
package com.litesuits.http;

import android.os.Handler;
import android.os.Looper;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.content.multi.MultipartBody;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

public class LiteHttp {
    private HttpConfig config;

    private LiteHttp(HttpConfig config) {
        this.config = config;
    }

    public static LiteHttp newApacheHttpClient(HttpConfig config) {
        return new LiteHttp(config);
    }

    public <T> void executeAsync(final AbstractRequest<T> request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Response<T> response = new Response<>(request.getUrl());
                HttpException error = null;
                // NetFirst: a good answer is kept under its URL and given back when the network fails
                File cache = config != null && config.cacheMode == CacheMode.NetFirst
                        ? new File(config.cacheDir, UUID.nameUUIDFromBytes(request.getUrl().getBytes()).toString()) : null;
                try {
                    byte[] body = connect(request, response);
                    if (cache != null) {
                        cache.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(cache)) {
                            out.write(body);
                        }
                    }
                    response.setResult(request.parse(body), false);
                } catch (IOException e) {
                    try {
                        if (cache == null || !cache.exists()) {
                            throw e;
                        }
                        response.setResult(request.parse(readAll(new FileInputStream(cache))), true);
                    } catch (IOException notCached) {
                        error = new HttpException(notCached);
                    }
                }
                final HttpException failure = error;
                final HttpListener<T> listener = request.getHttpListener();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            listener.onSuccess(response.getResult(), response);
                        } else {
                            listener.onFailure(failure, response);
                        }
                    }
                });
            }
        }).start();
    }

    private static byte[] connect(AbstractRequest<?> request, Response<?> response) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setRequestMethod(request.getMethod().name().toUpperCase(Locale.US));
        MultipartBody body = request.getHttpBody();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.getContentType());
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
        }
        response.setStatusCode(connection.getResponseCode());
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return readAll(connection.getInputStream());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
