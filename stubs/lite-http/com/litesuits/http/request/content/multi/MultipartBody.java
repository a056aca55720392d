// Stand-in for lite-http's MultipartBody: a multipart/form-data body of file parts.
package com.litesuits.http.request.content.multi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MultipartBody {
    private final String boundary = "----LiteHttpBoundary" + System.nanoTime();
    private final List<FilePart> parts = new ArrayList<>();

    /**
     * Only file parts fit; lite-http's body also takes string and byte parts.
     */
    public MultipartBody addPart(FilePart part) {
        parts.add(part);
        return this;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (FilePart p : parts) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.key + "\"; filename=\""
                    + p.file.getName() + "\"\r\nContent-Type: " + p.mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            Files.copy(p.file.toPath(), out);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
