/*
 * Turns a picked image Uri into a readable local file path and copies files, both through
 * copyStream. copy and close are also used by HttpUtil in the same package. Errors are printed and
 * turned into null or false rather than thrown.
 */
package com.alrebex.redflower.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * 获得图片的本地路径. A file:// Uri gives its path. A content:// Uri gives the MediaStore DATA
     * column; when the provider has none, the stream is copied to a file in the cache dir and that
     * path is returned. Null when nothing can be read.
     */
    public static String getRealPathFromURI(Context ctx, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        // Other schemes, for example http, are not resolved.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }

        String path = null;
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex gives -1 when the provider has no DATA column.
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so a provider that throws still releases the cursor before the
            // copy fallback runs.
            if (cursor != null) {
                cursor.close();
            }
        }
        // A DATA path that does not exist on disk falls through to the copy below.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            return path;
        }

        //没有DATA列时复制到缓存目录
        File file = new File(ctx.getCacheDir(), "pick_" + System.currentTimeMillis());
        InputStream in = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            // A null from openInputStream ends here, with no file written.
            if (in == null) {
                return null;
            }
            if (copyStream(in, file)) {
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns, so the input is always closed.
            close(in);
        }
        Log.i(TAG, "no path for " + uri);
        return null;
    }

    /**
     * Copies srcPath to dstPath, creating the destination's folder. False when the source is
     * missing or the copy fails.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
            return false;
        }
        File src = new File(srcPath);
        // isFile is false both for a missing path and for a directory.
        if (!src.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            // copyStream closes only the output it opens; the input belongs to this method and is
            // closed in finally.
            return copyStream(in, new File(dstPath));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
        }
    }

    private static boolean copyStream(InputStream in, File dst) {
        File parent = dst.getParentFile();
        // A failed mkdirs is not checked here; it surfaces as a FileOutputStream exception and a
        // false result.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing destination, so the copy replaces it.
            out = new FileOutputStream(dst);
            copy(in, out);
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /** Copies in to out until the end of in; returns the number of bytes copied. */
    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int len;
        // read may return fewer bytes than the buffer holds, so only len bytes are written each
        // time; with full reads, 20000 bytes go out as 8192 + 8192 + 3616.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            total += len;
        }
        return total;
    }

    /**
     * Close errors are printed and dropped, so they never replace the result a finally block is
     * returning.
     */
    static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
