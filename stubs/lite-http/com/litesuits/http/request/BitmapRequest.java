// Stand-in for lite-http's BitmapRequest: saves the answer to a file and decodes it as a picture.
package com.litesuits.http.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BitmapRequest extends AbstractRequest<Bitmap> {
    private final String savePath;

    public BitmapRequest(String url, String savePath) {
        super(url);
        this.savePath = savePath;
    }

    @Override
    public Bitmap read(InputStream in) throws IOException {
        File file = new File(savePath);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Bitmap bitmap = BitmapFactory.decodeFile(savePath);
        if (bitmap == null) throw new IOException("not a picture: " + getUrl());
        return bitmap;
    }
}
