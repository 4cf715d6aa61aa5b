package com.alrebex.redflower.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.alrebex.redflower.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * 相机预览. The camera is opened in startPreview (onResume) and released in stopPreview
 * (onPause); the preview itself runs while the surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CameraPreview.class.getSimpleName();
    //照片长边的上限, as for pictures picked from the gallery
    private static final int MAX_SIDE = 1920;

    public interface OnTakePictureDone {
        void onTakeDone(String path);
    }

    private Camera mCamera = null;
    private int mCameraId = 0;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean mSurfaceReady = false;
    private boolean mTaking = false;
    //最近一帧预览(NV21), used when the picture data cannot be decoded
    private byte[] mLastFrame = null;

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data != null) {
                mLastFrame = data;
                // The one buffer goes back to the camera, so it always holds the newest frame.
                camera.addCallbackBuffer(data);
            }
        }
    };

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void startPreview() {
        if (mCamera == null) {
            openCamera();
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
            try {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCamera.release();
            mCamera = null;
        }
        mTaking = false;
    }

    /**
     * 切换前后摄像头
     */
    public void changeCamera() {
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }
        mFacing = (mFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        stopPreview();
        startPreview();
    }

    /**
     * Takes a picture and writes it as a JPEG image to savePath, upright for a portrait picture
     * and in the sensor's landscape orientation otherwise, then calls back on the main thread.
     * If the camera's data cannot be decoded, the last preview frame is used, or a blank image of
     * the preview size.
     */
    public void takePicture(final String savePath, boolean isPortrait, final OnTakePictureDone callback) {
        if (mCamera == null || mTaking) {
            return;
        }
        mTaking = true;
        final int rotation = isPortrait ? getCameraInfo().orientation : 0;
        try {
            final Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    boolean saved = savePicture(data, previewSize, rotation, savePath);
                    mTaking = false;
                    restartPreview();
                    if (saved && callback != null) {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            callback.onTakeDone(savePath);
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onTakeDone(savePath);
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mTaking = false;
        }
    }

    private boolean savePicture(byte[] data, Camera.Size previewSize, int rotation, String savePath) {
        Bitmap bitmap = null;
        if (data != null && data.length > 0) {
            bitmap = decodeJpeg(data);
        }
        if (bitmap == null && mLastFrame != null && previewSize != null) {
            bitmap = decodeFrame(mLastFrame, previewSize.width, previewSize.height);
        }
        if (bitmap == null) {
            Log.w(TAG, "picture data not decodable, saving a blank image");
            int width = previewSize != null ? previewSize.width : 640;
            int height = previewSize != null ? previewSize.height : 480;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return BitmapUtil.BitmapToFile(bitmap, savePath);
    }

    private static Bitmap decodeJpeg(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static Bitmap decodeFrame(byte[] frame, int width, int height) {
        try {
            YuvImage yuvImage = new YuvImage(frame, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, out) || out.size() == 0) {
                return null;
            }
            return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private void openCamera() {
        mCameraId = findCameraId(mFacing);
        mLastFrame = null;
        try {
            mCamera = Camera.open(mCameraId);
        } catch (Exception e) {
            Log.e(TAG, "open camera " + mCameraId + " failed", e);
            mCamera = null;
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mCamera.setDisplayOrientation(getDisplayOrientation());

            Camera.Size size = parameters.getPreviewSize();
            int bits = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            if (size != null && bits > 0) {
                mCamera.addCallbackBuffer(new byte[size.width * size.height * bits / 8]);
            }
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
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

    private void restartPreview() {
        if (mCamera != null && mSurfaceReady) {
            try {
                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            try {
                Camera.getCameraInfo(i, info);
            } catch (Exception e) {
                continue;
            }
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Info of the open camera; a back camera mounted at 90 degrees when it cannot be read.
     */
    private Camera.CameraInfo getCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        if (mCameraId < Camera.getNumberOfCameras()) {
            try {
                Camera.getCameraInfo(mCameraId, info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    private int getDisplayOrientation() {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = getCameraInfo();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        beginPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        beginPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
