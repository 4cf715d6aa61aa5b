/*
 * Bitmap helpers for shrinking, compositing, decoding and saving images. Every save writes JPEG at
 * quality 100 and reports failure by returning false rather than throwing. copyFile chains
 * getBitmapFromFilePath, resizeBitmap and BitmapToFile.
 */
package com.alrebex.redflower.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {
    private static final String TAG = BitmapUtil.class.getSimpleName();

    /**
     * Returns bm unchanged if it already fits. Otherwise excess width is scaled down in
     * proportion, and any height still over the limit is cropped from the top, not scaled. For
     * example, 2000x3000 with a limit of 1000x1000 scales by 2 to 1000x1500, then crops to
     * 1000x1000.
     */
    public static Bitmap resizeBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        int tmpWidth = bm.getWidth();
        int tmpHeight = bm.getHeight();
        if (tmpWidth <= maxWidth && tmpHeight <= maxHeight) {
            return bm;
        }
        if (tmpWidth > maxWidth) {
            double tmpTimes = tmpWidth * 1.0 / maxWidth;
            tmpWidth = maxWidth;
            tmpHeight = (int) Math.floor(tmpHeight / tmpTimes);
            bm = Bitmap.createScaledBitmap(bm, tmpWidth, tmpHeight, false);
        }
        if (tmpHeight > maxHeight) {
            bm = Bitmap.createBitmap(bm, 0, 0, tmpWidth, maxHeight);
            tmpHeight = maxHeight;
        }
        Log.i(TAG, "resizeBitmap:" + tmpWidth + "x" + tmpHeight);
        return bm;
    }

    /**
     * For portrait or square sources the bounds are swapped, so the larger bound limits the longer
     * side. For example, 1280,720 becomes max 720 wide by 1280 high. The result is saved as JPEG
     * at quality 100. A source that is missing or not an image gives false.
     */
    public static boolean copyFile(String fromFilePath, String toFilePath, int width, int height) {
        Bitmap bm = fromFilePath == null ? null : getBitmapFromFilePath(fromFilePath);
        if (bm == null) {
            return false;
        }
        if (bm.getWidth() <= bm.getHeight()) {
            int tempW = width;
            width = height;
            height = tempW;
        }
        bm = resizeBitmap(bm, width, height);
        return BitmapToFile(bm, toFilePath);
    }


    /**
     * Draws b1 at its own size, stretches b2 over the whole of it, and saves the result as JPEG at
     * savePath. The output takes b1's size and config.
     */
    public static boolean mergeBitmap(Bitmap b1, Bitmap b2, String savePath) {
        Bitmap bitmap = null;
        BufferedOutputStream bos = null;
        try {
            bitmap = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), b1.getConfig());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(b1, new Matrix(), null);    //画b1

            canvas.drawBitmap(b2,null,new Rect(0,0,b1.getWidth(),b1.getHeight()),null);

            File file = new File(savePath);
            bos = new BufferedOutputStream(
                    new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both paths, so the stream is also released when opening or compressing
            // throws before the explicit close.
            FileUtil.close(bos);
        }
        return false;
    }

    /**
     * Creates or overwrites the file, and returns false if it cannot be opened or written.
     */
    public static boolean BitmapToFile(Bitmap bm, String saveFilePath) {
        BufferedOutputStream bos = null;
        try {
            File file = new File(saveFilePath);
            bos = new BufferedOutputStream(
                    new FileOutputStream(file));
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.close(bos);
        }
        return false;
    }

    /**
     *  从文件中获得照片
     *
     * @param filepath : 照片文件的绝对路径
     * @return bitmap / null
     */
    public static Bitmap getBitmapFromFilePath(String filepath) {
        Bitmap bitmap;
        File file = new File(filepath);
        if (file.exists()) {//找到了文件则返回
            bitmap = BitmapFactory.decodeFile(filepath);
            // decodeFile gives null for a file that exists but is not a decodable image.
            if (bitmap == null) {
                Log.i(TAG, filepath+"- null");
                return null;
            }
            Log.d(TAG, "getDiskBitmap - " + filepath);
        }
        else {
            Log.d(TAG, filepath + "- not exist");
            bitmap = null;
        }
        return bitmap;
    }
}
