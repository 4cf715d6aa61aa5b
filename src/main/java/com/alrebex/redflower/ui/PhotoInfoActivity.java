/*
 * Shows one photo passed in through the "photoinfo" intent extra, with two overlay panels: one for
 * editing the caption text and one for attributes (dates, edit, move, download, delete). onCreate
 * must call InitView before filling the views, because it binds every field and hides both panels.
 * Caption updates, deletes and removals are posted to the server through xUtils. On success they
 * set the static NeedUpdate flags of AlbumActivity or ChildAlbumInfoActivity so those lists
 * reload. The back key closes an open panel before it leaves the screen.
 */
package com.alrebex.redflower.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.PhotoContentAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.util.DateTimeUtil;
import com.alrebex.redflower.util.DialogUtil;
import com.alrebex.redflower.util.FLStorageUtil;
import com.jaeger.library.StatusBarUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

// 查看照片
public class PhotoInfoActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "PhotoInfoActivity";

    ImageView btnBack;
    ImageView btnMore;
    ImageView imageView;
    TextView contentView;

    // 编辑
    ViewGroup layoutEdit;
    ImageView btnOk;
    EditText contentEditText;
    RecyclerView recyclerView;

    // 属性
    ViewGroup layoutAttribute;
    ImageView photoimageview;
    TextView tvCreateDate;
    TextView tvUpdateDate;
    LinearLayout btnEdit;
    LinearLayout btnMove;
    LinearLayout btnDelete;
    LinearLayout btnDownload;

    /**
     * The photo being shown, read from the intent in onCreate. If the extra is missing it stays
     * null and the image, caption and date views are left unfilled.
     */
    PhotoAttachInfo photoAttachInfo = null;

    /**
     * Request code given to MovePhotosActivity and matched again in onActivityResult.
     */
    public static final int REQUEST_MOVEPHOTOS = 1;
    /**
     * Passed on unchanged to MovePhotosActivity. getStringExtra returns null when the extra is
     * absent, which replaces this empty default.
     */
    String tmplCategoryId = "";

    /**
     * One progress HUD shared by download, delete and caption update. Each flow shows a busy
     * status, calls dismissImmediately when the reply arrives, then shows a success or error
     * status.
     */
    SVProgressHUD svProgressHUD = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before InitView, since every findViewById there looks up views in
        // it.
        setContentView(R.layout.activity_photoinfo);
        svProgressHUD = new SVProgressHUD(PhotoInfoActivity.this);
        StatusBarUtil.setTranslucentForImageViewInFragment(PhotoInfoActivity.this, null);

        InitView();

        // 读取数据
        photoAttachInfo = (PhotoAttachInfo) getIntent().getSerializableExtra("photoinfo");

        tmplCategoryId = getIntent().getStringExtra("tmplCategoryId");

        if (photoAttachInfo != null)
        {
            String composeUrl = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageCompose;
            String cutUrl = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageCut;
            String originUrl = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageOriginal;

            // Preference order is composite, then cut, then original. For example, an empty
            // imageCompose and an imageCut of "a.jpg" give HOST_ADDRESS + "a.jpg". All three
            // strings are built, but only the chosen one is loaded.
            String imageUrl = composeUrl;
            if (TextUtils.isEmpty(photoAttachInfo.imageCompose))
            {
                if (TextUtils.isEmpty(photoAttachInfo.imageCut))
                {
                    imageUrl = originUrl;
                }
                else
                {
                    imageUrl = cutUrl;
                }
            }

            // The same URL is loaded twice: fitted whole in the main view, and centre-cropped for
            // the attribute panel thumbnail.
            Glide.with(this).load(imageUrl).fitCenter().into(imageView);
            Glide.with(this).load(imageUrl).centerCrop().into(photoimageview);
            contentView.setText(photoAttachInfo.content);

            // The edit box is pre-filled so editing starts from the current caption, not from
            // empty text.
            contentEditText.setText(photoAttachInfo.content);

            tvCreateDate.setText(photoAttachInfo.createDate);
            tvUpdateDate.setText(photoAttachInfo.updateDate);
        }
    }

    private void InitView(){
        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(PhotoInfoActivity.this);

        btnMore = (ImageView) findViewById(R.id.btnmore);
        btnMore.setOnClickListener(PhotoInfoActivity.this);

        imageView = (ImageView) findViewById(R.id.imageview);
        imageView.setOnClickListener(PhotoInfoActivity.this);

        contentView = (TextView) findViewById(R.id.contentview);
        contentView.setOnClickListener(PhotoInfoActivity.this);

        btnOk = (ImageView) findViewById(R.id.btnok);
        btnOk.setOnClickListener(PhotoInfoActivity.this);

        layoutEdit = (ViewGroup) findViewById(R.id.layoutedit);
        contentEditText = (EditText) findViewById(R.id.edittext);

        recyclerView = (RecyclerView) findViewById(R.id.recycleview_content);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PhotoInfoActivity.this, LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Lists the stored caption templates. Tapping one replaces the edit box text with that
        // template's content.
        PhotoContentAdapter photoContentAdapter = new PhotoContentAdapter(PhotoInfoActivity.this, new PhotoContentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the same list handed to setData below, so clicks map to the
                // right template as long as that list is not changed while shown.
                String content = FLStorageUtil.contentTemplateList.get(position).content;
                contentEditText.setText(content);
            }
        });
        recyclerView.setAdapter(photoContentAdapter);
        photoContentAdapter.setData(FLStorageUtil.contentTemplateList);

        layoutAttribute = (ViewGroup) findViewById(R.id.layoutattribute);
        photoimageview = (ImageView) findViewById(R.id.photoattribute);
        tvCreateDate = (TextView) findViewById(R.id.tvcreatetime);
        tvUpdateDate = (TextView) findViewById(R.id.tvupdatetime);

        btnEdit = (LinearLayout) findViewById(R.id.lledit);
        btnEdit.setOnClickListener(PhotoInfoActivity.this);

        btnMove = (LinearLayout) findViewById(R.id.llmove);
        btnMove.setOnClickListener(PhotoInfoActivity.this);

        btnDownload = (LinearLayout) findViewById(R.id.lldownload);
        btnDownload.setOnClickListener(PhotoInfoActivity.this);

        btnDelete = (LinearLayout) findViewById(R.id.lldelete);
        btnDelete.setOnClickListener(PhotoInfoActivity.this);

        // Both panels start hidden. They are opened by the more button or the caption, and closed
        // by tapping the image or pressing back.
        layoutEdit.setVisibility(View.GONE);
        layoutAttribute.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnback)
        {
            finish();
        }
        else if (v.getId() == R.id.btnmore)
        {
            // Opening the attribute panel leaves the edit panel as it was.
            layoutAttribute.setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.contentview ||
                    v.getId() == R.id.btnedit)
        {
            layoutEdit.setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.imageview)
        {
            // Tapping the main image dismisses both panels at once.
            layoutAttribute.setVisibility(View.GONE);
            layoutEdit.setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.btnok)
        {
            // The edit panel stays open here. updateContent hides it only after the server accepts
            // the new text.
            updateContent();
        }
        else if (v.getId() == R.id.lledit)
        {
            // Switches from the attribute panel straight to the edit panel.
            layoutAttribute.setVisibility(View.GONE);
            layoutEdit.setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.llmove)
        {
            // The single attachId is sent under "ids". The outcome comes back through
            // onActivityResult with REQUEST_MOVEPHOTOS.
            Intent intent = new Intent(PhotoInfoActivity.this, MovePhotosActivity.class);
            intent.putExtra("ids", photoAttachInfo.attachId);
            intent.putExtra("tmplCategoryId", tmplCategoryId);
            // The album's class, as the screen that opened this one handed it on.
            intent.putExtra("classinfo", getIntent().getSerializableExtra("classinfo"));
            if (!TextUtils.isEmpty(photoAttachInfo.classifyId))
            {
                // The child album id is added only when the photo belongs to one, so the move
                // screen can tell where it currently sits.
                intent.putExtra("childalbumid", photoAttachInfo.classifyId);
            }
            startActivityForResult(intent, REQUEST_MOVEPHOTOS);
        }
        else if (v.getId() == R.id.lldownload)
        {
            if (photoAttachInfo != null)
            {
                String composeUrl = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageCompose;
                String cutUrl = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageCut;
                String originUrl = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageOriginal;

                // Same composite, cut, original preference as in onCreate, so the saved file
                // matches the picture on screen.
                String imageUrl = composeUrl;
                if (TextUtils.isEmpty(photoAttachInfo.imageCompose))
                {
                    if (TextUtils.isEmpty(photoAttachInfo.imageCut))
                    {
                        imageUrl = originUrl;
                    }
                    else
                    {
                        imageUrl = cutUrl;
                    }
                }

                // The file goes in the public DCIM folder, named from the current time down to the
                // second. Two saves within the same second get the same path, and FileOutputStream
                // overwrites the first file.
                final String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() +
                        File.separator + DateTimeUtil.DateToString(new Date(), "yyyy-MM-dd_HH_mm_ss") + ".jpg";
                svProgressHUD.showWithStatus("正在保存");
                // Glide decodes the image to a Bitmap and calls back on the main thread. The save
                // message stays up until one of the two callbacks runs.
                Glide.with(this)
                        .load(imageUrl)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                svProgressHUD.dismissImmediately();
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                // The busy HUD is dismissed first so the success or error status
                                // replaces it.
                                svProgressHUD.dismissImmediately();
                                File file = new File(destPath);
                                try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                                    // The photo is always re-encoded as JPEG at quality 100,
                                    // whatever the source format. Try-with-resources closes the
                                    // stream even when compress or flush throws.
                                    resource.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                    outputStream.flush();

                                    svProgressHUD.showSuccessWithStatus("保存成功");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    svProgressHUD.showErrorWithStatus("保存失败");
                                }

                            }
                        });
            }
        }
        else if (v.getId() == R.id.lldelete)
        {
            if (photoAttachInfo != null)
            {
                // A photo with no classifyId is deleted for good (type 0). One in a child album is
                // only removed from it and returns to the ungrouped photos (type 1). The dialog
                // text and button label differ to match.
                if (TextUtils.isEmpty(photoAttachInfo.classifyId))
                {
                    DialogUtil.showMessageDialog(PhotoInfoActivity.this, "删除照片", "删除后不可恢复,是否确认删除?",
                            new DialogUtil.MessageDialogListener() {
                                @Override
                                public void onClickRight(View btnRight) {
                                    // Only the right-hand button starts the request. The left one
                                    // closes the dialog without doing anything.
                                    deletePhoto(0);
                                }

                                @Override
                                public void onClickLeft(View btnLeft) {

                                }
                            }, "取消", "删除", false);
                }
                else
                {
                    DialogUtil.showMessageDialog(PhotoInfoActivity.this, "删除照片", "删除后该照片将还原成未分组的照片,是否确认移除?",
                            new DialogUtil.MessageDialogListener() {
                                @Override
                                public void onClickRight(View btnRight) {
                                    deletePhoto(1);
                                }

                                @Override
                                public void onClickLeft(View btnLeft) {

                                }
                            }, "取消", "移除", false);
                }
            }
        }
        else if (v.getId() == R.id.contentview)
        {
            layoutAttribute.setVisibility(View.GONE);
            layoutEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Type 0 posts activityId to DELETEATTACH. Type 1 posts the child album id, the logged-in
     * teacher id and attachId to REMOVECHILDALBUMPHOTO. type is final so the async callbacks
     * choose wording that matches the request.
     */
    private void deletePhoto(final int type)
    {
        RequestParams requestParams = null;
        if (type == 0)
        {
            requestParams = new RequestParams(UrlUtil.DELETEATTACH);
            requestParams.addBodyParameter("activityId", photoAttachInfo.activityId);
        }
        else
        {
            requestParams = new RequestParams(UrlUtil.REMOVECHILDALBUMPHOTO);
            requestParams.addBodyParameter("id", photoAttachInfo.classifyId);
            requestParams.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
            requestParams.addBodyParameter("attachId", photoAttachInfo.attachId);
        }

        if (type == 0)
        {
            svProgressHUD.showWithStatus("正在删除");
        }
        else
        {
            svProgressHUD.showWithStatus("正在移除");
        }

        // xUtils runs the POST asynchronously. onSuccess receives the response body as a string,
        // and onError is called on network or callback failure.
        x.http().post(requestParams, new Callback.CommonCallback<String>(){

            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismissImmediately();
                // Only error 0 counts as done; any other value is reported as a failure. A
                // removal changes both the album and the child album lists, so both flags are set.
                if (new BaseModel().fromJson(result).error != 0)
                {
                    // A non-zero error code is sent to onError with a null throwable, reusing its
                    // dismiss and failure-message path.
                    onError(null, false);
                    return;
                }
                if (type == 0)
                {
                    AlbumActivity.NeedUpdate = true;
                    svProgressHUD.showSuccessWithStatus("删除成功");
                }
                else
                {
                    AlbumActivity.NeedUpdate = true;
                    ChildAlbumInfoActivity.NeedUpdate = true;
                    svProgressHUD.showSuccessWithStatus("移除成功");
                }
                        // RESULT_OK then finish, so the opening screen learns the photo was
                        // deleted or removed before this screen closes.
                        PhotoInfoActivity.this.setResult(RESULT_OK);
                PhotoInfoActivity.this.finish();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismissImmediately();
                if (type == 0)
                {
                    svProgressHUD.showErrorWithStatus("删除失败");
                }
                else
                {
                    svProgressHUD.showErrorWithStatus("移除失败");
                }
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
     * Sends the edit box text as the new caption for this photo's attachId.
     */
    private void updateContent()
    {
        // content is final and captured by the callback, so on success the caption view shows
        // exactly the text that was sent, even if the box changed meanwhile.
        final String content = contentEditText.getEditableText().toString();

        final RequestParams requestParams = new RequestParams(UrlUtil.ALBUMUPDATEPHOTOTEXT);
        requestParams.addBodyParameter("attachId", photoAttachInfo.attachId);
        requestParams.addBodyParameter("content", content);
        svProgressHUD.showWithStatus("正在修改...");
        x.http().post(requestParams, new Callback.CommonCallback<String>(){

            @Override
            public void onSuccess(String result) {
                BaseModel baseModel = new BaseModel().fromJson(result);
                svProgressHUD.dismissImmediately();
                // The null check guards a body that BaseModel could not turn into an object. A
                // server errorMsg, when present, is shown in place of the generic failure text.
                if (baseModel != null && baseModel.error == 0)
                {
                    svProgressHUD.showSuccessWithStatus("修改成功");
                    contentView.setText(content);
                    layoutEdit.setVisibility(View.GONE);

                    // Which list to refresh depends on classifyId: an ungrouped photo appears in
                    // the album list, a grouped one in its child album.
                    if (TextUtils.isEmpty(photoAttachInfo.classifyId)){
                        AlbumActivity.NeedUpdate = true;
                    }else{
                        ChildAlbumInfoActivity.NeedUpdate = true;
                    }
                }
                else
                {
                    if (baseModel != null && !TextUtils.isEmpty(baseModel.errorMsg))
                    {
                        svProgressHUD.showErrorWithStatus(baseModel.errorMsg);
                    }
                    else
                    {
                        svProgressHUD.showErrorWithStatus("修改失败");
                    }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a move that returned RESULT_OK sets a flag. The choice uses the classifyId the
        // photo had before the move, since photoAttachInfo is not reloaded.
        if (requestCode == REQUEST_MOVEPHOTOS && resultCode == RESULT_OK)
        {
            if (TextUtils.isEmpty(photoAttachInfo.classifyId)){
                AlbumActivity.NeedUpdate = true;
            }else{
                ChildAlbumInfoActivity.NeedUpdate = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Each back press peels one layer: first the attribute panel, then the edit panel, and
        // only then the screen itself. Leaving this way always reports RESULT_OK, even if nothing
        // was changed.
        if (layoutAttribute.getVisibility() == View.VISIBLE)
        {
            layoutAttribute.setVisibility(View.GONE);
            return;
        }

        if (layoutEdit.getVisibility() == View.VISIBLE)
        {
            layoutEdit.setVisibility(View.GONE);
            return;
        }
        PhotoInfoActivity.this.setResult(RESULT_OK);
        finish();
    }
}
