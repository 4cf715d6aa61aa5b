package com.alrebex.redflower.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.AlbumAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.AlbumInfo;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Album tab: one album per photo-template category of the current class. A tap opens
 * AlbumActivity.
 */
public class AlbumFragment extends Fragment {

    private static final String TAG = "AlbumFragment";

    RecyclerView recyclerView;
    AlbumAdapter albumAdapter;
    SVProgressHUD svProgressHUD = null;

    List<AlbumInfo> albumInfoList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_album, container, false);
        InitView(contentView);
        svProgressHUD = new SVProgressHUD(getContext());
        return contentView;
    }

    private void InitView(View contentView) {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        albumAdapter = new AlbumAdapter(getContext(), new AlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position < 0 || position >= albumInfoList.size()) {
                    return;
                }
                AlbumInfo albumInfo = albumInfoList.get(position);
                Intent intent = new Intent(getContext(), AlbumActivity.class);
                intent.putExtra("albuminfo", albumInfo);
                intent.putExtra("classinfo", FLStorageUtil.classInfo);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(albumAdapter);
        albumAdapter.setData(albumInfoList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also on the way back from AlbumActivity, whose changes alter the counts and covers.
        RequestClassAlbum();
    }

    /**
     * Without a current class (an administrator who has no class) the list stays empty and no
     * request is made.
     */
    private void RequestClassAlbum() {
        if (FLStorageUtil.classInfo == null) {
            return;
        }

        RequestParams params = new RequestParams(UrlUtil.CLASS_ALBUM);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        params.addBodyParameter("schoolclassId", FLStorageUtil.classInfo.id);

        Log.i(TAG, "request:" + params.toString());
        svProgressHUD.showWithStatus("加载中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismiss();
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                List<AlbumInfo> albumInfos = new Gson().fromJson(result, new TypeToken<List<AlbumInfo>>() {
                }.getType());
                // Refilled in place, so the adapter keeps the same list.
                albumInfoList.clear();
                albumInfoList.addAll(albumInfos);
                albumAdapter.notifyDataSetChanged();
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
}
