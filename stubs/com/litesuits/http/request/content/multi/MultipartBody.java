/* Stand-in for LiteHttp's MultipartBody (see LiteHttp.java): a multipart/form-data body. */
package com.litesuits.http.request.content.multi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartBody {
    private String boundary = UUID.randomUUID().toString();
    private List<AbstractPart> parts = new ArrayList<>();

    public MultipartBody addPart(AbstractPart part) {
        parts.add(part);
        return this;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (AbstractPart part : parts) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name + "\""
                    + part.header + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(part.getBytes());
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
