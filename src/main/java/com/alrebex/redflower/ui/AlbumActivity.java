/*
 * Shows one album for a class: a horizontal strip of child albums above a three-column grid of
 * ungrouped photos grouped by date, both loaded by POST requests keyed on the teacher, class and
 * album ids. onCreate reads the album and class from the intent and starts both loads. onResume
 * repeats them when the static NeedUpdate flag is set, and so does an OK result from the add-album
 * or move-photos screens. Edit mode, entered from the title bar, turns album taps into dissolve
 * prompts and photo taps into check toggles. setToolTip turns those checks into the count and id
 * lists that move and delete read, and deleting runs in an AsyncTask that posts once per selected
 * activity id, then leaves edit mode and reloads the photos.
 */
package com.alrebex.redflower.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.ChildAlbumAdapter;
import com.alrebex.redflower.adapter.GroupPhotosAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.AlbumInfo;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.ChildAlbumGroupPhotoInfo;
import com.alrebex.redflower.model.ChildAlbumInfo;
import com.alrebex.redflower.model.ClassInfo;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.util.DialogUtil;
import com.alrebex.redflower.util.FLStorageUtil;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.donkingliang.groupedadapter.layoutmanger.GroupedGridLayoutManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AlbumActivity";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; only
     * these two lead to a reload.
     */
    public static final int REQUEST_ADDALBUM = 1;
    public static final int REQUEST_MOVEPHOTOS = 2;

    ImageView btnBack;
    ImageView btnAddAlbum;
    RecyclerView recyclerView_album;
    RecyclerView recyclerView_photo;
    ViewGroup titleBar;
    ViewGroup toolBar;
    RelativeLayout btnAdd;
    ViewGroup toolView;
    LinearLayout btnMove;
    LinearLayout btnDownload;
    LinearLayout btnDelete;
    LinearLayout btnUpload;
    TextView btnEdit;
    TextView btnEditCancel;
    TextView btnEditComplete;
    TextView textTip;
    ChildAlbumAdapter childAlbumAdapter;
    GroupPhotosAdapter groupPhotosAdapter;
    SVProgressHUD svProgressHUD = null;

    /**
     * Child albums backing the horizontal strip; RequestChildAlbums clears and refills this same
     * list object rather than replacing it, and tap positions index into it.
     */
    List<ChildAlbumInfo> childAlbumInfoList = new ArrayList<>();

    /**
     * Date groups shown by the photo grid, rebuilt by RequestAlbumDetail; photo tap positions
     * (group, child) index straight into it.
     */
    List<ChildAlbumGroupPhotoInfo> groupPhotoInfoList = new ArrayList<>();
    /**
     * The same ungrouped photos as a flat list in server order, handed whole to NewAlbumActivity.
     */
    List<PhotoAttachInfo> photoAttachInfoList = new ArrayList<>();

    List<String> selectList = new ArrayList<>();        // 相册附件ID列表
    /**
     * Filled in step with selectList by setToolTip, so entry i of each list belongs to the same
     * checked photo.
     */
    List<String> selectActivityList = new ArrayList<>();    // 动态ID列表

    /**
     * Public and static, so it can be set without a reference to this activity; onResume reads and
     * clears it.
     */
    public static boolean NeedUpdate = false;       // 是否需要重新加载所有相册数据

    AlbumInfo albumInfo = null;
    ClassInfo classInfo = null;

    boolean mbEdited = false;       // 是否编辑状态

    /**
     * Number of checked photos as of the last setToolTip run; delete and move refuse to act while
     * it is below 1.
     */
    private int mSelCount = 0;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        InitView();

        albumInfo = (AlbumInfo)this.getIntent().getSerializableExtra("albuminfo");
        classInfo = (ClassInfo)this.getIntent().getSerializableExtra("classinfo");

        RequestChildAlbums();
        RequestAlbumDetail();

        // This instance has just requested fresh data, so a pending flag is dropped instead of
        // causing a second load on the first onResume.
        NeedUpdate = false;
    }

    /**
     * Binds the views, routes their clicks to onClick, and builds both adapters over the
     * activity's own lists, so later loads only need to refill those lists and notify.
     */
    private void InitView() {
        svProgressHUD = new SVProgressHUD(this);
        titleBar = (ViewGroup)findViewById(R.id.titlebar);
        toolBar = (ViewGroup)findViewById(R.id.toolbar);

        btnBack = (ImageView)findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);

        btnEdit = (TextView)findViewById(R.id.btnedit);
        btnEdit.setOnClickListener(this);

        btnEditComplete = (TextView)findViewById(R.id.btneditcomplete);
        btnEditComplete.setOnClickListener(this);

        btnEditCancel = (TextView)findViewById(R.id.btneditcancel);
        btnEditCancel.setOnClickListener(this);

        btnAddAlbum = (ImageView)findViewById(R.id.btn_addalbum);
        btnAddAlbum.setOnClickListener(this);

        btnAdd = (RelativeLayout)findViewById(R.id.rladdalbum);
        btnAdd.setOnClickListener(this);

        btnUpload = (LinearLayout)findViewById(R.id.btn_upload);
        btnUpload.setOnClickListener(this);

        textTip = (TextView)findViewById(R.id.tooltip);

        toolView = (ViewGroup)findViewById(R.id.toolview);

        btnMove = (LinearLayout)findViewById(R.id.llmove);
        btnMove.setOnClickListener(this);

        btnDownload = (LinearLayout)findViewById(R.id.lldownload);
        btnDownload.setOnClickListener(this);

        btnDelete = (LinearLayout)findViewById(R.id.lldelete);
        btnDelete.setOnClickListener(this);

        recyclerView_album = (RecyclerView)findViewById(R.id.recycleview_albun);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView_album.setLayoutManager(linearLayoutManager);
        childAlbumAdapter = new ChildAlbumAdapter(this, new ChildAlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // In edit mode a tap on a child album offers to dissolve it instead of opening it;
                // the id is read before the dialog so it stays fixed even if the list is reloaded
                // while the dialog is open.
                if(mbEdited) {
                    final String childId = childAlbumInfoList.get(position).id;
                    DialogUtil.showMessageDialog(AlbumActivity.this,
                            "确认要解散该子相册",
                            "解散后不可恢复其中图片会还原到未分组的相册中,是否确认解散?",
                            new DialogUtil.MessageDialogListener() {
                                @Override
                                public void onClickRight(View v) {
                                    // The right button confirms; the left button just closes the
                                    // dialog.
                                    RequestDelAlbum(childId);
                                }

                                @Override
                                public void onClickLeft(View v) {

                                }
                            }, "取消", "解散", false
                    );
                    return;
                }
                ChildAlbumInfo childAlbumInfo = childAlbumInfoList.get(position);
                Intent intent = new Intent(AlbumActivity.this, ChildAlbumInfoActivity.class);
                intent.putExtra("albuminfo", childAlbumInfo);
                // For roleType 0 the class info kept in FLStorageUtil is sent on instead of the
                // one this activity received.
                if(FLStorageUtil.roleType == 0) {
                    intent.putExtra("classinfo", FLStorageUtil.classInfo);
                } else {
                    intent.putExtra("classinfo", classInfo);
                }
                startActivity(intent);
            }
        });
        recyclerView_album.setAdapter(childAlbumAdapter);
        childAlbumAdapter.setData(childAlbumInfoList);

        recyclerView_photo = (RecyclerView)findViewById(R.id.recycleview_photo);
        groupPhotosAdapter = new GroupPhotosAdapter(this);
        groupPhotosAdapter.setData(groupPhotoInfoList);
        groupPhotosAdapter.setOnChildClickListener(new GroupedRecyclerViewAdapter.OnChildClickListener() {
            @Override
            public void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition) {
                PhotoAttachInfo photoAttachInfo = groupPhotoInfoList.get(groupPosition).groupPhotos.get(childPosition);
                if(mbEdited) {
                    // Flips the photo's flag and redraws only that cell, leaving the rest of the
                    // grid untouched.
                    photoAttachInfo.checked = !(photoAttachInfo.checked);
                    groupPhotosAdapter.notifyChildChanged(groupPosition, childPosition);
                    // Posted rather than called directly, so the count is recomputed after this
                    // click handler returns. setToolTip rebuilds selectList, selectActivityList
                    // and mSelCount from the checked flags.
                    x.task().post(new Runnable() {
                        @Override
                        public void run() {
                            setToolTip();
                        }
                    });
                    return;
                }

                Intent intent = new Intent(AlbumActivity.this, PhotoInfoActivity.class);
                intent.putExtra("photoinfo", photoAttachInfo);
                // The parent album id travels as tmplCategoryId, the same key the load requests
                // use.
                intent.putExtra("tmplCategoryId", albumInfo.id);
                if(FLStorageUtil.roleType == 0) {
                    intent.putExtra("classinfo", FLStorageUtil.classInfo);
                } else {
                    intent.putExtra("classinfo", classInfo);
                }
                startActivity(intent);
            }
        });
        // Three photo cells per row; the grouped adapter is given to the layout manager as well as
        // to the RecyclerView.
        GroupedGridLayoutManager gridLayoutManager = new GroupedGridLayoutManager(this, 3, groupPhotosAdapter);
        recyclerView_photo.setLayoutManager(gridLayoutManager);
        recyclerView_photo.setAdapter(groupPhotosAdapter);

        // The move/download/delete bar starts hidden and is shown only in edit mode.
        toolView.setVisibility(View.GONE);

        // With roleType 1 the bottom bar and the edit button are hidden, so btnEdit cannot enter
        // edit mode for that role.
        if (FLStorageUtil.roleType == 1) {
            findViewById(R.id.bottombar).setVisibility(View.GONE);
            btnEdit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before reloading so a later resume does not repeat the requests unless the flag
        // is set again.
        if(NeedUpdate) {
            NeedUpdate = false;
            RequestChildAlbums();
            RequestAlbumDetail();
        }
    }

    /**
     * Loads the child albums of this album. An empty body or an empty JSON array both hide the
     * strip and show the add-album placeholder; one or more albums swap the two.
     */
    private void RequestChildAlbums() {
        RequestParams requestParams = new RequestParams(UrlUtil.ALBUM_CLASSIFYGROUP);
        requestParams.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        requestParams.addBodyParameter("schoolclassId", classInfo.id);
        requestParams.addBodyParameter("tmplCategoryId", albumInfo.id);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String results) {
                if(TextUtils.isEmpty(results)) {
                    recyclerView_album.setVisibility(View.GONE);
                    btnAdd.setVisibility(View.VISIBLE);
                    return;
                }
                Gson gson = new Gson();
                Type listType = new TypeToken<List<ChildAlbumInfo>>() {}.getType();
                List<ChildAlbumInfo> childAlbumInfos = gson.fromJson(results, listType);
                // Cleared and refilled in place so the adapter keeps working on the same list
                // object it was given in InitView.
                childAlbumInfoList.clear();
                childAlbumInfoList.addAll(childAlbumInfos);
                if(childAlbumInfoList.size() > 0) {
                    recyclerView_album.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                } else {
                    recyclerView_album.setVisibility(View.GONE);
                    btnAdd.setVisibility(View.VISIBLE);
                }

                childAlbumAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure only an error HUD is shown; the list and its visibility keep whatever
                // the last successful load left.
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

    /**
     * Loads the photos not yet in a child album and rebuilds both the flat list and the date
     * groups from them. An empty body returns early, leaving the previous groups on screen.
     */
    private void RequestAlbumDetail() {
        RequestParams requestParams = new RequestParams(UrlUtil.ALBUM_DETAILNOCLASSIFY);
        requestParams.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        requestParams.addBodyParameter("schoolclassId", classInfo.id);
        requestParams.addBodyParameter("tmplCategoryId", albumInfo.id);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String results) {
                if(TextUtils.isEmpty(results)) return;
                groupPhotoInfoList.clear();
                photoAttachInfoList.clear();
                Gson gson = new Gson();
                Type listType = new TypeToken<List<PhotoAttachInfo>>() {}.getType();
                List<PhotoAttachInfo> loadedPhotos = gson.fromJson(results, listType);
                photoAttachInfoList.addAll(loadedPhotos);
                // 按日期(createDate前10位)分组,新日期开新组,否则加入最后一组
                HashSet<String> groupDateSet = new HashSet<>();
                // Counts groups created so far, so groupIndex - 1 is always the newest group.
                int groupIndex = 0;
                for(PhotoAttachInfo pai : loadedPhotos) {
                    // The first ten characters of createDate form the group key, so every
                    // createDate must be at least ten characters long.
                    String groupDate = pai.createDate.substring(0, 10);
                    // With keys arriving as A, A, B, A: the first A opens group 1, the second
                    // joins it, B opens group 2, and the last A is already in the set so it joins
                    // the newest group, group 2. Grouping by key therefore holds only when photos
                    // arrive ordered by date.
                    if(!groupDateSet.contains(groupDate)) {
                        ChildAlbumGroupPhotoInfo group = new ChildAlbumGroupPhotoInfo();
                        group.groupDate = groupDate;
                        group.groupPhotos = new ArrayList<PhotoAttachInfo>();
                        group.groupPhotos.add(pai);
                        groupDateSet.add(groupDate);
                        groupPhotoInfoList.add(group);
                        groupIndex++;
                    } else {
                        ChildAlbumGroupPhotoInfo groupPhotoInfo = groupPhotoInfoList.get(groupIndex - 1);
                        groupPhotoInfo.groupPhotos.add(pai);
                    }
                }
                // Redraws the whole grid after the lists have been rebuilt.
                groupPhotosAdapter.notifyDataChanged();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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

    /**
     * Dissolves one child album. On error 0 both lists are reloaded, because, as the dialog warns,
     * its photos return to the ungrouped list.
     */
    private void RequestDelAlbum(String id) {
        RequestParams requestParams = new RequestParams(UrlUtil.DELCHILDALBUM);
        requestParams.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        requestParams.addBodyParameter("id", id);
        svProgressHUD.showWithStatus("正在解散...");
        x.http().post(requestParams, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String results) {
                // The loading HUD is removed first so the result HUD can take its place.
                svProgressHUD.dismissImmediately();
                BaseModel baseModel = new BaseModel().fromJson(results);
                if(baseModel.error == 0) {
                    svProgressHUD.showSuccessWithStatus("解散成功");
                    RequestChildAlbums();
                    RequestAlbumDetail();
                } else {
                    svProgressHUD.showErrorWithStatus("解散失败");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("解散失败");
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
        // Entering edit mode shows both bars and switches both adapters. setToolTip is posted to
        // refresh the count from any flags still set by an earlier session.
        if(v.getId() == R.id.btnedit) {
            mbEdited = true;

            toolBar.setVisibility(View.VISIBLE);
            toolView.setVisibility(View.VISIBLE);
            childAlbumAdapter.setEdited(true);
            groupPhotosAdapter.setEdited(true);
            x.task().post(new Runnable() {
                @Override
                public void run() {
                    setToolTip();
                }
            });
        } else if(v.getId() == R.id.btneditcomplete || v.getId() == R.id.btneditcancel) {
            // Done and cancel behave the same: they leave edit mode but clear no checked flags, no
            // selection lists and no mSelCount.
            mbEdited = false;

            toolBar.setVisibility(View.GONE);
            toolView.setVisibility(View.GONE);
            childAlbumAdapter.setEdited(false);
            groupPhotosAdapter.setEdited(false);
        } else if(v.getId() == R.id.btnback) {
            finish();
        } else if(v.getId() == R.id.lldelete) {
            // Depends on setToolTip having run since the last toggle, since mSelCount is not
            // recounted here.
            if (mSelCount < 1) {
                Toast.makeText(AlbumActivity.this, "请选择要删除的照片", Toast.LENGTH_LONG).show();
                return;
            }

            // The title shows mSelCount, e.g. three checked photos give a prompt for 3 photos.
            DialogUtil.showMessageDialog(AlbumActivity.this,
                    String.format("确认删除%d张照片", mSelCount),
                    "删除后不可恢复,是否确认删除",
                    new DialogUtil.MessageDialogListener() {
                        @Override
                        public void onClickRight(View v) {

                            // Deletion runs off the UI thread because each request in the task
                            // blocks.
                            new DeletePhotoAyncTask().execute();
                        }

                        @Override
                        public void onClickLeft(View v) {

                        }
                    }, "取消", "删除", false
            );
        } else if(v.getId() == R.id.btn_addalbum || v.getId() == R.id.rladdalbum) {
            Intent intent = new Intent(this, NewAlbumActivity.class);
            intent.putExtra("albuminfo", albumInfo);
            // Passed as a Serializable extra; the cast works because the field holds an ArrayList.
            intent.putExtra("list", (Serializable)photoAttachInfoList);
            intent.putExtra("classinfo", classInfo);
            startActivityForResult(intent, REQUEST_ADDALBUM);
        } else if(v.getId() == R.id.llmove) {
            if (mSelCount < 1) {
                Toast.makeText(AlbumActivity.this, "请选择要移动的照片", Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, MovePhotosActivity.class);
            // Joins the selected attachment ids with commas and no trailing comma: ["a","b","c"]
            // gives "a,b,c" and a single id gives just that id.
            String ids = "";
            for(int i = 0; i < selectList.size(); i++) {
                ids += selectList.get(i);
                if(i < selectList.size() - 1) {
                    ids += ",";
                }
            }
            intent.putExtra("ids", ids);
            intent.putExtra("tmplCategoryId", albumInfo.id);
            intent.putExtra("classinfo", classInfo);
            startActivityForResult(intent, REQUEST_MOVEPHOTOS);
        } else if(v.getId() == R.id.btn_upload) {
            // Started without a request code, so returning from the camera triggers a reload only
            // through NeedUpdate.
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("tmplCategoryId", albumInfo.id);
            startActivity(intent);
        }
    }

    /**
     * Recounts every checked photo across all groups. It is the only place mSelCount and both
     * selection lists are set, so delete and move rely on it having run since the last toggle.
     */
    private void setToolTip() {
        int selCount = 0;
        selectActivityList.clear();
        selectList.clear();
        for(ChildAlbumGroupPhotoInfo group : groupPhotoInfoList) {
            for(PhotoAttachInfo pai : group.groupPhotos) {
                if(pai.checked) {
                    selCount++;
                    selectList.add(pai.attachId);
                    selectActivityList.add(pai.activityId);
                }
            }
        }
        mSelCount = selCount;
        // Three checked photos give 已选择(3).
        String tip = String.format("已选择(%d)", selCount);
        textTip.setText(tip);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a reload. A new child album takes photos out of the ungrouped
        // list, so both lists are reloaded.
        if(requestCode == REQUEST_ADDALBUM) {
            if(resultCode == RESULT_OK) {
                RequestChildAlbums();
                RequestAlbumDetail();
            }
        } else if(requestCode == REQUEST_MOVEPHOTOS) {
            if(resultCode == RESULT_OK) {
                // After a successful move, edit mode is left the same way as after a delete, then
                // both lists are reloaded because moved photos may now sit in a child album.
                mbEdited = false;
                toolBar.setVisibility(View.GONE);
                toolView.setVisibility(View.GONE);
                childAlbumAdapter.setEdited(false);
                groupPhotosAdapter.setEdited(false);
                RequestChildAlbums();
                RequestAlbumDetail();
            }
        }
    }

    /**
     * Inner task that reads selectActivityList and the HUD from the activity. onPreExecute shows
     * progress on the UI thread, doInBackground sends the deletions, and onPostExecute reports one
     * combined result.
     */
    public class DeletePhotoAyncTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        boolean failed = false;

        @Override
        protected Void doInBackground(Void... voids) {

            // One blocking POST per activity id, which is why this runs in doInBackground. Each
            // request has its own try, so one failure is noted and the remaining ids are still
            // sent.
            for (String activityId : selectActivityList) {
                RequestParams requestParams = new RequestParams(UrlUtil.DELETEATTACH);
                requestParams.addBodyParameter("activityId", activityId);
                try {
                    String results = x.http().postSync(requestParams, String.class);
                    // OR-accumulates so one failure sticks: three ids answered with error 0, 1, 0
                    // leave failed true.
                    failed |= new BaseModel().fromJson(results).error != 0;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    failed = true;
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            svProgressHUD.showWithStatus("正在删除...");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            svProgressHUD.dismissImmediately();
            // A single message covers the whole batch; partial success is reported as failure.
            if (failed) {
                svProgressHUD.showErrorWithStatus("删除失败");
            } else {
                svProgressHUD.showSuccessWithStatus("删除成功");
            }

            // Edit mode is left whatever the outcome.
            mbEdited = false;
            toolBar.setVisibility(View.GONE);
            toolView.setVisibility(View.GONE);
            childAlbumAdapter.setEdited(false);
            groupPhotosAdapter.setEdited(false);

            // The reload comes a second later, without holding up the screen meanwhile.
            x.task().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only the ungrouped photo list is reloaded here; the child album strip is not
                    // requested again.
                    RequestAlbumDetail();
                }
            }, 1000);
        }
    }
}
