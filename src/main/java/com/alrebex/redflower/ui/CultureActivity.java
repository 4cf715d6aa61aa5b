/*
 * Loads the current class's teacher message, class convention and class photo from the server,
 * lets the user edit the two texts and replace the photo, and posts the result back. onCreate
 * starts getCultureInfo, whose response fills the views through setCultureInfo and is kept in
 * classCultureInfo for the later save. The photo buttons lead to takePhoto or getPhoto. Both call
 * InitPath first to fix the shared file in mCapturePath and mUri, and onActivityResult then sends
 * either result through cropRawPhoto, whose output overwrites that file and sets photoCropped. The
 * done button copies both texts into classCultureInfo and calls updateCultureInfo, which uploads
 * the texts and, after a crop, the file.
 */
package com.alrebex.redflower.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.ClassCultureInfo;
import com.alrebex.redflower.util.FLStorageUtil;
import com.alrebex.redflower.util.FileUtil;
import com.alrebex.redflower.widget.RoundAngleImageView;
import com.google.gson.Gson;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * All clicks on this screen come to onClick, which tells them apart by view id.
 */
public class CultureActivity extends BaseActivity implements View.OnClickListener {

    ImageView btnBack;
    TextView btnEditComplete;

    RoundAngleImageView ivClassphoto;
    LinearLayout btnUploadPic;
    LinearLayout btnReuploadPic;

    EditText editTextJY;
    EditText editTextGY;

    SVProgressHUD svProgressHUD;

    /**
     * Record returned by the server; it stays null until getCultureInfo parses a response, and its
     * id is what updateCultureInfo sends back.
     */
    ClassCultureInfo classCultureInfo;

    private static final String TAG = CultureActivity.class.getSimpleName();

    /**
     * The three request codes let onActivityResult tell results apart; camera and gallery results
     * only lead on to a crop request, and only the crop result changes the screen.
     */
    private static final int REQUEST_TAKE_PHOTO_CODE = 1;
    private static final int REQUEST_GET_PHOTO_CODE = 2;
    private static final int REQUEST_CROP_PHOTO_CODE = 3;



