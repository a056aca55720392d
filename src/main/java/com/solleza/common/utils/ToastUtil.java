/*
 * Stateless static helpers that callers use directly. The money methods share the private number
 * parser, which turns null or empty text into zero and parses everything else with BigDecimal, so
 * amounts stay exact decimal strings. The hash helper backs toFileName. The cache helpers resolve
 * a folder under external storage and recurse through it with sizeOf and deleteIn. The rest are
 * one-call wrappers around Context, PackageManager and the content resolver.
 */
package com.solleza.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

/**
 * The common library's static helpers: toasts, money (Strings of integer fen), checks and
 * conversions.
 */
public class ToastUtil {

    public static void showToast(Context context, CharSequence message) {
        // With a null context nothing is shown, so no exception is thrown.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Context context, @StringRes int resId) {
        if (context != null) {
            // Resolves the text first and then delegates to the CharSequence overload.
            showToast(context, context.getString(resId));
        }
    }

    /** Fen to yuan with two decimals: "1990" gives "19.90", "-5" gives "-0.05", null or "" gives "0.00". */
    public static String formatPrice(String fen) {
        // "1990.6" becomes 19.906, which rounds half up to "19.91", and text that is not a number,
        // such as "12a", throws NumberFormatException from BigDecimal.
        return number(fen).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Sum of two amounts in fen. */
    public static String add(String a, String b) {
        // Null or empty operands count as zero, so add("150", null) gives "150"; toPlainString
        // keeps exponent notation out of the result.
        return number(a).add(number(b)).toPlainString();
    }

    /** Product of an amount in fen and a count or rate, rounded to whole fen. */
    public static String multiply(String a, String b) {
        // 1990 × 0.85 = 1691.5, which HALF_UP rounds to "1692".
        return number(a).multiply(number(b)).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal number(String s) {
        // The trim comes after the empty check, so "  " passes isEmpty and then fails in new
        // BigDecimal with NumberFormatException.
        return isEmpty(s) ? BigDecimal.ZERO : new BigDecimal(s.trim());
    }

    /** 32 lowercase hex digits of the MD5 of the UTF-8 bytes. */
    public static String getMd5(String s) {
        try {
            // Every Java platform must provide MD5, so the checked exception is only rethrown as
            // an unchecked one. A null s throws NullPointerException at getBytes.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte as its unsigned value, so each of the 16 bytes gives exactly
                // two digits: -1 gives "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A cache file name for a url: the same url always gives the same name. */
    public static String toFileName(String url) {
        // The hash has a fixed length and contains only hex digits, so characters of the url such
        // as slashes never reach the file name.
        return getMd5(url);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /** A scanned goods code is a bar code: digits only. */
    public static boolean isGoodsCode(String code) {
        // matches tests the whole string, so "" and "12a" give false, while digits of any length
        // pass.
        return code != null && code.matches("\\d+");
    }

    /** True when the permission is not granted. */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isWechatInstalled(Context context) {
        try {
            // If the package info is found the app is installed, and NameNotFoundException means
            // it is not.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Looks up this app's own package and returns null only if that lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3dp at
        // density 1.5 is 4.5, which gives 5. Negative values truncate toward zero instead, so -3dp
        // gives -4.
        return (int) (dp * getDisplayMetrics(context).density + 0.5f);
    }

    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            // A file: uri already holds the filesystem path.
            return uri.getPath();
        }
        // Other uris are queried for the media store's DATA column. A null cursor falls back to
        // the uri's path, and a cursor with no row gives null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closing in finally releases the cursor on both return paths and on exceptions.
            cursor.close();
        }
    }

    /** Size of a folder under external storage, e.g. "1.20 MB". */
    public static String getCacheSize(Context context, String dir) {
        // dir is appended as plain text to the storage root, so it needs its own leading
        // separator, as in "/app/cache". A missing folder counts as 0 bytes.
        return Formatter.formatFileSize(context, sizeOf(new File(Environment.getExternalStorageDirectory() + dir)));
    }

    /** Deletes everything inside a folder under external storage. */
    public static void clearCache(Context context, String dir) {
        // Only the contents are deleted; the folder itself stays.
        deleteIn(new File(Environment.getExternalStorageDirectory() + dir));
    }

    private static long sizeOf(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion with
        // that file's own length (0 when missing).
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void deleteIn(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Each child is emptied before its own delete, because File.delete removes a
                // directory only when it is empty.
                deleteIn(child);
                child.delete();
            }
        }
    }
}
