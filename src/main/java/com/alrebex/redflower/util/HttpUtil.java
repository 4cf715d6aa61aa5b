package com.alrebex.redflower.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls; run them off the main thread (AppVersionUtil uses an AsyncTask).
 */
public class HttpUtil {
    private static final String TAG = HttpUtil.class.getSimpleName();
    private static final int TIMEOUT = 15000;

    /**
     * POSTs an empty body to url (its query holds the parameters) and returns the response body
     * as UTF-8, or null on a connection error or a non-200 status.
     */
    public static String PostData(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(0);
            conn.getOutputStream().close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "PostData " + url + " status " + conn.getResponseCode());
                return null;
            }
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copy(in, out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtil.close(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Downloads url with GET into filePath and returns the number of bytes written, or 0 when the
     * request or the write fails.
     */
    public static long saveToFile(String url, String filePath) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "saveToFile " + url + " status " + conn.getResponseCode());
                return 0;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(filePath);
            long total = FileUtil.copy(in, out);
            out.flush();
            return total;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            FileUtil.close(in);
            FileUtil.close(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
