/* Stand-in for LiteHttp's HttpConfig (see LiteHttp.java): the cache folder and the cache mode. */
package com.litesuits.http;

import android.content.Context;

import com.litesuits.http.request.param.CacheMode;

import java.io.File;

public class HttpConfig {
    File cacheDir;
    CacheMode cacheMode;

    public HttpConfig(Context context) {
        cacheDir = new File(context.getCacheDir(), "lite-http");
    }

    public HttpConfig setDefaultCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }
}
