/*
 * Runs a full-screen camera screen that takes or imports a picture, sends it to an image editor,
 * overlays the selected frame and passes the three resulting files on to a content editor.
 * onCreate wires the views and the CameraPreview. InitPhotoTemplate then picks a category and
 * frame from the shared FLStorageUtil.schoolPhotoTemplateList and loads the frame bitmap into
 * mPhotoFrame through Glide. A shot or a picked gallery image fixes the imageOriginal, imageCut
 * and imageCompose paths. onActivityResult then chains the editor result into a merge and on into
 * EditContentActivity. onPause and onResume stop and restart the preview, and onResume also
 * refreshes the thumbnail of the last saved local photo.
 */
package com.alrebex.redflower.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.PhotoTemplateAdapter;
import com.alrebex.redflower.adapter.PhotoTemplateTypeAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.db.LocalPhotoInfo;
import com.alrebex.redflower.db.PhotosDBManager;
import com.alrebex.redflower.model.PhotoTemplate;
import com.alrebex.redflower.model.SchoolPhotoTemplate;
import com.alrebex.redflower.util.BitmapUtil;
import com.alrebex.redflower.util.FLStorageUtil;
import com.alrebex.redflower.util.FileUtil;
import com.alrebex.redflower.widget.CameraPreview;
import com.alrebex.redflower.widget.RoundAngleImageView;

import java.io.File;

import me.kareluo.imaging.IMGEditActivity;

