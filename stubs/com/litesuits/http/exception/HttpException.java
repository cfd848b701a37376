/* Stand-in for LiteHttp's HttpException (see LiteHttp.java). */
package com.litesuits.http.exception;

public class HttpException extends Exception {
    public HttpException(Throwable cause) {
        super(cause);
    }
}
