package com.alrebex.redflower.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alrebex.redflower.util.BitmapUtil;

/**
 * 相机预览. The camera is opened in startPreview (onResume) and released in stopPreview
 * (onPause); the preview runs while the surface exists. The screen is portrait only.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CameraPreview.class.getSimpleName();
    //照片长边的上限
    private static final int MAX_SIDE = 1920;

    public interface OnTakePictureDone {
        void onTakeDone(String path);
    }

    private Camera mCamera = null;
    private int mCameraId = 0;
    private boolean mSurfaceReady = false;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void startPreview() {
        if (mCamera == null) {
            try {
                mCamera = Camera.open(mCameraId);
            } catch (Exception e) {
                Log.e(TAG, "open camera " + mCameraId + " failed", e);
                return;
            }
            Camera.CameraInfo info = getCameraInfo();
            // A front camera's preview is mirrored, so it turns the other way.
            mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation) % 360 : info.orientation);
        }
        if (mSurfaceReady) {
            beginPreview();
        }
    }

    /**
     * Stops the preview and releases the camera so other apps can use it.
     */
    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 切换前后摄像头 (the button is enabled only with two cameras or more)
     */
    public void changeCamera() {
        mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
        stopPreview();
        startPreview();
    }

    /**
     * Writes the picture to savePath, turned upright for a portrait picture and left as the
     * sensor gives it (landscape) otherwise, then calls back on the main thread.
     */
    public void takePicture(final String savePath, final boolean isPortrait, final OnTakePictureDone callback) {
        if (mCamera == null) {
            return;
        }
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bitmap = decode(data);
                if (isPortrait) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(getCameraInfo().orientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                camera.startPreview();
                if (BitmapUtil.BitmapToFile(bitmap, savePath)) {
                    callback.onTakeDone(savePath);
                }
            }
        });
    }

    /**
     * The JPEG scaled down to about MAX_SIDE, or a blank picture of the preview size when the
     * camera gives no decodable data (an emulated camera).
     */
    private Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
        }
        return bitmap;
    }

    private Camera.CameraInfo getCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (mCameraId < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(mCameraId, info);
        }
        return info;
    }

    private void beginPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        beginPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
