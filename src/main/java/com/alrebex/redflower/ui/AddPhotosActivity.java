/*
 * Lets the user pick photos to add to the child album passed in through the "albuminfo" intent
 * extra. onCreate builds a three-column grid backed by photoAttachInfoList, which the adapter
 * holds by reference, and then posts the teacher, class and template category ids to the server. A
 * successful reply is parsed as a JSON list of PhotoAttachInfo and replaces the list contents.
 * Item taps and the select-all button flip each entry's checked flag. The complete button joins
 * the checked attachIds with commas and returns them as the "ids" extra with RESULT_OK, while back
 * returns RESULT_CANCELED.
 */
package com.alrebex.redflower.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.PhotoAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.ChildAlbumInfo;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AddPhotosActivity extends BaseActivity implements View.OnClickListener{

    ImageView btnBack;
    TextView btnCompleted;
    TextView tvTitle;
    TextView btnSelAll;
    RecyclerView recyclerView;
    PhotoAdapter photoAdapter;
    /**
     * Chooses what the select-all button does next: true after it has checked every photo, so the
     * next press clears them all.
     */
    boolean bStatusSelAll = false;
    private ChildAlbumInfo childAlbumInfo;
    /**
     * The adapter receives this same list object, so the fetch callback changes it in place with
     * clear and addAll rather than assigning a new list, which the grid would not see.
     */
    private List<PhotoAttachInfo> photoAttachInfoList=new ArrayList<>();
    SVProgressHUD svProgressHUD =null;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_addto);
        svProgressHUD=new SVProgressHUD(this);
        btnBack=( ImageView)findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);
        btnCompleted=(TextView)findViewById(R.id.btneditcomplete);
        btnCompleted.setOnClickListener(this);

        tvTitle=(TextView)findViewById(R.id.tvtitle);
        btnSelAll=(TextView)findViewById(R.id.btnselall);
        btnSelAll.setOnClickListener(this);

        recyclerView=(RecyclerView)findViewById(R.id.recycleview);

        // The caller must supply a ChildAlbumInfo; without it childAlbumInfo is null and the title
        // line below throws.
        childAlbumInfo=(ChildAlbumInfo) getIntent().getSerializableExtra("albuminfo");
        tvTitle.setText("添加到"+childAlbumInfo.name);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        photoAdapter=new PhotoAdapter(this,new PhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view,int position) {
                // Toggling the model flag and refreshing only this position redraws just the
                // tapped cell.
                photoAttachInfoList.get(position).checked=!photoAttachInfoList.get(position).checked ;
                photoAdapter.notifyItemChanged(position);
            }
        });
        photoAdapter.setData(photoAttachInfoList);
        recyclerView.setAdapter(photoAdapter);
        RequestRestPhotos();
    }

    private void RequestRestPhotos() {

        RequestParams params=new RequestParams(UrlUtil.ALBUM_DETAILNOCLASSIFY);
        // Depends on FLStorageUtil already holding the logged-in user and current class when this
        // screen opens.
        params.addBodyParameter("teacherId",FLStorageUtil.userInfo.id);
        params.addBodyParameter("schoolclassId",FLStorageUtil.classInfo.id);
        params.addBodyParameter("tmplCategoryId",childAlbumInfo.tmplCategoryId);
        svProgressHUD.showWithStatus("加载中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismiss();
                // An empty body leaves the current list and grid unchanged.
                if(!TextUtils.isEmpty(result))
                {
                    // Clearing first keeps the adapter's list object while dropping any earlier
                    // results.
                    photoAttachInfoList.clear();
                    List<PhotoAttachInfo> photoAttachInfos=new Gson().fromJson(result,new TypeToken<List<PhotoAttachInfo>>(){}.getType());
                    photoAttachInfoList.addAll(photoAttachInfos);
                    photoAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The loading HUD is removed at once so the error status can appear in its place.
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

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnback)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();

        }else if(v.getId()==R.id.btneditcomplete)
        {
            // Builds a comma-separated id string in list order; for example, checked photos with
            // attachIds 5 and 9 give "5,9". A comma is added only when ids already holds
            // something, so there is no leading or trailing comma.
            String ids="";
            for (int i=0;i<photoAttachInfoList.size();i++)
            {
               PhotoAttachInfo attachInfo=photoAttachInfoList.get(i);
                if(attachInfo.checked)
                {
                    if(!ids.isEmpty())
                        ids=ids+",";
                    ids+=attachInfo.attachId;
                }
            }
            // With nothing checked the activity stays open and shows a prompt instead of returning
            // an empty result.
            if(TextUtils.isEmpty(ids))
            {
                Toast.makeText(this,"请选择照片",Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent=new Intent();
            intent.putExtra("ids",ids);
            setResult(Activity.RESULT_OK,intent);
            finish();
        }else if(v.getId()==R.id.btnselall)
        {
            // Each press flips bStatusSelAll and sets every photo to the new state, and then one
            // notifyDataSetChanged repaints the whole grid.
            if(!bStatusSelAll)
            {
                btnSelAll.setText("取消全选");
                bStatusSelAll=!bStatusSelAll;
                for (PhotoAttachInfo photoAttachInfo:photoAttachInfoList)
                {
                    photoAttachInfo.checked=true;
                }
            }else
            {
                btnSelAll.setText("全选");
                bStatusSelAll=!bStatusSelAll;
                for (PhotoAttachInfo photoAttachInfo:photoAttachInfoList)
                {
                    photoAttachInfo.checked=false;
                }
            }
            photoAdapter.notifyDataSetChanged();
        }
    }
}
