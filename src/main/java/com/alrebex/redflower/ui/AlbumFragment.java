/*
 * onResume chooses the path by FLStorageUtil.roleType. With 0 the class is FLStorageUtil.classInfo
 * and RequestClassAlbum runs at once; otherwise RequestGradeClasses first fills gradeClassList,
 * keeps or replaces albumClass, then calls RequestClassAlbum. The title-bar picker sets albumClass
 * and calls RequestClassAlbum again. albumClass and albumInfoList are the state the three paths
 * share: the adapter holds albumInfoList itself, and a tap reads both to start AlbumActivity.
 */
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
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.AlbumAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.AlbumInfo;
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
 * Album tab: one album per photo-template category of a class. A tap opens AlbumActivity with
 * that class: the teacher's current class, or for an administrator the class picked (title bar)
 * among the current grade's classes.
 */
public class AlbumFragment extends Fragment {

    private static final String TAG = "AlbumFragment";

    RecyclerView recyclerView;
    TextView tvTitle;
    AlbumAdapter albumAdapter;
    SVProgressHUD svProgressHUD = null;

    /**
     * Handed to the adapter once in InitView; every reload refills this same list object.
     */
    List<AlbumInfo> albumInfoList = new ArrayList<>();
    /**
     * Empty until a grade answer arrives, which keeps the title-bar picker closed for roles other
     * than 0 until then.
     */
    List<ClassInfo> gradeClassList = new ArrayList<>();
    /**
     * The class shown and passed to AlbumActivity; while it is null RequestClassAlbum returns
     * without a request.
     */
    ClassInfo albumClass = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_album, container, false);
        InitView(contentView);
        // Both request methods use this HUD; they run only from onResume and the picker, after the
        // view exists.
        svProgressHUD = new SVProgressHUD(getContext());
        return contentView;
    }

    private void InitView(View contentView) {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycleview);
        tvTitle = (TextView) contentView.findViewById(R.id.tvtitle);
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Role 0 has one fixed class, so there is nothing to pick; an empty list would
                // give a picker with no rows.
                if (FLStorageUtil.roleType == 0 || gradeClassList.isEmpty()) {
                    return;
                }
                OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        // options1 is a row index into gradeClassList, the same list given to the
                        // picker below.
                        albumClass = gradeClassList.get(options1);
                        RequestClassAlbum();
                    }
                })
                        .setSubmitText("确定")
                        .setCancelText("取消")
                        .setSelectOptions(gradeClassList.indexOf(albumClass))
                        .build();
                pvOptions.setPicker(gradeClassList);
                pvOptions.show();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        albumAdapter = new AlbumAdapter(getContext(), new AlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // position indexes albumInfoList because the adapter was given this very list.
                AlbumInfo albumInfo = albumInfoList.get(position);
                Intent intent = new Intent(getContext(), AlbumActivity.class);
                intent.putExtra("albuminfo", albumInfo);
                intent.putExtra("classinfo", albumClass);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(albumAdapter);
        // Binds the adapter while the list is still empty; later notifyDataSetChanged calls draw
        // its new contents.
        albumAdapter.setData(albumInfoList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also on the way back from AlbumActivity, whose changes alter the counts and covers.
        if (FLStorageUtil.roleType == 0) {
            albumClass = FLStorageUtil.classInfo;
            RequestClassAlbum();
        } else {
            // Other roles get the class from the grade list, so albums load only after that
            // answer.
            RequestGradeClasses();
        }
    }

    /** The current grade's classes; the picked class stays while it is among them. */
    private void RequestGradeClasses() {
        // With no grade known, neither list is requested and the title text is not changed.
        if (FLStorageUtil.gradeYear == null) {
            return;
        }
        RequestParams params = new RequestParams(UrlUtil.FINDCLASSFLOWERBYGRADE);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        // Appending "" turns the grade year into a string, e.g. 7 becomes "7".
        params.addBodyParameter("gradeYear", FLStorageUtil.gradeYear.gradeYear + "");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                List<ClassInfo> classInfos = new Gson().fromJson(result, new TypeToken<List<ClassInfo>>() {
                }.getType());
                // Defaults to the first class, so a first load, or a picked class no longer in the
                // grade, falls back to it; an empty answer gives null.
                ClassInfo picked = classInfos.isEmpty() ? null : classInfos.get(0);
                for (ClassInfo classInfo : classInfos) {
                    // Matched by id, since each answer builds new ClassInfo objects; e.g. with
                    // albumClass id "c2" and classes c1, c2, c3 the fresh c2 is kept.
                    if (albumClass != null && classInfo.id.equals(albumClass.id)) {
                        picked = classInfo;
                    }
                }
                // Cleared only after parsing, so a body Gson cannot read throws before the
                // picker's list is touched.
                gradeClassList.clear();
                gradeClassList.addAll(classInfos);
                albumClass = picked;
                RequestClassAlbum();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // This request shows no loading HUD, so nothing needs dismissing before the error
                // status.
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

    /** Without a class (a grade with no classes) the list stays empty and no request is made. */
    private void RequestClassAlbum() {
        if (albumClass == null) {
            return;
        }
        // Only other roles see the class name and the ▼ that marks the title as a picker.
        tvTitle.setText(FLStorageUtil.roleType == 0 ? "相册" : albumClass.name + "相册 ▼");

        RequestParams params = new RequestParams(UrlUtil.CLASS_ALBUM);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        params.addBodyParameter("schoolclassId", albumClass.id);

        Log.i(TAG, "request:" + params.toString());
        // Shown on every load, including each return to the tab; the success and error paths both
        // close it.
        svProgressHUD.showWithStatus("加载中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Dismissed before the empty check so an empty body does not leave the HUD up.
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
                // Closes the loading status before the error status is shown on the same HUD.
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
