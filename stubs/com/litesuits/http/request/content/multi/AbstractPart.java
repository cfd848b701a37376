/* Stand-in for a part of LiteHttp's multipart body (see LiteHttp.java). */
package com.litesuits.http.request.content.multi;

import java.io.IOException;

public abstract class AbstractPart {
    String name;
    /** Header text that follows the part's name in its Content-Disposition line. */
    String header;

    AbstractPart(String name, String header) {
        this.name = name;
        this.header = header;
    }

    abstract byte[] getBytes() throws IOException;
}
