/* Stand-in for LiteHttp's CacheMode (see LiteHttp.java). */
package com.litesuits.http.request.param;

public enum CacheMode {
    NetFirst
}
