// Stand-in for GalleryFinal: picks the newest picture in the device's Pictures folder (no gallery screen) and hands its path on.
package cn.finalteam.galleryfinal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GalleryFinal {
    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    /**
     * The callback runs before this returns, unlike GalleryFinal, which answers once its picker
     * screen closes.
     */
    public static void openGallerySingle(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        File photo = newest(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), null);
        if (photo == null) {
            callback.onHanlderFailure(requestCode, "No picture found");
            return;
        }
        try {
            String path = config.cropSquare ? cropSquare(photo) : photo.getAbsolutePath();
            callback.onHanlderSuccess(requestCode, Collections.singletonList(new PhotoInfo(path)));
        } catch (IOException e) {
            callback.onHanlderFailure(requestCode, String.valueOf(e.getMessage()));
        }
    }

    private static File newest(File dir, File best) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                best = newest(f, best);
            } else if (f.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|webp|gif|bmp)")
                    && (best == null || f.lastModified() > best.lastModified())) {
                best = f;
            }
        }
        return best;
    }

    private static String cropSquare(File photo) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        if (bitmap == null) throw new IOException("Not a picture: " + photo);
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        File out = File.createTempFile("crop", ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return out.getAbsolutePath();
    }
}
