/*
 * Shows the signed-in user's avatar and name from the shared FLStorageUtil.userInfo, and lets the
 * user replace the avatar with a camera shot or a gallery image. Both sources end up in one
 * working file: InitPath sets mCapturePath and mUri, and the image is handed to a system crop
 * activity that writes its result back to that same URI. onActivityResult chains these steps as
 * capture then crop, or pick then copy then crop, and a finished crop then triggers upload. A
 * successful upload redraws the avatar from the local file, sets UserFragment.NEEDUPDATE, and
 * refetches the user record into ACache and FLStorageUtil. mCapturePath and mUri are shared across
 * these callbacks, so they must be set before any request is launched.
 */
package com.alrebex.redflower.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.UserInfo;
import com.alrebex.redflower.util.ACache;
import com.alrebex.redflower.util.FLStorageUtil;
import com.alrebex.redflower.util.FileUtil;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = UserInfoActivity.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell capture, gallery and crop results apart.
     */
    private static final int REQUEST_TAKE_PHOTO_CODE = 0x1;
    private static final int REQUEST_GET_PHOTO_CODE = 0x2;
    private static final int REQUEST_CROP_PHOTO_CODE = 0x3;
    SVProgressHUD svProgressHUD;

    /**
     * URI of mCapturePath. It is a content URI from FileProvider on Android 7.0 and later, and a
     * file URI below that. The camera gets it as its output, and the crop activity gets it as both
     * input and output.
     */
    Uri mUri = null;
    /**
     * Path of the single working image. Each capture or pick overwrites the same file.
     */
    String mCapturePath = "";
    ImageView btnBack;
    LinearLayout btnIcon;
    ImageView ivAccount;
    TextView tvAccount;
    LinearLayout btnChangepw;
    /**
     * Binds the views and click handlers before setUserInfo runs, because setUserInfo writes into
     * ivAccount and tvAccount.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        svProgressHUD=new SVProgressHUD(this);

        btnBack=(ImageView)findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);
        btnIcon=(LinearLayout)findViewById(R.id.llicon);
        btnIcon.setOnClickListener(this);

        ivAccount=(ImageView)findViewById(R.id.ivusericon);
        tvAccount=(TextView) findViewById(R.id.tvaccount);
        btnChangepw=(LinearLayout) findViewById(R.id.llchangepw);
        btnChangepw.setOnClickListener(this);

        setUserInfo();
    }

    /**
     * Fills the avatar and name only when a user is stored; with none, the views keep their layout
     * defaults. A non-empty photo is a server-relative path joined to HOST_ADDRESS. Memory and
     * disk caches are skipped so that a new image uploaded under the same path is not shown stale.
     */
    private void setUserInfo(){
        if (FLStorageUtil.userInfo!=null){
            String photo = FLStorageUtil.userInfo.photo;
            if (!TextUtils.isEmpty(photo)) {
                String url = UrlUtil.HOST_ADDRESS + photo;
                Glide.with(this)
                        .load(url)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.mipmap.ic_default_headicon)
                        .error(R.mipmap.ic_default_headicon)
                        .into(new SimpleTarget<Bitmap>() {

                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                super.onLoadStarted(placeholder);
                                // A SimpleTarget does not draw into the view by itself, so the
                                // placeholder (the default head icon) is set by hand while
                                // loading.
                                ivAccount.setImageDrawable(placeholder);
                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                // Wraps the loaded bitmap in a circular drawable so the avatar is
                                // shown as a circle.
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                circularBitmapDrawable.setCircular(true);
                                ivAccount.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }else{
                ivAccount.setImageResource(R.mipmap.ic_default_headicon);
            }
            tvAccount.setText(FLStorageUtil.userInfo.name);
        }
    }
    /**
     * On the avatar row, an action sheet opens whose button index 0 starts the camera and index 1
     * the gallery; cancelling does nothing. The password row opens ChangePasswordActivity, and
     * back finishes this activity.
     */
    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.llicon){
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
                            if (index == 0) {
                                takePhoto();
                            }else if (index==1){
                                getPhoto();
                            }
                        }
                    }).show();
        }else if (v.getId()==R.id.llchangepw){
            startActivity(new Intent(this, ChangePasswordActivity.class));
        }else if (v.getId()==R.id.btnback){
            finish();
        }
    }

    /**
     * Builds mCapturePath as images/test.jpg under getFilesDir(), creates the images directory if
     * it is missing, and derives mUri. The authority string must match a FileProvider declared for
     * the app, or getUriForFile throws.
     */
    private void InitPath() {
        mCapturePath = getFilesDir() + File.separator + "images" + File.separator+"test.jpg";
        File temp = new File(mCapturePath);
        if (!temp.getParentFile().exists()) {
            temp.getParentFile().mkdirs();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mUri = FileProvider.getUriForFile(UserInfoActivity.this, "com.alrebex.redflower.fileprovider", temp);
        }else{
            mUri = Uri.fromFile(temp);
        }
    }
    private void takePhoto(){
        // Runs first so the camera writes to the current mCapturePath through mUri.
        InitPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO_CODE);
    }

    private void getPhoto(){
        // The gallery returns its own URI in the result, so InitPath here only fixes mCapturePath
        // as the copy target.
        InitPath();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GET_PHOTO_CODE);
    }

    /**
     * Only RESULT_OK results are acted on, so a cancelled camera, gallery or crop leaves the
     * avatar unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            //从拍照获得
            if (requestCode == REQUEST_TAKE_PHOTO_CODE) {
                // The camera has written to mUri, so the crop reads from and writes to that same
                // URI.
                cropRawPhoto(mUri);
            }
            else if (requestCode == REQUEST_CROP_PHOTO_CODE) {
                // Decoding only the bounds reads the image size for the log without allocating
                // pixels. The upload does not depend on it.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mCapturePath, options); // 此时返回bm为空
                Log.i(TAG, "w:" + options.outWidth + "x h:" + options.outHeight);
                upload(mCapturePath);
            }
            //从相册获得
            else if (requestCode == REQUEST_GET_PHOTO_CODE && data != null && data.getData() != null) {
                Log.i(TAG, data.getData().getPath());
                // Resolves the picked content URI to a file path so that FileUtil can copy it.
                String filePath = FileUtil.getRealPathFromURI(this, data.getData());
                Log.i(TAG, "filepath:" + filePath);
                // The picked image is copied into mCapturePath so the crop works on the app's own
                // file. If the copy fails, nothing is cropped or uploaded.
                if(FileUtil.copyFile(filePath, mCapturePath)){
                    // 注意：为了兼容7.0
                    File photoFile = new File(mCapturePath);
                    // Rebuilds mUri for the copied file in the same way as InitPath, so the crop
                    // reads the copy.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        mUri = FileProvider.getUriForFile(this, "com.alrebex.redflower.fileprovider", photoFile);
                    }else{
                        mUri = Uri.fromFile(photoFile);
                    }
                    cropRawPhoto(mUri);
                }
            }
        }
    }

    /**
     * Asks a crop activity for a 1:1 crop scaled to 800 by 800 and saved as JPEG into the same URI
     * it reads from. When REQUEST_CROP_PHOTO_CODE returns, the result is therefore at
     * mCapturePath. Setting return-data to false keeps the bitmap out of the result Intent.
     */
    public void cropRawPhoto(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");

        //Android 7.0需要临时添加读写权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Together with the read grant, lets the crop activity open and overwrite a FileProvider
        // content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.setDataAndType(uri, "image/*");

        //设置裁剪
        intent.putExtra("crop", "true");

        //aspectX , aspectY :宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        //outputX , outputY : 裁剪图片宽高
        intent.putExtra("outputX", 800);
        intent.putExtra("outputY", 800);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("output", uri);
        startActivityForResult(intent, REQUEST_CROP_PHOTO_CODE);
    }

    /**
     * Posts the file as the multipart part "photo", together with the user's account, to
     * USER_UPDATEPHOTO while a progress HUD is shown. FLStorageUtil.userInfo must be set before
     * this is called.
     */
    private void upload(String filepath){
        RequestParams params = new RequestParams(UrlUtil.USER_UPDATEPHOTO);
        params.addBodyParameter("account",FLStorageUtil.userInfo.account);
        params.setMultipart(true);
        params.setCancelFast(true);
        params.addBodyParameter("photo", new File(filepath), "multipart/form-data");

        // Resets the bar to 0 so a previous upload's value is not shown.
        svProgressHUD.getProgressBar().setProgress(0);
        svProgressHUD.showWithProgress("正在上传...", SVProgressHUD.SVProgressHUDMaskType.Black);
        x.http().post(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Percent of bytes sent. For example, 30,000 sent of 120,000 gives 25.
                final int progress= (int) (current*100.0/total);
                svProgressHUD.getProgressBar().setProgress(progress);
                svProgressHUD.setText("进度 " + progress);
            }

            @Override
            public void onSuccess(String result) {
                // The reply is parsed as BaseModel. Error 0 means success; any other value, or a
                // null model, shows the failure status.
                BaseModel model=new BaseModel().fromJson(result);
                svProgressHUD.dismissImmediately();
                if (model != null&&model.error==0) {
                    svProgressHUD.showSuccessWithStatus("修改成功");
                    // Redraws the avatar from the local file rather than from the server, skipping
                    // caches because the path is reused.
                    Glide.with(UserInfoActivity.this)
                            .load(mCapturePath)
                            .asBitmap()
                            .skipMemoryCache(true)//跳过内存缓存
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .error(R.mipmap.ic_default_headicon)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                    circularBitmapDrawable.setCircular(true);
                                    ivAccount.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                    // Flags UserFragment to reload, then refetches the profile.
                    UserFragment.NEEDUPDATE=true;
                    updateUserInfo();
                }else{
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
        });
    }
    /**
     * Refetches the user by id from USER_INFO. The password is read before the request and copied
     * onto the new UserInfo, so the locally kept password survives the replacement. The result
     * then replaces both the ACache entry under UserInfo.key and FLStorageUtil.userInfo. An empty
     * reply or an error leaves the stored user as it was.
     */
    private void updateUserInfo(){
        RequestParams params = new RequestParams(UrlUtil.USER_INFO);
        params.addBodyParameter("id",FLStorageUtil.userInfo.id);
        final String password=FLStorageUtil.userInfo.password;
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)){
                    UserInfo userInfo=(UserInfo) new UserInfo().fromJson(result);
                    userInfo.password=password;
                    ACache mCache=ACache.get(UserInfoActivity.this);
                    mCache.put(UserInfo.key,userInfo);
                    FLStorageUtil.userInfo=userInfo;
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
}
