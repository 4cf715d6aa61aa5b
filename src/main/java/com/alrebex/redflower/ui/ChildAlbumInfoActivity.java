/*
 * Shows one child album's photos grouped by day and lets the user rename the album, add, move or
 * delete photos, dissolve the album or open the camera. RequestChildAlbumDetail fetches the photo
 * list, sets the cover and count, and rebuilds groupPhotoInfoList, which the grouped adapter
 * draws. In edit mode, taps toggle each photo's checked flag, and setToolTip rebuilds selectList
 * and unSelectList from those flags. Saves go through updateAlbumInfo, which posts the ids of the
 * photos that remain. Static NeedUpdate flags, on this class and on AlbumActivity, make a screen
 * reload when it next resumes.
 */
package com.alrebex.redflower.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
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
import com.alrebex.redflower.adapter.GroupPhotosAdapter;
import com.alrebex.redflower.common.UrlUtil;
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
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Needs a logged-in user in FLStorageUtil.userInfo, because its id is sent as teacherId with every
 * request this screen makes.
 */
public class ChildAlbumInfoActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView btnBack;
    TextView btnEdit;
    ImageView btnEditName;
    EditText editAlbumName;
    ViewGroup titleBar;
    ImageView coverImageView;
    TextView tvNumber;
    ViewGroup toolBar;
    TextView textTip;
    TextView btnEditComplete;
    RecyclerView recyclerView;
    GroupPhotosAdapter groupPhotosAdapter;
    ViewGroup toolView;
    LinearLayout btnAdd;
    LinearLayout btnMove;
    LinearLayout btnDownload;
    LinearLayout btnDelete;
    LinearLayout btnUnmerge;
    LinearLayout btnUpload;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int REQUEST_ADDPHOTOS = 1;
    public static final int REQUEST_MOVEPHOTOS = 2;

    /**
     * One HUD is shared by the load, save and dissolve requests.
     */
    SVProgressHUD svProgressHUD = null;

    /**
     * Day groups in display order. The list is cleared and refilled in place, then
     * notifyDataChanged is called, instead of handing the adapter a new list.
     */
    List<ChildAlbumGroupPhotoInfo> groupPhotoInfoList = new ArrayList<>();
    /**
     * Both lists hold attachId values. After a reload or setToolTip, every photo is in exactly one
     * of them: checked photos in selectList, all others in unSelectList.
     */
    List<String> selectList = new ArrayList<>();
    List<String> unSelectList = new ArrayList<>();

    /**
     * When true, a photo tap toggles its selection; when false, it opens the photo screen.
     */
    boolean mbEdited = false;

    ChildAlbumInfo childAlbumInfo = null;
    ClassInfo classInfo = null;

    /**
     * Static so other screens can set it. onResume reloads the album without the HUD and clears
     * the flag.
     */
    public static boolean NeedUpdate = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_childalbuminfo);
        StatusBarUtil.setTranslucentForImageViewInFragment(ChildAlbumInfoActivity.this, null);
        InitView();

        // "albuminfo" is required: its name, id and tmplCategoryId are read right away.
        // "classinfo" is read when saving and handed on to the photo and move screens.
        childAlbumInfo = (ChildAlbumInfo) getIntent().getSerializableExtra("albuminfo");
        classInfo = (ClassInfo) getIntent().getSerializableExtra("classinfo");

        // The album name is shown from the passed-in info before the server answers.
        editAlbumName.setText(childAlbumInfo.name);

        // The first load shows the HUD; later reloads from onResume do not.
        RequestChildAlbumDetail(true);

        // Moves focus to the list so the name field does not hold it when the screen opens.
        recyclerView.requestFocus();

        // Cleared because the load just started already covers any pending update.
        NeedUpdate = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(NeedUpdate) {
            NeedUpdate = false;
            RequestChildAlbumDetail(false);
        }
    }

    public void InitView() {
        svProgressHUD = new SVProgressHUD(this);
        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);

        btnEdit = (TextView) findViewById(R.id.btnedit);
        btnEdit.setOnClickListener(this);

        editAlbumName = (EditText) findViewById(R.id.etalbumname);
        editAlbumName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is matched, so each Enter press triggers one save, not one per
                // down and up event.
                if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // 回车时保存相册标题
                    String albumname = editAlbumName.getEditableText().toString();
                    updateAlbumInfo(albumname, 0, "");
                }

                // Returning false leaves the key event to the EditText's own handling.
                return false;
            }
        });

        btnEditName = (ImageView) findViewById(R.id.btneditname);
        tvNumber = (TextView) findViewById(R.id.photonum);
        btnEditName.setOnClickListener(this);

        toolBar = (ViewGroup) findViewById(R.id.toolbar);
        textTip = (TextView) findViewById(R.id.tooltip);
        btnEditComplete = (TextView) findViewById(R.id.btneditcomplete);
        btnEditComplete.setOnClickListener(this);

        coverImageView = (ImageView) findViewById(R.id.coverimage);

        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        groupPhotosAdapter = new GroupPhotosAdapter(this);
        groupPhotosAdapter.setData(groupPhotoInfoList);
        groupPhotosAdapter.setOnChildClickListener(new GroupedRecyclerViewAdapter.OnChildClickListener() {
            @Override
            public void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition) {
                // groupPosition and childPosition index groupPhotoInfoList and its groupPhotos
                // directly, so they only stay valid while the list matches what the adapter shows.
                ChildAlbumGroupPhotoInfo groupPhotoInfo = groupPhotoInfoList.get(groupPosition);
                PhotoAttachInfo selectphoto = groupPhotoInfo.groupPhotos.get(childPosition);
                if(mbEdited) {
                    // Only the tapped cell is redrawn. The selection lists and the count are
                    // rebuilt afterwards by setToolTip.
                    selectphoto.checked = !selectphoto.checked;
                    groupPhotosAdapter.notifyChildChanged(groupPosition, childPosition);
                    // Posted through x.task() instead of being called inline, so the recount runs
                    // after this click handler returns.
                    x.task().post(new Runnable() {
                        @Override
                        public void run() {
                            setToolTip();
                        }
                    });
                } else {
                    // Outside edit mode, the tapped photo, the album's tmplCategoryId and the
                    // class info go to the photo screen.
                    Intent intent = new Intent(ChildAlbumInfoActivity.this, PhotoInfoActivity.class);
                    intent.putExtra("photoinfo", selectphoto);
                    intent.putExtra("tmplCategoryId", childAlbumInfo.tmplCategoryId);
                    intent.putExtra("classinfo", classInfo);
                    startActivity(intent);
                }
            }
        });
        // Lays the grouped items out three per row.
        GroupedGridLayoutManager layoutManager = new GroupedGridLayoutManager(this, 3, groupPhotosAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(groupPhotosAdapter);

        toolView = (ViewGroup) findViewById(R.id.toolview);
        btnAdd = (LinearLayout) findViewById(R.id.lladd);
        btnAdd.setOnClickListener(this);
        btnMove = (LinearLayout) findViewById(R.id.llmove);
        btnMove.setOnClickListener(this);
        btnDownload = (LinearLayout) findViewById(R.id.lldownload);
        btnDownload.setOnClickListener(this);
        btnDelete = (LinearLayout) findViewById(R.id.lldelete);
        btnDelete.setOnClickListener(this);
        btnUnmerge = (LinearLayout) findViewById(R.id.llunmerge);
        btnUnmerge.setOnClickListener(this);
        btnUpload = (LinearLayout) findViewById(R.id.btn_upload);
        btnUpload.setOnClickListener(this);

        // When roleType is 1, the bottom bar and the edit button are hidden, so this role cannot
        // enter edit mode or reach the add, move, delete, dissolve or upload buttons.
        if(FLStorageUtil.roleType == 1) {
            findViewById(R.id.bottombar).setVisibility(View.GONE);
            btnEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the album id and the teacher id and expects a JSON array of photos. On success, it
     * replaces the cover, the count, the groups and both selection lists. showhud only decides
     * whether progress and network errors are shown.
     */
    private void RequestChildAlbumDetail(final boolean showhud) {
        RequestParams params = new RequestParams(UrlUtil.CHILDALBUM_DETAIL);
        params.addBodyParameter("id", childAlbumInfo.id);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        if(showhud){
            svProgressHUD.showWithStatus("加载中...");
        }
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // An empty body changes nothing on screen, so the old groups stay.
                if(TextUtils.isEmpty(result)) {
                    if(showhud) {
                        svProgressHUD.dismiss();
                    }
                    return;
                }

                svProgressHUD.dismiss();

                Gson gson = new Gson();
                // The TypeToken supplies the generic List<PhotoAttachInfo> type, which Gson cannot
                // infer from a plain class.
                List<PhotoAttachInfo> photoAttachInfoList = gson.fromJson(result, new TypeToken<List<PhotoAttachInfo>>() {
                }.getType());

                // 设置相册封面和张数
                SetAlbumInfo(photoAttachInfoList);

                // 按日期对图片分组
                Set<String> groupDates = new HashSet<String>();
                // After every reload, every photo counts as unselected and none as selected.
                unSelectList.clear();
                selectList.clear();
                groupPhotoInfoList.clear();
                // Counts the groups created so far, so index - 1 is always the last group added.
                int index = 0;
                for(PhotoAttachInfo info : photoAttachInfoList) {
                    // Groups by the first ten characters of createDate, so createDate must be at
                    // least that long or substring throws.
                    String groupdate = info.createDate.substring(0, 10);

                    unSelectList.add(info.attachId);

                    // A photo starts a new group for a day not yet seen. A photo of a day already
                    // seen goes into the last group created. For example, days A, A, B give groups
                    // A(2) and B(1).
                    if(!groupDates.contains(groupdate)) {
                        ChildAlbumGroupPhotoInfo groupPhotoInfo = new ChildAlbumGroupPhotoInfo();
                        groupPhotoInfo.groupDate = groupdate;
                        groupPhotoInfo.groupPhotos = new ArrayList<>();
                        groupPhotoInfo.groupPhotos.add(info);

                        groupPhotoInfoList.add(groupPhotoInfo);

                        groupDates.add(groupdate);

                        index++;
                    } else {
                        ChildAlbumGroupPhotoInfo groupPhotoInfo = groupPhotoInfoList.get(index - 1);
                        groupPhotoInfo.groupPhotos.add(info);
                    }
                }

                // Called once after the whole list is rebuilt, so the adapter redraws every group
                // together.
                groupPhotosAdapter.notifyDataChanged();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Without the HUD, as in a reload from onResume, a failed request leaves the
                // screen as it was and shows nothing.
                if(showhud) {
                    svProgressHUD.dismissImmediately();
                    svProgressHUD.showErrorWithStatus("请检查网络!");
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

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnback) {
            finish();
        } else if(v.getId() == R.id.btnedit) {
            // Entering edit mode shows both toolbars, switches the adapter to selection display,
            // and posts a recount so the tip shows the current number of selected photos.
            mbEdited = true;
            toolBar.setVisibility(View.VISIBLE);
            toolView.setVisibility(View.VISIBLE);
            groupPhotosAdapter.setEdited(true);
            x.task().post(new Runnable() {
                @Override
                public void run() {
                    setToolTip();
                }
            });
        } else if(v.getId() == R.id.btneditcomplete) {
            // The selection lists are left as they are until the next reload or setToolTip
            // rebuilds them.
            mbEdited = false;
            toolBar.setVisibility(View.GONE);
            toolView.setVisibility(View.GONE);
            groupPhotosAdapter.setEdited(false);
        } else if(v.getId() == R.id.btneditname) {

            // The name field becomes editable here. The new name is only saved when Enter is
            // pressed.
            editAlbumName.setEnabled(true);
            editAlbumName.requestFocus();

        } else if(v.getId() == R.id.lldelete) {
            // selectList reflects the last setToolTip run, so at least one photo must have been
            // tapped in edit mode.
            if(selectList.size() < 1) {
                Toast.makeText(ChildAlbumInfoActivity.this, "请选择要删除的照片", Toast.LENGTH_LONG).show();
                return;
            }

            // For example, three selected photos put the count 3 into the dialog title.
            String messageTitle = String.format("确认删除%d张照片", selectList.size());
            DialogUtil.showMessageDialog(ChildAlbumInfoActivity.this, messageTitle, "删除后该照片将还原成未分组的照片,是否确认移除?", new DialogUtil.MessageDialogListener() {
                @Override
                public void onClickLeft(View view) {
                }

                @Override
                public void onClickRight(View view) {
                    // 更新服务器
                    String albumname = editAlbumName.getEditableText().toString();
                    // Delete passes no ids. updateAlbumInfo builds the request from unSelectList,
                    // so the checked photos are dropped by being left out.
                    updateAlbumInfo(albumname, 2, "");
                }
            }, "取消", "删除", false);

        } else if(v.getId() == R.id.lladd) {
            // The picked ids come back through onActivityResult with REQUEST_ADDPHOTOS.
            Intent intent = new Intent(ChildAlbumInfoActivity.this, AddPhotosActivity.class);
            intent.putExtra("albuminfo", childAlbumInfo);
            startActivityForResult(intent, REQUEST_ADDPHOTOS);
        } else if(v.getId() == R.id.llmove) {
            if(selectList.size() < 1) {
                Toast.makeText(ChildAlbumInfoActivity.this, "请选择要移动的照片", Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(ChildAlbumInfoActivity.this, MovePhotosActivity.class);
            // Joins the selected ids with commas and no trailing comma, so "a" and "b" become
            // "a,b".
            String idlist = "";
            for (int i = 0; i < selectList.size(); i++) {
                idlist += selectList.get(i);
                if(i < selectList.size() - 1) {
                    idlist += ",";
                }
            }
            intent.putExtra("ids", idlist);
            intent.putExtra("tmplCategoryId", childAlbumInfo.tmplCategoryId);
            intent.putExtra("childalbumid", childAlbumInfo.id);
            intent.putExtra("classinfo", classInfo);
            // The result comes back under REQUEST_MOVEPHOTOS, which leaves edit mode and reloads.
            startActivityForResult(intent, REQUEST_MOVEPHOTOS);
        } else if(v.getId() == R.id.llunmerge) {

            DialogUtil.showMessageDialog(ChildAlbumInfoActivity.this, "确认要解散该子相册", "解散后不可恢复其中图片会还原到未分组的相册中,是否确认解散?", new DialogUtil.MessageDialogListener() {
                @Override
                public void onClickLeft(View view) {
                }

                @Override
                public void onClickRight(View view) {
                    // The dialog's right button sends the dissolve request. The left button only
                    // closes the dialog.
                    RequestDelAlbum(childAlbumInfo.id);
                }
            }, "取消", "解散", false);

        } else if (v.getId() == R.id.btn_upload) {
            // Opens the camera without waiting for a result, so this screen refreshes only if
            // NeedUpdate is set before it resumes.
            Intent intent = new Intent(ChildAlbumInfoActivity.this, CameraActivity.class);
            intent.putExtra("tmplCategoryId",childAlbumInfo.tmplCategoryId);
            startActivity(intent);
        }
    }

    /**
     * Sets the count text from the list size and the cover from the first photo. An empty list
     * sets the count to zero and leaves the current cover unchanged.
     */
    public void SetAlbumInfo(List<PhotoAttachInfo> photolist) {
        // 相册中照片数量
        tvNumber.setText(photolist.size() + "张照片");
        if(photolist.isEmpty()) {
            return;
        }
        PhotoAttachInfo photoAttachInfo = photolist.get(0);
        // 封面优先用裁剪图，其次合成图，最后原图
        String cutUrl = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageCut;
        String composeUrl = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageCompose;
        String originalUrl = UrlUtil.HOST_ADDRESS + photoAttachInfo.imageOriginal;
        String displayUrl = "";
        // All three URLs are built, but the choice rests only on whether each raw path is empty.
        // If all three are empty, the bare host address is loaded.
        if(!TextUtils.isEmpty(photoAttachInfo.imageCut)) {
            displayUrl = cutUrl;
        } else if(!TextUtils.isEmpty(photoAttachInfo.imageCompose)) {
            displayUrl = composeUrl;
        } else {
            displayUrl = originalUrl;
        }
        Glide.with(ChildAlbumInfoActivity.this).load(displayUrl).centerCrop().into(coverImageView);
    }

    /**
     * Walks every group in display order and splits the photos by their checked flag. Both lists
     * are rebuilt from scratch, so they never carry stale ids. The tip shows the selected count.
     */
    private void setToolTip() {
        int nSize = 0;

        selectList.clear();
        unSelectList.clear();

        for(ChildAlbumGroupPhotoInfo groupPhotoInfo : groupPhotoInfoList) {
            for (PhotoAttachInfo info : groupPhotoInfo.groupPhotos) {
                if(info.checked) {
                    nSize++;
                    selectList.add(info.attachId);
                } else {
                    unSelectList.add(info.attachId);
                }
            }
        }

        String strTip = String.format("已选择(%d)", nSize);
        textTip.setText(strTip);
    }

    /**
     * optType 0 renames (Enter key), 1 adds (ids from AddPhotosActivity) and 2 deletes. attachId
     * carries the photos that stay: every photo of the album for rename and add, and only the
     * unchecked ones (unSelectList) for delete, so checked photos are dropped by leaving them out.
     */
    private void updateAlbumInfo(String albumname, final int optType, String ids) {
        // Every save sends the full album record: id, name, template category, class and teacher.
        // The call uses classInfo.id, so a "classinfo" extra must have been passed in.
        RequestParams params = new RequestParams(UrlUtil.SAVECHILDALBUM);
        params.addBodyParameter("id",childAlbumInfo.id);
        params.addBodyParameter("name", albumname);
        params.addBodyParameter("tmplCategoryId", childAlbumInfo.tmplCategoryId);
        params.addBodyParameter("schoolclassId", classInfo.id);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        // Unselected ids come first, then selected ones. For unselected "a" and selected "b", the
        // list is "a","b".
        List<String> keptList = new ArrayList<>(unSelectList);
        keptList.addAll(selectList);
        String attachIds = "";
        String progressInfo = "正在修改...";
        if(optType == 0) {
            progressInfo = "正在修改...";
            // Rename resends every current photo id, so the album's contents stay the same while
            // only the name changes.
            for(int i = 0; i < keptList.size(); i++) {
                attachIds += keptList.get(i);
                if(i < keptList.size() - 1) {
                    attachIds += ",";
                }
            }
            params.addBodyParameter("attachId", attachIds);
            // The album list shows the name, so it reloads on its next resume.
            AlbumActivity.NeedUpdate = true;
        } else if(optType == 1) {
            progressInfo = "正在添加...";
            for(int i = 0; i < keptList.size(); i++) {
                attachIds += keptList.get(i);
                if(i < keptList.size() - 1) {
                    attachIds += ",";
                }
            }

            // The added ids are appended after the kept ones. For example, kept "a","b" and ids
            // "c,d" give "a,b,c,d", and an empty album gives "c,d".
            if(!keptList.isEmpty()) {
                attachIds += ",";
            }
            attachIds += ids;

            params.addBodyParameter("attachId", attachIds);
            AlbumActivity.NeedUpdate = true;
        } else if(optType == 2) {
            progressInfo = "正在删除...";
            // Only the unchecked ids are joined. With nothing unchecked, an empty attachId is
            // sent.
            for(int i = 0; i < unSelectList.size(); i++) {
                attachIds += unSelectList.get(i);
                if(i < unSelectList.size() - 1) {
                    attachIds += ",";
                }
            }
            params.addBodyParameter("attachId", attachIds);
            AlbumActivity.NeedUpdate = true;
        }
        // The HUD text names the operation; for example, optType 1 shows the adding message.
        svProgressHUD.showWithStatus(progressInfo);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismissImmediately();
                // Only error 0 counts as saved; any other value is reported as a failed save.
                if(new BaseModel().fromJson(result).error != 0) {
                    // Sends a server-side failure through the same handler as a network failure,
                    // so both show the same message for the operation.
                    onError(null, false);
                    return;
                }
                if(optType == 0) {
                    svProgressHUD.showSuccessWithStatus("修改成功");
                } else if(optType == 1) {
                    svProgressHUD.showSuccessWithStatus("添加成功");
                } else if(optType == 2) {
                    svProgressHUD.showSuccessWithStatus("删除成功");
                }

                // After any successful save, the screen leaves edit mode, the same as pressing the
                // finish button.
                mbEdited = false;
                toolBar.setVisibility(View.GONE);
                toolView.setVisibility(View.GONE);
                groupPhotosAdapter.setEdited(false);

                // Only add and delete change the photos, so only they reload after 100 ms with the
                // HUD. A rename keeps the name already typed into the field.
                if(optType == 2 || optType == 1) {
                    x.task().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RequestChildAlbumDetail(true);
                        }
                    }, 100);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismissImmediately();
                if(optType == 0) {
                    svProgressHUD.showErrorWithStatus("修改失败");
                } else if(optType == 1) {
                    svProgressHUD.showErrorWithStatus("添加失败");
                } else if(optType == 2) {
                    svProgressHUD.showErrorWithStatus("删除失败");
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

    // 解散子相册
    private void RequestDelAlbum(String albumId) {
        // Sends the album id and the teacher id. What happens to the photos is left to the server.
        RequestParams params = new RequestParams(UrlUtil.DELCHILDALBUM);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        params.addBodyParameter("id",albumId);
        svProgressHUD.showWithStatus("正在解散...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                svProgressHUD.dismissImmediately();

                // Only error 0 counts as dissolved. Any other value keeps the screen open with a
                // failure message.
                BaseModel baseModel = new BaseModel().fromJson(result);
                if(baseModel.error == 0) {
                    svProgressHUD.showSuccessWithStatus("解散成功");
                    AlbumActivity.NeedUpdate = true;
                    // The screen closes a second later, so the success message shows first.
                    x.task().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == REQUEST_ADDPHOTOS) {
            if(resultCode == RESULT_OK) {
                // "ids" holds the picked photo ids as one string, which updateAlbumInfo appends to
                // the existing ones.
                String ids = intent.getStringExtra("ids");

                // 更新到服务器
                String albumname = editAlbumName.getEditableText().toString();
                // The current name is sent along, so the add also saves any name typed but not yet
                // confirmed with Enter.
                updateAlbumInfo(albumname, 1, ids);
            }
        } else if(requestCode == REQUEST_MOVEPHOTOS) {
            // Moving photos out changes both this album and the album list, and leaves edit mode.
            // The detail reload comes 100 ms later with the HUD.
            if(resultCode == RESULT_OK) {
                AlbumActivity.NeedUpdate= true;
                mbEdited = false;
                toolBar.setVisibility(View.GONE);
                toolView.setVisibility(View.GONE);
                groupPhotosAdapter.setEdited(false);

                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RequestChildAlbumDetail(true);
                    }
                }, 100);
            }
        }

    }
}
