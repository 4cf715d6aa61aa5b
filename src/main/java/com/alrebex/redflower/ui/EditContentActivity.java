/*
 * Last step of posting a photo. It receives three image file paths (original, cut, composed) and
 * two templates in intent extras, shows the composed image, and lets the user type a caption or
 * pick one from the shared content-template list. On OK it uploads all three files with the
 * caption to the album or to an activity endpoint chosen by activityId and captureType. Only after
 * the server accepts the upload and returns a tag does it save a LocalPhotoInfo to the local photo
 * database and return RESULT_OK. The database manager is opened in onCreate and closed in
 * onDestroy.
 */
package com.alrebex.redflower.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.PhotoContentAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.db.LocalPhotoInfo;
import com.alrebex.redflower.db.PhotosDBManager;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.PhotoTemplate;
import com.alrebex.redflower.model.SchoolPhotoTemplate;
import com.alrebex.redflower.util.DateTimeUtil;
import com.alrebex.redflower.util.FLStorageUtil;

import java.io.File;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class EditContentActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = EditContentActivity.class.getSimpleName();

    /**
     * Keys callers use to pass the image paths and templates; onClick reads the id of both
     * templates, so both template extras are required.
     */
    public static final String EXTRA_ORIGINALIMAGE = "originalimage";
    public static final String EXTRA_EDITIMAGE = "editimage";
    public static final String EXTRA_COMPOSEIMAGE = "composeimage";
    public static final String EXTRA_SCHOOLPHOTOTEMPLATE = "schoolphototemplate";
    public static final String EXTRA_PHOTOTEMPLATE = "phototemplate";
    public static final String ACTION_SETCONTENT = "setcontent";

    /**
     * An empty class id falls back to the current class, and an empty activity id sends the upload
     * to the class album.
     */
    String mClassId = "";
    String mActivityId = "";
    //0--个人  1 -- 小组  2 -- 班级  3--直接班级评分
    int mCaptureType = 0;

    private String imageOriginal = "";
    private String imageCut = "";
    private String imageCompose = "";

    private SchoolPhotoTemplate mSchoolPhotoTemplate = null;
    private PhotoTemplate mPhotoTemplate = null;

    ImageView photoImageView = null;
    EditText contentEditText = null;
    RecyclerView recyclerView = null;
    ImageView btnOk = null;
    ImageView btnBack = null;
    SVProgressHUD svProgressHUD = null;

    PhotosDBManager photosDb = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editphoto, Color.BLACK);

        svProgressHUD = new SVProgressHUD(this);

        Intent intent = getIntent();

        // A missing extra comes back as null, which the later TextUtils.isEmpty checks treat as
        // empty; a missing captureType defaults to 0.
        mClassId = getIntent().getStringExtra("classId");
        mActivityId = getIntent().getStringExtra("activityId");
        mCaptureType = getIntent().getIntExtra("captureType",0);

        imageOriginal = intent.getStringExtra(EXTRA_ORIGINALIMAGE);
        imageCut = intent.getStringExtra(EXTRA_EDITIMAGE);
        imageCompose = intent.getStringExtra(EXTRA_COMPOSEIMAGE);

        mSchoolPhotoTemplate = (SchoolPhotoTemplate)intent.getSerializableExtra(EXTRA_SCHOOLPHOTOTEMPLATE);
        mPhotoTemplate = (PhotoTemplate)intent.getSerializableExtra(EXTRA_PHOTOTEMPLATE);

        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);

        photoImageView = (ImageView) findViewById(R.id.imageview);
        contentEditText = (EditText) findViewById(R.id.edittext);
        recyclerView = (RecyclerView) findViewById(R.id.recycleview);

        btnOk = (ImageView) findViewById(R.id.btnok);
        btnOk.setOnClickListener(this);

        // The preview is shown only when a composed image path was passed.
        if (!TextUtils.isEmpty(imageCompose))
        {
            Glide.with(this).load(imageCompose).fitCenter().into(photoImageView);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Tapping a row replaces the caption with that template's text; the adapter and the click
        // handler both index FLStorageUtil.contentTemplateList, so positions match.
        PhotoContentAdapter contentAdapter = new PhotoContentAdapter(this, new PhotoContentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                contentEditText.setText(FLStorageUtil.contentTemplateList.get(position).content);
            }
        });
        recyclerView.setAdapter(contentAdapter);
        contentAdapter.setData(FLStorageUtil.contentTemplateList);

        // Opened once here and closed in onDestroy; it is only written to after a successful
        // upload.
        photosDb = new PhotosDBManager(getApplicationContext());
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnback)
        {
            finish();
        }
        else if (v.getId() == R.id.btnok)
        {
            String content = contentEditText.getEditableText().toString();
            // A minute-precision timestamp that is used for both time fields of the local record.
            String now = DateTimeUtil.DateToString(new Date(),
                    "yyyy-MM-dd HH:mm");
            String classId = TextUtils.isEmpty(mClassId)?FLStorageUtil.classInfo.id:mClassId;

            // The first field starts empty and is filled with the server's tag only after a
            // successful upload.
            final LocalPhotoInfo localPhotoInfo = new LocalPhotoInfo("",
                    classId, mSchoolPhotoTemplate.id,
                    mPhotoTemplate.id,content,
                    imageOriginal,imageCut,imageCompose,now,now);

            RequestParams params = new RequestParams(UrlUtil.ALBUMADDPHOTO);
            // With no activity, the album endpoint gets the teacher and class ids. With an
            // activity, the URL follows captureType, e.g. 1 uses the team endpoint. Any value
            // outside 0 to 3 keeps the album URL but sends activityId instead of the two ids.
            if (TextUtils.isEmpty(mActivityId)) {
                params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
                params.addBodyParameter("schoolclassId", classId);
            }
            else {
                if (mCaptureType==0){
                    params =  new RequestParams(UrlUtil.UPDATESTUDENTACTIVITY);
                }
                else if(mCaptureType==1){
                    params =  new RequestParams(UrlUtil.UPDATETEAMACTIVITY);
                }
                else if(mCaptureType==2){
                    params =  new RequestParams(UrlUtil.UPDATECLASSACTIVITY);
                }
                else if (mCaptureType == 3)
                {
                    params = new RequestParams(UrlUtil.UPLOADPIC_FORCLASSSCORE);
                }
                params.addBodyParameter("activityId", mActivityId);
            }
            // The template ids come from the two template extras, copied through localPhotoInfo.
            params.addBodyParameter("tmplCategoryId", localPhotoInfo.getCategoryid());
            params.addBodyParameter("tmplId", localPhotoInfo.getTemplateid());
            params.addBodyParameter("content", content);
            // Multipart is needed for the three file parts that follow.
            params.setMultipart(true);
            params.setCancelFast(true);
            params.addBodyParameter("imageOriginal", new File(imageOriginal), "multipart/form-data");
            params.addBodyParameter("imageCut", new File(imageCut), "multipart/form-data");
            params.addBodyParameter("imageCompose", new File(imageCompose), "multipart/form-data");

            svProgressHUD.getProgressBar().setProgress(0);
            svProgressHUD.showWithProgress("正在上传...", SVProgressHUD.SVProgressHUDMaskType.Black);

            x.http().post(params, new Callback.ProgressCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    BaseModel model = new BaseModel().fromJson(result);

                    svProgressHUD.dismissImmediately();

                    // Success requires error 0 and a non-empty tag. Error 0 without a tag falls
                    // through to the server's message or the generic failure, and nothing is saved
                    // locally.
                    if (model != null && model.error == 0 && !TextUtils.isEmpty(model.tag)) {
                        svProgressHUD.showSuccessWithStatus("提交成功");
                        localPhotoInfo.setActivityid(model.tag);
                        // The tag returned by the server becomes the local record's activity id
                        // before it is written to the database.
                        photosDb.addLocalPhoto(localPhotoInfo);

                        // The result and the close are delayed 1000 ms so the success message is
                        // visible first.
                        x.task().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        },1000);
                    } else if(model != null && !TextUtils.isEmpty(model.errorMsg)){
                        svProgressHUD.showErrorWithStatus(model.errorMsg);
                    } else {
                        svProgressHUD.showErrorWithStatus("提交失败");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    svProgressHUD.dismissImmediately();
                    svProgressHUD.showErrorWithStatus("提交失败");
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
                    // Percent of bytes sent, e.g. 300 of 1200 bytes gives 300 * 100.0 / 1200 = 25.
                    int progress = (int)(current * 100.0 / total);
                    svProgressHUD.getProgressBar().setProgress(progress);
                    svProgressHUD.setText("进度 " + progress);
                }
            });
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the database opened in onCreate.
        photosDb.closeDB();
    }
}
