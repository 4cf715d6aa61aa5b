/*
 * Shows the locally stored photos of the current class in a horizontal, paged list, and lets the
 * user edit a photo's text, view its details, save a copy to the phone's DCIM folder, or delete
 * it. PhotoListTask reads the photos from PhotosDBManager off the main thread into
 * localPhotoInfoList, which is handed to the adapter and indexed by adapter position in every
 * click handler. The handlers take the photo on screen to be the first attached child of
 * recyclerViewPhoto. A content edit is posted to the server first, and only a successful reply
 * updates the local database and the list item.
 */
package com.alrebex.redflower.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.LocalPhtotAdapter;
import com.alrebex.redflower.adapter.PhotoContentAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.db.LocalPhotoInfo;
import com.alrebex.redflower.db.PhotosDBManager;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.util.DateTimeUtil;
import com.alrebex.redflower.util.FLStorageUtil;
import com.alrebex.redflower.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LocalPhotoListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LocalPhotoListActivity";
    ImageView btnBack = null;

    RecyclerView recyclerViewPhoto = null;
    LocalPhtotAdapter localPhtotAdapter = null;
    /**
     * Shared by PhotoListTask, the adapter and the click handlers; adapter positions index
     * straight into it, so each removal here must be matched by a notify call on the adapter.
     */
    List<LocalPhotoInfo> localPhotoInfoList = new ArrayList<>();

    LinearLayout layoutEdit;
    EditText contentEditText = null;
    RecyclerView recyclerViewContent = null;
    ImageView btnOk = null;

    ImageView btnMore = null;

    SVProgressHUD svProgressHUD = null;

    ViewGroup layoutAttribute;
    ImageView photoimageview;
    TextView tvCreateDate, tvUpdateDate;
    LinearLayout btnEdit, btnDownload, btnDelete;

    /**
     * Created in onCreate after InitView, so the view listeners rely on onCreate having finished
     * before any click reaches them.
     */
    PhotosDBManager photosDb = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localphotolist, Color.BLACK);
        InitView();
        photosDb = new PhotosDBManager(getApplicationContext());
        // The load runs only when a class with a non-empty id is stored; otherwise the list stays
        // empty and the more button returns early because no child is attached.
        if (FLStorageUtil.classInfo != null && !TextUtils.isEmpty(FLStorageUtil.classInfo.id)) {
            new PhotoListTask().execute(FLStorageUtil.classInfo.id);
        }
    }

    private void InitView() {
        svProgressHUD = new SVProgressHUD(this);

        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);

        recyclerViewPhoto = (RecyclerView) findViewById(R.id.recycleview_photo);
        // A horizontal layout together with the PagerSnapHelper below makes the list snap to one
        // photo per page when scrolling settles.
        recyclerViewPhoto.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        localPhtotAdapter = new LocalPhtotAdapter(this, new LocalPhtotAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter may store a click type in the tag keyed by the view's own id. A
                // missing tag counts as 1, which closes both panels; any other value, say 2, opens
                // the editor prefilled with that photo's stored content.
                int clickType = view.getTag(view.getId()) != null ? (int) view.getTag(view.getId()) : 1;
                if (clickType == 1) {
                    layoutEdit.setVisibility(View.GONE);
                    layoutAttribute.setVisibility(View.GONE);
                } else {
                    contentEditText.setText(localPhotoInfoList.get(position).getContent());
                    layoutEdit.setVisibility(View.VISIBLE);
                }
            }
        });
        recyclerViewPhoto.setAdapter(localPhtotAdapter);
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerViewPhoto);

        layoutEdit = (LinearLayout) findViewById(R.id.layoutedit);
        contentEditText = (EditText) findViewById(R.id.edittext);
        recyclerViewContent = (RecyclerView) findViewById(R.id.recycleview_content);
        btnOk = (ImageView) findViewById(R.id.btnok);
        btnOk.setOnClickListener(this);

        recyclerViewContent.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        PhotoContentAdapter photoContentAdapter = new PhotoContentAdapter(this, new PhotoContentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Picking a template replaces the whole text instead of appending to it, reading
                // from the same list given to this adapter below.
                contentEditText.setText(FLStorageUtil.contentTemplateList.get(position).content);
            }
        });
        recyclerViewContent.setAdapter(photoContentAdapter);
        photoContentAdapter.setData(FLStorageUtil.contentTemplateList);
        // Both the edit panel and the attribute panel start hidden; clicks and the back key toggle
        // them.
        layoutEdit.setVisibility(View.GONE);

        btnMore = (ImageView) findViewById(R.id.btnmore);
        btnMore.setOnClickListener(this);
        layoutAttribute = (ViewGroup) findViewById(R.id.layoutattribute);
        photoimageview = (ImageView) findViewById(R.id.photoattribute);
        tvCreateDate = (TextView) findViewById(R.id.tvcreatetime);
        tvUpdateDate = (TextView) findViewById(R.id.tvupdatetime);
        btnEdit = (LinearLayout) findViewById(R.id.lledit);
        btnEdit.setOnClickListener(this);
        btnDownload = (LinearLayout) findViewById(R.id.lldownload);
        btnDownload.setOnClickListener(this);
        btnDelete = (LinearLayout) findViewById(R.id.lldelete);
        btnDelete.setOnClickListener(this);
        layoutAttribute.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnok) {
            // The upload is asynchronous, so the editor closes at once; the outcome is reported
            // later through the progress HUD.
            updateContent();
            layoutEdit.setVisibility(View.GONE);
        } else if (view.getId() == R.id.btnback) {
            finish();
        } else if (view.getId() == R.id.btnmore) {
            // With no photo on screen the panel, and its edit, download and delete, stay closed.
            if (recyclerViewPhoto.getChildCount() == 0) {
                return;
            }
            layoutAttribute.setVisibility(View.VISIBLE);
            View child = recyclerViewPhoto.getChildAt(0); // 拿到RecyclerView的第0个item
            int position = ((RecyclerView.LayoutParams) child.getLayoutParams()).getViewAdapterPosition(); // 拿到RecyclerView的第0个item在Adapter中的位置
            LocalPhotoInfo photoInfo = localPhotoInfoList.get(position);
            // The details panel shows the composed image, center-cropped by Glide, and the
            // creation and update dates as stored strings.
            Glide.with(this).load(photoInfo.getComposepath()).centerCrop().into(photoimageview);
            tvCreateDate.setText(photoInfo.getCreatedate());
            tvUpdateDate.setText(photoInfo.getUpdatedate());
        } else if (view.getId() == R.id.lledit) {
            // Switches from the details panel to the editor without refilling the text field.
            layoutAttribute.setVisibility(View.GONE);
            layoutEdit.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.lldelete) {
            //删除
            View child = recyclerViewPhoto.getChildAt(0); // 拿到RecyclerView的第0个item
            int position = ((RecyclerView.LayoutParams) child.getLayoutParams()).getViewAdapterPosition(); // 拿到RecyclerView的第0个item在Adapter中的位置
            LocalPhotoInfo photoInfo = localPhotoInfoList.get(position);
            // The photo is removed by its activity id and class id. The list and adapter change
            // only when the database reports success, and removing the last photo closes the
            // screen.
            if (photosDb.removeLocalPhoto(photoInfo.getActivityid(), photoInfo.getClassid())) {
                localPhotoInfoList.remove(position);
                localPhtotAdapter.notifyItemRemoved(position);
                Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_LONG).show();
                if (localPhotoInfoList.size() == 0) {
                    finish();
                }
            }

        } else if (view.getId() == R.id.lldownload) {
            //保存到手机照片
            View child = recyclerViewPhoto.getChildAt(0); // 拿到RecyclerView的第0个item
            int position = ((RecyclerView.LayoutParams) child.getLayoutParams()).getViewAdapterPosition(); // 拿到RecyclerView的第0个item在Adapter中的位置
            LocalPhotoInfo photoInfo = localPhotoInfoList.get(position);
            // The copy is named by the current time down to the second in the pattern
            // yyyy-MM-dd_HH_mm_ss.jpg, so two saves within the same second get the same name.
            String destFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator +
                    DateTimeUtil.DateToString(new Date(), "yyyy-MM-dd_HH_mm_ss") + ".jpg";
            // Only success gets a toast; a failed copy shows nothing.
            if (FileUtil.copyFile(photoInfo.getComposepath(), destFile)) {
                Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void updateContent() {
        // The edited photo is the one on screen, the first attached child as in the other actions.
        final int position = ((RecyclerView.LayoutParams) recyclerViewPhoto.getChildAt(0).getLayoutParams()).getViewAdapterPosition();
        final LocalPhotoInfo photoInfo = localPhotoInfoList.get(position);
        final String content = contentEditText.getEditableText().toString();
        // A photo with no activity id is sent to the add endpoint as a multipart upload of its
        // original, cut and composed images plus the teacher and class ids. Otherwise the params
        // are replaced by a request to the update endpoint carrying only the activity id. Both
        // requests then get the template category, template id and content.
        RequestParams params = new RequestParams(UrlUtil.ALBUMADDPHOTO);
        if (TextUtils.isEmpty(photoInfo.getActivityid())) {
            params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
            params.addBodyParameter("schoolclassId", photoInfo.getClassid());
            params.setMultipart(true);
            params.setCancelFast(true);
            params.addBodyParameter("imageOriginal", new File(photoInfo.getOriginalpath()), "multipart/form-data");
            params.addBodyParameter("imageCut", new File(photoInfo.getEditpath()), "multipart/form-data");
            params.addBodyParameter("imageCompose", new File(photoInfo.getComposepath()), "multipart/form-data");
            // Only the multipart upload reports progress, so the bar is reset before it starts.
            svProgressHUD.getProgressBar().setProgress(0);
        } else {
            params = new RequestParams(UrlUtil.ALBUMUPDATEPHOTO);
            params.addBodyParameter("activityId", photoInfo.getActivityid());
        }

        params.addBodyParameter("tmplCategoryId", photoInfo.getCategoryid());
        params.addBodyParameter("tmplId", photoInfo.getTemplateid());
        params.addBodyParameter("content", content);

        svProgressHUD.showWithProgress("正在修改...", SVProgressHUD.SVProgressHUDMaskType.Black);
        x.http().post(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // position and photoInfo were fixed when the request began, so the reply applies
                // to the photo that was on screen then. Only error == 0 stores the new text on
                // that object, writes it to the database and redraws the item.
                BaseModel baseModel = new BaseModel().fromJson(result);
                svProgressHUD.dismissImmediately();
                if (baseModel != null && baseModel.error == 0) {
                    svProgressHUD.showSuccessWithStatus("修改成功");
                    photoInfo.setContent(content);
                    photosDb.updateLocalPhoto(photoInfo);
                    localPhtotAdapter.notifyItemChanged(position);
                } else if (baseModel != null && !TextUtils.isEmpty(baseModel.errorMsg)) {
                    svProgressHUD.showErrorWithStatus(baseModel.errorMsg);
                } else {
                    svProgressHUD.showErrorWithStatus("修改失败");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network or server error leaves the local photo and database unchanged.
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("修改失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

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
                // Percent of bytes sent, truncated to an int: 512 of 2048 gives 25.
                int progress = (int) (current * 100.0 / total);
                svProgressHUD.getProgressBar().setProgress(progress);
                svProgressHUD.setText("进度 " + progress);
            }
        });
    }

    /**
     * Loads one class's photos from the database. doInBackground appends them to the shared list
     * and returns 0 when at least one exists, otherwise -1. onPostExecute runs on the main thread
     * and hands the list to the adapter only on 0, so a class without photos leaves the adapter
     * without data.
     */
    public class PhotoListTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... classIds) {
            String classId = classIds[0];

            List<LocalPhotoInfo> photoInfos = photosDb.getLocalPhotoInfoList(classId);
            if (photoInfos.size() > 0) {
                // Appends rather than replaces; the activity starts the task once, from onCreate.
                localPhotoInfoList.addAll(photoInfos);
                return 0;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                localPhtotAdapter.setData(localPhotoInfoList);
            }
        }
    }//end Task

    /**
     * Back closes the details panel first, then the editor, and only then the screen, one layer
     * per press.
     */
    @Override
    public void onBackPressed() {
        if (layoutAttribute.getVisibility() == View.VISIBLE) {
            layoutAttribute.setVisibility(View.GONE);
            return;
        }
        if (layoutEdit.getVisibility() == View.VISIBLE) {
            layoutEdit.setVisibility(View.GONE);
            return;
        }
        finish();
    }
}
