/* Stand-in for LiteHttp's FileRequest (see LiteHttp.java): the answer written to savePath. */
package com.litesuits.http.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileRequest extends AbstractRequest<File> {
    private File file;

    public FileRequest(String url, String savePath) {
        super(url);
        file = new File(savePath);
    }

    @Override
    public File parse(byte[] body) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        return file;
    }
}
