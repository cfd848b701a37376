/* Stand-in for LiteHttp's HttpMethods (see LiteHttp.java). */
package com.litesuits.http.request.param;

public enum HttpMethods {
    Get, Post
}