    /**
     * mUri and mCapturePath refer to the same local file, set when the camera or album opens.
     * updateCultureInfo attaches that file only once a crop has finished on this screen.
     */
    Uri mUri = null;
    String mCapturePath = "";
    /**
     * Set to true only in the crop-result branch and never reset, so a later crop simply
     * overwrites the same file that will be sent.
     */
    boolean photoCropped = false;




    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setculture);

        svProgressHUD = new SVProgressHUD(this);

        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);

        btnEditComplete = (TextView) findViewById(R.id.btneditcomplete);
        btnEditComplete.setOnClickListener(this);

        ivClassphoto = (RoundAngleImageView) findViewById(R.id.ivclassicon);
        ivClassphoto.setOnClickListener(this);

        btnUploadPic = (LinearLayout) findViewById(R.id.lladdphoto);
        btnUploadPic.setOnClickListener(this);

        btnReuploadPic = (LinearLayout) findViewById(R.id.llupload);
        btnReuploadPic.setOnClickListener(this);

        editTextJY = (EditText) findViewById(R.id.edittextjy);
        editTextJY.setOnClickListener(this);
        editTextGY = (EditText) findViewById(R.id.edittextgy);
        editTextGY.setOnClickListener(this);

        // Both fields start non-focusable, so they only show text until tapped; onClick makes a
        // tapped field focusable and stays that way.
        editTextJY.setFocusable(false);
        editTextGY.setFocusable(false);

        getCultureInfo();
    }




    private void getCultureInfo()
    {
        // The lookup is keyed by the logged-in teacher's id and the current class's id, both read
        // from FLStorageUtil.
        RequestParams params = new RequestParams(UrlUtil.GETCLASS_CULTURE);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        params.addBodyParameter("schoolclassId", FLStorageUtil.classInfo.id);

        svProgressHUD.showWithStatus("正在加载");

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismiss();
                // An empty response leaves the fields as laid out; the HUD has already been
                // dismissed above.
                if (TextUtils.isEmpty(result)) return;
                Log.i(TAG,result);
                classCultureInfo = new Gson().fromJson(result, ClassCultureInfo.class);
                if (classCultureInfo != null)
                {
                    setCultureInfo(classCultureInfo);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed load only hides the HUD, leaving classCultureInfo null; onClick then
                // builds an empty record on save.
                svProgressHUD.dismiss();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    private void setCultureInfo(ClassCultureInfo info)
    {
        // TextUtils.isEmpty is true for null as well as "", so a missing value clears the field
        // instead of showing "null".
        if (TextUtils.isEmpty(info.schoolClassTeacherWord))
            editTextJY.setText("");
        else
            editTextJY.setText(info.schoolClassTeacherWord);

        if (TextUtils.isEmpty(info.schoolClassConvention))
            editTextGY.setText("");
        else
            editTextGY.setText(info.schoolClassConvention);

        // The photo path decides the layout: with no photo only the add button shows; with one,
        // the image and the re-upload button show instead.
        if (TextUtils.isEmpty(info.schoolClassPhoto))
        {
            ivClassphoto.setVisibility(View.GONE);
            btnUploadPic.setVisibility(View.VISIBLE);
            btnReuploadPic.setVisibility(View.GONE);
        }
        else {
            ivClassphoto.setVisibility(View.VISIBLE);
            btnUploadPic.setVisibility(View.GONE);
            btnReuploadPic.setVisibility(View.VISIBLE);
            // The server returns a path that is joined to the host address, e.g. a photo path
            // appended to UrlUtil.HOST_ADDRESS.
            String url = UrlUtil.HOST_ADDRESS + info.schoolClassPhoto;
            // Memory and disk caching are both off, so each load fetches the image from the server
            // instead of showing a stored copy.
            Glide.with(this).load(url).
                    skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fitCenter().into(ivClassphoto);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnback)
        {
            finish();
        }
        else if (v.getId() == R.id.btneditcomplete)
        {
            String jyText = editTextJY.getEditableText().toString();
            String gyText = editTextGY.getEditableText().toString();
            // Both texts are required; if either is empty a toast is shown and nothing is sent.
            if (TextUtils.isEmpty(jyText) || TextUtils.isEmpty(gyText))
            {
                Toast.makeText(this, "班主任寄语或班级公约不能为空", Toast.LENGTH_LONG).show();
                return;
            }

            // Edits are written into the record loaded by getCultureInfo before it is sent; when
            // that load failed, into an empty record, which the server refuses.
            if (classCultureInfo == null) classCultureInfo = new ClassCultureInfo();
            classCultureInfo.schoolClassConvention = gyText;
            classCultureInfo.schoolClassTeacherWord = jyText;

            updateCultureInfo();
        }
        else if (v.getId() == R.id.lladdphoto || v.getId() == R.id.llupload)
        {
            // Button index 0 opens the camera and index 1 the album; cancelling does nothing.
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("拍照", "相册")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            if (index == 0)
                            {
                                takePhoto();
                            }
                            else if (index == 1)
                            {
                                getPhoto();
                            }
                        }
                    })
                    .show();
        }
        else if (v.getId() == R.id.edittextgy)
        {
            // The field becomes editable on the first tap and gets focus straight away; nothing
            // makes it read-only again.
            editTextGY.setFocusable(true);
            editTextGY.setCursorVisible(true);
            editTextGY.setFocusableInTouchMode(true);
            editTextGY.requestFocus();
        }
        else if (v.getId() == R.id.edittextjy)
        {
            editTextJY.setFocusable(true);
            editTextJY.setCursorVisible(true);
            editTextJY.setFocusableInTouchMode(true);
            editTextJY.requestFocus();
        }
    }


    private void InitPath()
    {
        // Every capture and pick reuses this one fixed file in the app's internal storage, so each
        // new photo replaces the previous one.
        mCapturePath = getFilesDir() + File.separator + "images"
                + File.separator + "test.jpg";
        File file = new File(mCapturePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mUri = FileProvider.getUriForFile(this,
                    "com.alrebex.redflower.fileprovider", file);
        } else {
            mUri = Uri.fromFile(file);
        }
    }


    private void takePhoto()
    {
        InitPath();

        Intent cameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image into mUri, so onActivityResult crops mUri rather than
        // reading the returned intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO_CODE);


    }

    private void getPhoto()
    {
        InitPath();

        // The gallery is not given mUri; InitPath only prepares the destination for the copy made
        // in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GET_PHOTO_CODE);
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results are ignored, leaving photoCropped and the shown image as
        // they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO_CODE) {
                // The camera has already written to mUri, so that same URI becomes both the crop's
                // input and its output.
                cropRawPhoto(mUri);
            }
            else if (requestCode == REQUEST_CROP_PHOTO_CODE) {
                // 裁剪后的图片显示在ImageView上
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 该属性必须设置为false否则图片无法载入
                options.inJustDecodeBounds = false;
                // The crop wrote its output to mCapturePath because cropRawPhoto passes the same
                // URI as EXTRA_OUTPUT, so the file is decoded here at full size.
                Bitmap bmp = BitmapFactory.decodeFile(mCapturePath, options);
                Log.i(TAG, "w:" + options.outWidth + "x h:" + options.outHeight);
                ivClassphoto.setImageBitmap(bmp);
                photoCropped = true;
                ivClassphoto.setVisibility(View.VISIBLE);
                btnUploadPic.setVisibility(View.GONE);
                btnReuploadPic.setVisibility(View.VISIBLE);
            }
            else if (requestCode == REQUEST_GET_PHOTO_CODE)
            {
                // A pick that returns no data or no URI is ignored.
                if (null != intent && null != intent.getData()) {
                    Log.i(TAG, intent.getData().getPath());
                    // The picked image is copied into the app's own file so that the crop
                    // overwrites that copy and not the source in the gallery; no copy, no crop.
                    String filepath = FileUtil.getRealPathFromURI(this, intent.getData());

                    Log.i(TAG, "filepath:" + filepath);

                    if (FileUtil.copyFile(filepath, mCapturePath))
                    {
                        File file = new File(mCapturePath);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mUri = FileProvider.getUriForFile(this,
                                    "com.alrebex.redflower.fileprovider", file);
                        } else {
                            mUri = Uri.fromFile(file);
                        }
                        cropRawPhoto(mUri);
                    }
                }
            }
        }
    }



    /**
     * 裁剪原始的图片
     */
    public void cropRawPhoto(Uri uri) {

        // Input and output are the same URI, so the crop overwrites the file in place; the read
        // and write grants let the crop app open a FileProvider URI.
        Intent intent = new Intent("com.android.camera.action.CROP");
        //设置Uri权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.setDataAndType(uri, "image/*"); //设置Uri及类型
        intent.putExtra("crop", "true"); //允许裁剪
        // A 4:3 ratio matches the 1280 x 960 output size: 1280 / 4 = 320 = 960 / 3.
        intent.putExtra("aspectX", 4); //X方向上的比例
        intent.putExtra("aspectY", 3); //Y方向上的比例
        intent.putExtra("outputX", 1280); //裁剪区的X方向宽
        intent.putExtra("outputY", 960); //裁剪区的Y方向宽

        // With no bitmap returned in the intent, the result is read back from the output file in
        // onActivityResult.
        intent.putExtra("return-data", false);//是否将数据保留在Bitmap中返回
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(intent, REQUEST_CROP_PHOTO_CODE);
    }

    private void updateCultureInfo()
    {
        RequestParams params = new RequestParams(UrlUtil.SETCLASS_CULTURE);
        params.addBodyParameter("id", classCultureInfo.id);
        params.addBodyParameter("schoolClassTeacherWord", classCultureInfo.schoolClassTeacherWord);
        params.addBodyParameter("schoolClassConvention", classCultureInfo.schoolClassConvention);

        // A photo is attached only once one has been cropped on this screen.
        if (photoCropped) {
            // Multipart is needed to send the file part, and only the photo upload shows a
            // progress bar; a text-only save shows a plain spinner.
            params.setMultipart(true);
            params.setCancelFast(true);
            params.addBodyParameter("schoolClassPhoto", new File(mCapturePath), "multipart/form-data");
            svProgressHUD.getProgressBar().setProgress(0);
            svProgressHUD.showWithProgress("正在修改...", SVProgressHUD.SVProgressHUDMaskType.Black);
        }
        else {
            svProgressHUD.showWithStatus("正在修改...");
        }

        x.http().post(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onSuccess(String result) {
                BaseModel model = new BaseModel().fromJson(result);

                svProgressHUD.dismissImmediately();

                // An error value of 0 means success; a response that parses to null is treated as
                // a failure.
                if (model != null && model.error == 0) {
                    svProgressHUD.showSuccessWithStatus("修改成功");

                    // Closing waits 1100 ms so the success message is visible before the screen
                    // goes away.
                    x.task().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1100);
                }
                else {
                    svProgressHUD.showErrorWithStatus("修改失败");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("修改失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Percent of bytes sent so far, e.g. 512 of 2048 bytes gives 512 * 100.0 / 2048 =
                // 25.
                int progress = (int)(current * 100.0 / total);
                svProgressHUD.getProgressBar().setProgress(progress);
                svProgressHUD.setText("进度 " + progress);
            }


        });

    }

}
