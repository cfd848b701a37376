/* Stand-in for LiteHttp's FilePart (see LiteHttp.java): a file field. */
package com.litesuits.http.request.content.multi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FilePart extends AbstractPart {
    private File file;

    public FilePart(String name, File file, String mimeType) {
        super(name, "; filename=\"" + file.getName() + "\"\r\nContent-Type: " + mimeType);
        this.file = file;
    }

    @Override
    byte[] getBytes() throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bs = new byte[(int) in.length()];
            in.readFully(bs);
            return bs;
        }
    }
}