import org.xutils.x;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = CameraActivity.class.getSimpleName();
    private CameraPreview mPreview;


    /**
     * Request codes that onActivityResult uses to tell the gallery picker, the image editor and
     * the content editor apart; they only need to differ from each other.
     */
    private final int REQ_GET_SYSPHOTO = 16;
    private final int REQ_EDIT_CODE = 17;
    private final int REQ_SETCONTENT_CODE = 18;

    private ImageView btnBack = null;
    private ImageView photoFrame = null;
    private ImageView btnChange = null;
    private RoundAngleImageView btnLocalPhoto = null;
    private ImageView btnShot = null;
    private ImageView btnSysAlbum = null;
    private ImageView btnTemplate = null;
    private View layoutPhotoTemplate = null;
    private View btnHideTemplate = null;
    TextView tipTextView = null;

    private RecyclerView recyclerViewPhotoTypes = null;
    private RecyclerView recyclerViewPhotoTemplate = null;
    PhotoTemplateAdapter photoTemplateAdapter = null;
    PhotoTemplateTypeAdapter phototmpTypeAdapter = null;


    /**
     * Directory under the app's private files dir where originals, cuts and composites are
     * written; InitSavePath sets it in onCreate before any capture can happen.
     */
    private String mSavephotoPath = "";
    /**
     * Passed to takePicture and derived from the category's targetType: 1 gives portrait with the
     * tip hidden, any other value gives landscape with the tip shown.
     */
    private boolean isPortrait = true; //方向
    /**
     * Last frame bitmap delivered by Glide; it stays null until the first load completes, and
     * onActivityResult refuses to compose while it is null.
     */
    Bitmap mPhotoFrame = null;

    /**
     * Paths of one capture sharing one millisecond stem, e.g. photo/123.png gives
     * photo/123_cut.png for the editor output and photo/123_compose.png for the merged result.
     */
    private String imageOriginal = "";
    private String imageCut = "";
    private String imageCompose = "";

    /**
     * Currently selected category and frame; both are forwarded to EditContentActivity together
     * with the composite built from the frame.
     */
    SchoolPhotoTemplate mSchoolPhotoTemplate = null;
    PhotoTemplate mPhotoTemplate = null;
    PhotosDBManager photosDb = null;


    /**
     * Filled from intent extras in onCreate; the strings are null when the extra is absent, which
     * TextUtils.isEmpty treats as empty, and captureType defaults to 0.
     */
    String mCategoryId="",mActivityId ="",mClassId="";
    int mCaptureType=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //隐藏状态栏

        setContentView(R.layout.activity_camera);
        mCategoryId = this.getIntent().getStringExtra("tmplCategoryId");
        mClassId = this.getIntent().getStringExtra("classId");
        mActivityId = this.getIntent().getStringExtra("activityId");
        mCaptureType = this.getIntent().getIntExtra("captureType",0);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //init button
        btnBack = (ImageView) this.findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);

        btnChange = (ImageView) this.findViewById(R.id.btn_change);
        btnChange.setOnClickListener(this);
        // With fewer than two cameras there is nothing to switch to, so the switch button is
        // disabled.
        if (Camera.getNumberOfCameras() < 2) {
            btnChange.setEnabled(false);
        }

        tipTextView = (TextView)this.findViewById(R.id.phototip);


        photoFrame = (ImageView)this.findViewById(R.id.imageframe);
        btnLocalPhoto = (RoundAngleImageView)this.findViewById(R.id.btn_openphoto);
        btnLocalPhoto.setOnClickListener(this);

        btnShot = (ImageView) this.findViewById(R.id.btn_camera);
        btnShot.setOnClickListener(this);

        btnSysAlbum = (ImageView)this.findViewById(R.id.btn_sysphoto);
        btnSysAlbum.setOnClickListener(this);

        btnTemplate = (ImageView)this.findViewById(R.id.btn_template);
        btnTemplate.setOnClickListener(this);

        layoutPhotoTemplate = this.findViewById(R.id.layoutphototmp);

        btnHideTemplate = this.findViewById(R.id.btnhidetemplate);
        btnHideTemplate.setOnClickListener(this);

        recyclerViewPhotoTypes = (RecyclerView)this.findViewById(R.id.recycleviewmode);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewPhotoTypes.setLayoutManager(manager);

        recyclerViewPhotoTemplate = (RecyclerView)this.findViewById(R.id.recycleviewtemplate);
        // Frames are laid out four per row.
        GridLayoutManager templateLayoutManager=new GridLayoutManager(this, 4);
        recyclerViewPhotoTemplate.setLayoutManager(templateLayoutManager);


        // The preview view is created in code and added to the camera_preview container; onResume
        // starts it and onPause stops it.
        mPreview = new CameraPreview(this);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(mPreview);

        // The save directory is created before any capture writes into it. InitPhotoTemplate may
        // call finish() when no templates are loaded, but photosDb is still created afterwards, so
        // onDestroy has a database to close.
        InitSavePath();
        InitPhotoTemplate();
        photosDb = new PhotosDBManager(getApplicationContext());
    }

    private void InitSavePath() {
        mSavephotoPath = getFilesDir().getAbsolutePath() + File.separator + "photo";
        File file = new File(mSavephotoPath);
        if( !file.exists()) {
            file.mkdirs();
        }
    }


    /**
     * Requires at least one category whose first entry has frames. Otherwise it shows a toast,
     * finishes and returns before any adapter is created.
     */
    private void InitPhotoTemplate() {
        if(FLStorageUtil.schoolPhotoTemplateList.size()<1 || FLStorageUtil.schoolPhotoTemplateList.get(0).tmpls == null || FLStorageUtil.schoolPhotoTemplateList.get(0).tmpls.size() < 1) {
            Toast.makeText(getApplicationContext(),"获取学校相册模版失败!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Tapping a frame makes it the current template and starts loading its image. mPhotoFrame
        // and the overlay change only when Glide delivers the bitmap, so until then they still
        // hold the previous frame.
        photoTemplateAdapter = new PhotoTemplateAdapter(this, new PhotoTemplateAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                 mPhotoTemplate = mSchoolPhotoTemplate.tmpls.get(position);
                String uri = UrlUtil.HOST_ADDRESS + mPhotoTemplate.imagePhotograph;
                if (!TextUtils.isEmpty(uri)) {
                    Glide.with(CameraActivity.this).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            // bitmap就是下载
                            mPhotoFrame = bitmap;
                            photoFrame.setImageBitmap(bitmap);
                        }

                    });
                }

            }
        });
        // Tapping a category with frames switches to its first frame, resets the frame grid to
        // position 0 and recomputes the orientation by the same targetType rule as the initial
        // setup.
        phototmpTypeAdapter = new PhotoTemplateTypeAdapter(this, new PhotoTemplateTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A category without frames can't be chosen: the chosen one stays selected.
                SchoolPhotoTemplate tapped = FLStorageUtil.schoolPhotoTemplateList.get(position);
                if (tapped.tmpls == null || tapped.tmpls.size() < 1) {
                    phototmpTypeAdapter.setIndex(FLStorageUtil.schoolPhotoTemplateList.indexOf(mSchoolPhotoTemplate));
                    return;
                }
                mSchoolPhotoTemplate = tapped;
                mPhotoTemplate = mSchoolPhotoTemplate.tmpls.get(0);
                photoTemplateAdapter.setData(mSchoolPhotoTemplate.tmpls, 0);
                String uri = UrlUtil.HOST_ADDRESS + mSchoolPhotoTemplate.tmpls.get(0).imagePhotograph;
                if (!TextUtils.isEmpty(uri)) {
                    Glide.with(CameraActivity.this).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            // bitmap就是下载
                            mPhotoFrame = bitmap;
                            photoFrame.setImageBitmap(bitmap);
                        }

                    });
                }

                // targetType 1 selects portrait capture and hides the tip; any other value selects
                // landscape and shows it.
                if(mSchoolPhotoTemplate.targetType == 1) {
                    tipTextView.setVisibility(View.GONE);
                    isPortrait = true;
                } else {
                    tipTextView.setVisibility(View.VISIBLE);
                    isPortrait = false;
                }
            }
        });
        //soruce data
        int defaultCategoryIndex = 0;
        if( !TextUtils.isEmpty(mCategoryId)) {
            boolean isSet = false;
            for(int j=0; j<FLStorageUtil.schoolPhotoTemplateList.size(); j++) {
                SchoolPhotoTemplate category = FLStorageUtil.schoolPhotoTemplateList.get(j);
                // A category without frames counts as unknown.
                if(category.id.equalsIgnoreCase(mCategoryId) && category.tmpls != null && category.tmpls.size() > 0) {
                    mSchoolPhotoTemplate = category;
                    isSet = true;
                    defaultCategoryIndex = j;
                    break;
                }
            }
            // The first category is a valid fallback because the check at the top of this method
            // guarantees it has frames.
            if( !isSet) {
                mSchoolPhotoTemplate = FLStorageUtil.schoolPhotoTemplateList.get(0);
            }
        } else {
            mSchoolPhotoTemplate = FLStorageUtil.schoolPhotoTemplateList.get(0);
        }

        recyclerViewPhotoTypes.setAdapter(phototmpTypeAdapter);
        phototmpTypeAdapter.setData(FLStorageUtil.schoolPhotoTemplateList);
        phototmpTypeAdapter.setIndex(defaultCategoryIndex);

        recyclerViewPhotoTemplate.setAdapter(photoTemplateAdapter);
        // The chosen category has at least one frame, either by the loop's condition or by the
        // opening check, so get(0) below has an element.
        photoTemplateAdapter.setData(mSchoolPhotoTemplate.tmpls);

        mPhotoTemplate = mSchoolPhotoTemplate.tmpls.get(0);
        String uri = UrlUtil.HOST_ADDRESS + mPhotoTemplate.imagePhotograph;
        if( !TextUtils.isEmpty(uri)) {
            Glide.with(this).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    // bitmap就是下载
                    mPhotoFrame = bitmap;
                    photoFrame.setImageBitmap(bitmap);
                }

            });
        }

        if(mSchoolPhotoTemplate.targetType == 1) {
            tipTextView.setVisibility(View.GONE);
            isPortrait = true;
        } else {
            tipTextView.setVisibility(View.VISIBLE);
            isPortrait = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview whenever the activity leaves the foreground; onResume restarts it, so
        // the two calls must stay paired.
        mPreview.stopPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPreview.startPreview();
        // The last-photo lookup runs 200 ms after resume. With no saved photo the button is
        // disabled and its image cleared; otherwise the edited file is shown as its thumbnail.
        x.task().postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalPhotoInfo info = photosDb.getLastLocalPhotoInfo();
                if(info != null) {
                    btnLocalPhoto.setEnabled(true);
                    Glide.with(CameraActivity.this).load(info.getEditpath()).into(btnLocalPhoto);
                }else {
                    btnLocalPhoto.setEnabled(false);
                    btnLocalPhoto.setImageDrawable(null);
                }
            }
        },200);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnback) {
            finish();
        } else if(view.getId() == R.id.btn_change ) {
            mPreview.changeCamera();
        } else if (view.getId() == R.id.btn_camera) {
            // Each shot gets a fresh millisecond stem; the cut and compose paths are derived by
            // replacing .png in that name.
            imageOriginal = mSavephotoPath + File.separator  +  System.currentTimeMillis() +  ".png";
            imageCut = imageOriginal.replace(".png", "_cut.png");
            imageCompose = imageOriginal.replace(".png", "_compose.png");
            // The editor is launched only from the takePicture callback, with the reported path
            // passed as a file URI. The editor writes its result to imageCut.
            mPreview.takePicture(imageOriginal, isPortrait,new CameraPreview.OnTakePictureDone() {
                @Override
                public void onTakeDone(String path) {
                    String uri = "";
                    if (! "".startsWith("file://")) {
                        uri = "file://" + path;
                    }
                    Log.i("PATH", uri);
                    Intent intent = new Intent(CameraActivity.this, IMGEditActivity.class);
                    intent.putExtra("IMAGE_URI", Uri.parse(uri));
                    intent.putExtra("IMAGE_SAVE_PATH", imageCut);
                    startActivityForResult(intent, REQ_EDIT_CODE);
                }
            });
        } else if( view.getId() == R.id.btn_template) {
            layoutPhotoTemplate.setVisibility(View.VISIBLE);
        } else if( view.getId() == R.id.btnhidetemplate) {
            layoutPhotoTemplate.setVisibility(View.GONE);
        } else if (view.getId() == R.id.btn_sysphoto) {
            showFileChooser();
        } else if (view.getId() == R.id.btn_openphoto) {
            startActivity(new Intent(CameraActivity.this,LocalPhotoListActivity.class));
        }

    }

    /**
     * Opens a system chooser for any openable image; the result arrives in onActivityResult under
     * REQ_GET_SYSPHOTO. If no app can handle it, ActivityNotFoundException is caught and a toast
     * is shown instead.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "选择图片"),
                    REQ_GET_SYSPHOTO);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "请安装文件管理器",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Drives the pipeline: picked image to editor, editor result merged with the frame, composite
     * to the content editor, then refresh or close.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_GET_SYSPHOTO) {
            // When no data or no URI comes back from the picker, the gallery branch does nothing.
            if(data != null && data.getData() != null) {
                Log.i(TAG, data.getData().getPath());
                String realPath = FileUtil.getRealPathFromURI(CameraActivity.this, data.getData());
                imageOriginal = mSavephotoPath + File.separator + System.currentTimeMillis() + ".png";
                imageCut = imageOriginal.replace(".png", "_cut.png");
                imageCompose = imageOriginal.replace(".png", "_compose.png");
                // The picked file is copied into the private directory under the new name through
                // BitmapUtil.copyFile with the 1920 and 1080 arguments, unless it is already at
                // that path.
                if( !imageOriginal.equalsIgnoreCase(realPath) ) {
                    BitmapUtil.copyFile(realPath, imageOriginal,1920,1080);
                }

                String uri = imageOriginal;
                if ( !uri.startsWith("file://")) {
                    uri = "file://" + uri;
                }
                Log.i("PATH", realPath);
                Intent intent = new Intent(CameraActivity.this, IMGEditActivity.class);
                intent.putExtra("IMAGE_URI", Uri.parse(uri));
                intent.putExtra("IMAGE_SAVE_PATH", imageCut);
                startActivityForResult(intent, REQ_EDIT_CODE);
            }
        }else if(requestCode == REQ_EDIT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "Edited OK!!!!");
                // Reads the editor's output from imageCut and merges it with the current frame
                // into imageCompose. A missing frame or a failed merge shows a toast and ends the
                // flow here.
                Bitmap editedImage = BitmapUtil.getBitmapFromFilePath(imageCut);
                if (mPhotoFrame != null) {
                    boolean merged = BitmapUtil.mergeBitmap(editedImage, mPhotoFrame, imageCompose);
                    if (merged) {
                        Intent intent = new Intent(CameraActivity.this, EditContentActivity.class);
                        intent.setAction("setcontent");
                        intent.putExtra("originalimage", imageOriginal);
                        intent.putExtra("editimage", imageCut);
                        intent.putExtra("composeimage", imageCompose);
                        // Both template objects travel as intent extras, so their types must be
                        // Serializable or Parcelable for these putExtra calls.
                        intent.putExtra("schoolphototemplate", mSchoolPhotoTemplate);
                        intent.putExtra("phototemplate", mPhotoTemplate);
                        intent.putExtra("classId",mClassId);
                        // classId is always forwarded; activityId and captureType are forwarded
                        // only when an activity id was given.
                        if( !TextUtils.isEmpty(mActivityId)){
                            intent.putExtra("activityId",mActivityId);
                            intent.putExtra("captureType",mCaptureType);
                        }
                        startActivityForResult(intent, REQ_SETCONTENT_CODE);
                    } else {
                        Toast.makeText(this, "图片处理失败", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "获取相框失败", Toast.LENGTH_LONG).show();
                }
            }
        }else if(requestCode==REQ_SETCONTENT_CODE){
            if(resultCode==Activity.RESULT_OK){
                //刷新
                if(TextUtils.isEmpty(mActivityId)) {

                        AlbumActivity.NeedUpdate = true;
                        ChildAlbumInfoActivity.NeedUpdate = true;

                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }
        // super is called for every request code, after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database created in onCreate.
        photosDb.closeDB();
    }
}
