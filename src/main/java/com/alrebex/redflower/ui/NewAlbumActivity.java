/*
 * Creates a child album from a typed name and the photos the user ticks in a three-column grid.
 * onCreate copies the "list" extra into photoAttachInfoList, which the adapter draws, and taps
 * flip each item's checked flag in place. The complete button passes a non-empty trimmed name to
 * RequestNewAlbum, which joins the checked attach ids and posts them with the category id, class
 * id and teacher id.
 */
package com.alrebex.redflower.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.PhotoAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.AlbumInfo;
import com.alrebex.redflower.model.ClassInfo;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.util.FLStorageUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 新建子相册: a name and a choice among the album's ungrouped photos ("list"). The new child
 * album belongs to the category of "albuminfo" and to the class "classinfo". Returns RESULT_OK
 * once it is created.
 */
public class NewAlbumActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "NewAlbumActivity";

    ImageView btnBack;
    EditText editAlbumName;
    TextView btnEditComplete;
    RecyclerView recyclerView;
    PhotoAdapter photoAdapter;
    SVProgressHUD svProgressHUD = null;

    AlbumInfo albumInfo = null;
    ClassInfo classInfo = null;
    /**
     * Holds the objects from the extra list; only their checked flags change here, and
     * RequestNewAlbum reads those flags.
     */
    List<PhotoAttachInfo> photoAttachInfoList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newalbum);

        albumInfo = (AlbumInfo) getIntent().getSerializableExtra("albuminfo");
        classInfo = (ClassInfo) getIntent().getSerializableExtra("classinfo");
        // A missing extra leaves the grid empty; the album can still be created, then with no
        // photos.
        List<PhotoAttachInfo> list = (List<PhotoAttachInfo>) getIntent().getSerializableExtra("list");
        if (list != null) {
            photoAttachInfoList.addAll(list);
        }

        InitView();
    }

    private void InitView() {
        svProgressHUD = new SVProgressHUD(this);

        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);

        editAlbumName = (EditText) findViewById(R.id.etalbumname);

        btnEditComplete = (TextView) findViewById(R.id.btneditcomplete);
        btnEditComplete.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        photoAdapter = new PhotoAdapter(this, new PhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // Flips the flag on the shared item, and notifyItemChanged redraws just that one
                // cell from it.
                photoAttachInfoList.get(pos).checked = !photoAttachInfoList.get(pos).checked;
                photoAdapter.notifyItemChanged(pos);
            }
        });
        photoAdapter.setData(photoAttachInfoList);
        recyclerView.setAdapter(photoAdapter);
    }

    /**
     * Creates the child album: SAVECHILDALBUM without an id. As in
     * ChildAlbumInfoActivity.updateAlbumInfo, the body is not read; any 2xx answer counts as done.
     */
    private void RequestNewAlbum(String albumname) {
        // Checked photos joined with commas, e.g. "a,b,c".
        String attachIds = "";
        // Example: a checked, b unchecked, c checked give "a,c"; with nothing checked attachId is
        // sent as an empty string.
        for (PhotoAttachInfo attachInfo : photoAttachInfoList) {
            if (attachInfo.checked) {
                // The comma goes before every id except the first, so the string has no leading or
                // trailing comma.
                if (!attachIds.isEmpty()) {
                    attachIds += ",";
                }
                attachIds += attachInfo.attachId;
            }
        }

        RequestParams params = new RequestParams(UrlUtil.SAVECHILDALBUM);
        params.addBodyParameter("name", albumname);
        // The category id is the id of the "albuminfo" extra itself.
        params.addBodyParameter("tmplCategoryId", albumInfo.id);
        params.addBodyParameter("schoolclassId", classInfo.id);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        params.addBodyParameter("attachId", attachIds);

        Log.i(TAG, "request:" + params.toString());
        svProgressHUD.showWithStatus("正在创建...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismissImmediately();
                svProgressHUD.showSuccessWithStatus("创建成功");
                // Set before finish so the calling screen receives RESULT_OK in onActivityResult.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure the screen stays open, so the name and ticks can be sent again as
                // they are.
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("创建失败");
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
        } else if (v.getId() == R.id.btneditcomplete) {
            // trim makes a name of only spaces count as empty, so it is refused with the toast.
            String albumname = editAlbumName.getEditableText().toString().trim();
            if (TextUtils.isEmpty(albumname)) {
                Toast.makeText(this, "请输入相册名称", Toast.LENGTH_LONG).show();
                return;
            }
            RequestNewAlbum(albumname);
        }
    }
}
