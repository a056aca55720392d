// Stand-in for the zxing demo's CaptureActivity (no camera here): scans the image file named by the intent extra
// or system property "scan.image" with zxing core, once a second until a code is found, then calls handleDecode.
package com.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public abstract class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    public static final String SCAN_IMAGE = "scan.image";
    private static final long IDLE_MS = 5 * 60 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scan = this::scan;
    protected final ScanTimer scanTimer = new ScanTimer();

    /** Closes the scan screen after five idle minutes. */
    public class ScanTimer {
        private final Runnable close = CaptureActivity.this::finish;

        public void restart() {
            cancel();
            handler.postDelayed(close, IDLE_MS);
        }

        void cancel() {
            handler.removeCallbacks(close);
        }
    }

    public abstract void handleDecode(Result result, Bitmap barcode);

    /** Tells the user a code was read: a short vibration where the app may vibrate. */
    protected void onDecodeResult() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            vibrator.vibrate(200);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanTimer.restart();
        handler.post(scan);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(scan);
        scanTimer.cancel();
        super.onPause();
    }

    private void scan() {
        String path = getIntent().getStringExtra(SCAN_IMAGE);
        if (path == null) path = System.getProperty(SCAN_IMAGE);
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            try {
                Result result = new MultiFormatReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
                handleDecode(result, bitmap);
                return;
            } catch (NotFoundException e) {
                // no code in the picture yet: look again
            }
        }
        handler.postDelayed(scan, 1000);
    }

    // No camera preview: the scan source is an image file.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
