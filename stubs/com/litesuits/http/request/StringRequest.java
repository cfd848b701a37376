/* Stand-in for LiteHttp's StringRequest (see LiteHttp.java): the answer as UTF-8 text. */
package com.litesuits.http.request;

public class StringRequest extends AbstractRequest<String> {
    public StringRequest(String url) {
        super(url);
    }

    @Override
    public String parse(byte[] body) {
        return new String(body, java.nio.charset.StandardCharsets.UTF_8);
    }
}
