/*
 * Moves a set of photos to another child album picked from a list. onCreate reads the extras,
 * falls back to FLStorageUtil.classInfo for the class, binds the adapter to childAlbumInfoList and
 * calls RequestChildAlbums, whose answer fills that list without the source album. A tap sends the
 * target id and the comma-separated photo ids through RequestMovePhotos. Only a reply whose error
 * field is 0 sets RESULT_OK and closes the screen; any other outcome keeps it open.
 */
package com.alrebex.redflower.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.MoveAlbumAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.ChildAlbumInfo;
import com.alrebex.redflower.model.ClassInfo;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 移动到: lists the teacher's child albums of the class handed on as "classinfo" (of the category
 * when "tmplCategoryId" is given), leaving out the album the photos come from ("childalbumid").
 * A tap moves the photos in "ids" there and returns RESULT_OK.
 */
public class MovePhotosActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MovePhotosActivity";

    ImageView btnBack;
    RecyclerView recyclerView;
    MoveAlbumAdapter moveAlbumAdapter;
    SVProgressHUD svProgressHUD = null;

    /**
     * Shared with the adapter; holds only move targets, not the album named by childAlbumId.
     */
    List<ChildAlbumInfo> childAlbumInfoList = new ArrayList<>();

    /**
     * Sent unchanged as the attachId body parameter.
     */
    String ids = "";                // 要移动的附件ID,逗号分隔
    String tmplCategoryId = null;   // 照片模板栏目ID,可能为空
    /**
     * Compared with each returned album id; when it is null or matches none, every album is
     * listed.
     */
    String childAlbumId = null;     // 照片所在的子相册ID,可能为空
    ClassInfo classInfo = null;     // 相册所属的班级

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movephotos);

        ids = getIntent().getStringExtra("ids");
        tmplCategoryId = getIntent().getStringExtra("tmplCategoryId");
        childAlbumId = getIntent().getStringExtra("childalbumid");
        // getSerializableExtra gives null when the caller put no "classinfo".
        classInfo = (ClassInfo) getIntent().getSerializableExtra("classinfo");
        // A photo opened from a flower comes with no class: the teacher's current class.
        if (classInfo == null) {
            classInfo = FLStorageUtil.classInfo;
        }

        InitView();

        // InitView first, so the HUD and the adapter exist before the answer arrives.
        RequestChildAlbums();
    }

    private void InitView() {
        svProgressHUD = new SVProgressHUD(this);

        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        moveAlbumAdapter = new MoveAlbumAdapter(this, new MoveAlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // pos indexes the filtered childAlbumInfoList that the adapter draws, so the
                // source album cannot be picked.
                RequestMovePhotos(childAlbumInfoList.get(pos).id);
            }
        });
        recyclerView.setAdapter(moveAlbumAdapter);
        moveAlbumAdapter.setData(childAlbumInfoList);
    }

    private void RequestChildAlbums() {
        // The optional filters below are added only when known, so a missing value sends no
        // parameter instead of an empty one.
        RequestParams params = new RequestParams(UrlUtil.ALBUM_CLASSIFYGROUP);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        // An administrator's flower photo has no class, and so no child albums to move to.
        if (classInfo != null) {
            params.addBodyParameter("schoolclassId", classInfo.id);
        }
        if (!TextUtils.isEmpty(tmplCategoryId)) {
            params.addBodyParameter("tmplCategoryId", tmplCategoryId);
        }

        Log.i(TAG, "request:" + params.toString());
        svProgressHUD.showWithStatus("加载中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismiss();
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                List<ChildAlbumInfo> childAlbumInfos = new Gson().fromJson(result, new TypeToken<List<ChildAlbumInfo>>() {
                }.getType());
                // Cleared only after Gson parsed the body, so an unreadable body leaves the
                // earlier list.
                childAlbumInfoList.clear();
                // Example: with childAlbumId "b" and albums a, b, c the list becomes a, c; an
                // album whose id is null is always kept.
                for (ChildAlbumInfo childAlbumInfo : childAlbumInfos) {
                    // The album the photos are already in is no target.
                    if (childAlbumInfo.id != null && childAlbumInfo.id.equals(childAlbumId)) {
                        continue;
                    }
                    childAlbumInfoList.add(childAlbumInfo);
                }
                moveAlbumAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("加载失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void RequestMovePhotos(String albumId) {
        RequestParams params = new RequestParams(UrlUtil.MOVEPHOTO2CHILDALBUM);
        params.addBodyParameter("id", albumId);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        params.addBodyParameter("attachId", ids);

        Log.i(TAG, "request:" + params.toString());
        svProgressHUD.showWithStatus("正在移动...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Closes the moving status before the outcome is shown on the same HUD.
                svProgressHUD.dismissImmediately();
                // Success needs a parsed BaseModel with error 0; a null model or any other error
                // value shows 移动失败 and leaves the list open for another pick.
                BaseModel baseModel = new BaseModel().fromJson(result);
                if (baseModel != null && baseModel.error == 0) {
                    svProgressHUD.showSuccessWithStatus("移动成功");
                    // Set before finish so the calling screen receives RESULT_OK in
                    // onActivityResult.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    svProgressHUD.showErrorWithStatus("移动失败");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure keeps the screen open as well, so the move can be tried again.
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("移动失败");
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
    public void onClick(View v) {
        if (v.getId() == R.id.btnback) {
            finish();
        }
    }
}
