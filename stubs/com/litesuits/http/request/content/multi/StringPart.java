/* Stand-in for LiteHttp's StringPart (see LiteHttp.java): a text field. */
package com.litesuits.http.request.content.multi;

import java.nio.charset.StandardCharsets;

public class StringPart extends AbstractPart {
    private String value;

    public StringPart(String name, String value) {
        super(name, "");
        this.value = value;
    }

    @Override
    byte[] getBytes() {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
