/* Stand-in for LiteHttp's Response (see LiteHttp.java). */
package com.litesuits.http.response;

public class Response<T> {
    private String url;
    private int statusCode;
    private T result;
    private boolean cacheHit;

    public Response(String url) {
        this.url = url;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setResult(T result, boolean cacheHit) {
        this.result = result;
        this.cacheHit = cacheHit;
    }

    public T getResult() {
        return result;
    }

    public boolean isCacheHit() {
        return cacheHit;
    }

    public void printInfo() {
        System.out.println(url + " -> " + statusCode + (cacheHit ? " (cache) " : " ") + result);
    }
}
