/*
 * Shows a teacher's classes with their current week score, lets the teacher score each class and
 * attach a photo, and keeps each row in step with the server. onCreate builds the list and its
 * adapter, then posts a request for all classes of the stored grade year and refills the shared
 * row list from the reply. Expanding a row, scoring it in a bottom dialog, or returning from the
 * photo or camera screen each posts a per-class request and merges the reply into that same row
 * object. Rows are addressed by adapter position throughout, and lastPositionForCapture and mScore
 * carry state between a launch or dialog and its later callback.
 */
package com.alrebex.redflower.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.ClassScoreAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.ClassfloweModelInfo;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.util.DisplayUtil;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Implements View.OnClickListener only for the back button; every other listener is an anonymous
 * class that indexes classfloweModelInfoList by adapter position.
 */
public class SendAdminScoreActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SendAdminScoreActivity.class.getSimpleName();
    private ImageView btnBack;
    private TextView btnEdit;
    RecyclerView recyclerViewList;
    ClassScoreAdapter classScoreAdapter;
    /**
     * Row data for the adapter; it is cleared and refilled in place and never reassigned, so
     * positions from adapter callbacks index straight into it.
     */
    List<ClassfloweModelInfo> classfloweModelInfoList = new ArrayList<ClassfloweModelInfo>();
    boolean isEdit = false;
    /**
     * Request codes that let onActivityResult tell a camera capture apart from a viewed photo.
     */
    private final static int REQUEST_CAPTUREPHOTO = 1;
    private final static int REQUEST_OPENPHOTO = 2;
    /**
     * Row whose photo or camera screen was last opened, so its result can refresh that row; stays
     * -1 until the first launch.
     */
    int lastPositionForCapture = -1;
    SVProgressHUD svProgressHUD = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adminflower);
        // InitView must run first, because the request shows svProgressHUD and its reply notifies
        // classScoreAdapter, both created there.
        InitView();
        RequestClassFlower();
    }

    private void InitView() {
        svProgressHUD = new SVProgressHUD(this);
        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);
        btnEdit = (TextView) findViewById(R.id.btnedit);
        btnEdit.setVisibility(View.GONE);
        recyclerViewList = (RecyclerView) findViewById(R.id.recycleviewlist);
        recyclerViewList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        classScoreAdapter = new ClassScoreAdapter(this, new ClassScoreAdapter.OnItemClickListener() {

            @Override
            public void onShowChildItem(int type, int position) {
                ClassfloweModelInfo classfloweModelInfo = classfloweModelInfoList.get(position);
                if (!TextUtils.isEmpty(classfloweModelInfo.currWeekScore)) {
                    classfloweModelInfo.isExpend = !classfloweModelInfo.isExpend;
                    // Detail is fetched only when opening a row whose weekflowers is still null;
                    // collapsing, or reopening once it is set, only redraws the row.
                    if (classfloweModelInfo.isExpend && classfloweModelInfo.weekflowers == null) {
                        getItemScore(position, true);
                    }
                    classScoreAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onSendflower(int position) {
                showScoreDialog(position);
            }

            @Override
            public void OnItemClick(int position) {
                // A row that already has an attachment opens it in the photo viewer; otherwise the
                // camera opens with that class's id and current score activity id.
                PhotoAttachInfo photoAttachInfo = classfloweModelInfoList.get(position).currWeekScoreActivityAttach;
                if (photoAttachInfo != null) {
                    Intent intent = new Intent(SendAdminScoreActivity.this, PhotoInfoActivity.class);
                    intent.putExtra("photoinfo", photoAttachInfo);
                    intent.putExtra("tmplCategoryId", photoAttachInfo.tmplCategoryId);
                    startActivityForResult(intent, REQUEST_OPENPHOTO);
                    // Stored after the launch so onActivityResult knows which row to refresh.
                    lastPositionForCapture = position;
                } else {
                    Intent intent = new Intent(SendAdminScoreActivity.this, CameraActivity.class);
                    intent.putExtra("activityId", classfloweModelInfoList.get(position).currWeekScoreActivityId);
                    intent.putExtra("captureType", 3);
                    intent.putExtra("classId", classfloweModelInfoList.get(position).id);
                    startActivityForResult(intent, REQUEST_CAPTUREPHOTO);
                    lastPositionForCapture = position;
                }
            }
        });
        recyclerViewList.setAdapter(classScoreAdapter);
        classScoreAdapter.setData(classfloweModelInfoList);
    }

    private void RequestClassFlower() {
        RequestParams params = new RequestParams(UrlUtil.FINDCLASSFLOWERBYGRADE);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        // Prefixing an empty string turns the numeric year into body text, so 2 is sent as "2".
        params.addBodyParameter("gradeYear", "" + FLStorageUtil.gradeYear.gradeYear);
        params.addBodyParameter("isQuerySafflowerNum", "1");
        svProgressHUD.showWithStatus("加载中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismiss();
                // An empty body leaves the list as it was; the spinner has already been dismissed.
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                List<ClassfloweModelInfo> classfloweModelInfos = new Gson().fromJson(result, new TypeToken<List<ClassfloweModelInfo>>() {
                }.getType());
                // Refilled in place rather than replaced, so the list handed to the adapter in
                // InitView stays the one being shown.
                classfloweModelInfoList.clear();
                classfloweModelInfoList.addAll(classfloweModelInfos);
                classScoreAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismiss();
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

    /**
     * Posts the row's class id and copies the returned attachment and score onto the existing row
     * object, so its other fields, such as the expand flag, survive. With isExpend true the row is
     * forced open; with false its expand state is left alone.
     */
    private void getItemScore(final int position, final boolean isExpend) {
        RequestParams params = new RequestParams(UrlUtil.FINDCLASSSCOREATTACH);
        params.addBodyParameter("schoolclassId", classfloweModelInfoList.get(position).id);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                ClassfloweModelInfo classfloweModelInfo = new Gson().fromJson(result, ClassfloweModelInfo.class);
                ClassfloweModelInfo orgClassfloweModelInfo = classfloweModelInfoList.get(position);
                if (isExpend) {
                    orgClassfloweModelInfo.isExpend = true;
                }
                // A null parse skips the copy, but the row is still redrawn.
                if (classfloweModelInfo != null) {
                    orgClassfloweModelInfo.currWeekScoreActivityAttach = classfloweModelInfo.currWeekScoreActivityAttach;
                    orgClassfloweModelInfo.currWeekScore = classfloweModelInfo.currWeekScore;
                }
                classScoreAdapter.notifyItemChanged(position);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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
     * Posts the teacher id, class id and chosen score. On success the returned tag becomes the
     * row's score activity id, so a later camera launch for this row carries it.
     */
    private void sendScore(final int score, final int position) {
        RequestParams params = new RequestParams(UrlUtil.ADDSCORE_FORCLASS);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        params.addBodyParameter("schoolclassId", classfloweModelInfoList.get(position).id);
        params.addBodyParameter("score", "" + score);
        svProgressHUD.showWithStatus("评分中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismiss();
                BaseModel baseModel = new BaseModel().fromJson(result);
                // Success needs both a parsed reply and error equal to 0; anything else shows the
                // failure toast and leaves the row unchanged.
                if (baseModel != null && baseModel.error == 0) {
                    Toast.makeText(SendAdminScoreActivity.this, "评分成功", Toast.LENGTH_SHORT).show();
                    ClassfloweModelInfo orgClassfloweModelInfo = classfloweModelInfoList.get(position);
                    orgClassfloweModelInfo.currWeekScoreActivityId = baseModel.tag;
                    // Stored as a decimal string, the form showScoreDialog parses back, e.g. 85
                    // becomes "85".
                    orgClassfloweModelInfo.currWeekScore = score + "";
                    // The row is opened so the new score is visible at once.
                    orgClassfloweModelInfo.isExpend = true;
                    classScoreAdapter.notifyItemChanged(position);
                } else {
                    Toast.makeText(SendAdminScoreActivity.this, "评分失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismiss();
                Toast.makeText(SendAdminScoreActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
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
     * Held in a field so the bar and the plus, minus and submit listeners of the open dialog all
     * read and change one value; 60 is the starting score for a class with no score yet.
     */
    int mScore = 60;

    private void showScoreDialog(final int index) {
        ClassfloweModelInfo orgClassfloweModelInfo = classfloweModelInfoList.get(index);
        View scoreView = View.inflate(this, R.layout.dialog_score, null);
        final Dialog scoreDialog = new Dialog(this, R.style.Dialog);
        scoreDialog.setContentView(scoreView);
        scoreDialog.setCancelable(true);
        TextView tvtitle = (TextView) scoreView.findViewById(R.id.tvtitle);
        tvtitle.setText(String.format("给 %s 打分", classfloweModelInfoList.get(index).name));
        final SeekBar seekBar = (SeekBar) scoreView.findViewById(R.id.seekbar);
        ImageView iv_add = (ImageView) scoreView.findViewById(R.id.iv_add);
        ImageView iv_reduce = (ImageView) scoreView.findViewById(R.id.iv_reduce);
        final TextView tvScore = (TextView) scoreView.findViewById(R.id.tvscore);
        TextView btn_score = (TextView) scoreView.findViewById(R.id.btn_score);
        // An unscored class starts at 60, while a stored "85" starts the bar and label at 85.
        if (TextUtils.isEmpty(orgClassfloweModelInfo.currWeekScore)) {
            mScore = 60;
        } else {
            mScore = Integer.parseInt(orgClassfloweModelInfo.currWeekScore);
        }
        seekBar.setProgress(mScore);
        tvScore.setText("" + mScore);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging the bar overwrites mScore, so the submit button sends whatever the bar
                // shows.
                mScore = progress;
                tvScore.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap moves the score by one point within the bar's range and moves the bar
                // with it.
                mScore = Math.min(mScore + 1, seekBar.getMax());
                seekBar.setProgress(mScore);
                tvScore.setText("" + mScore);
            }
        });
        iv_reduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamped at 0, so tapping minus at 0 keeps the score at 0.
                mScore = Math.max(mScore - 1, 0);
                seekBar.setProgress(mScore);
                tvScore.setText("" + mScore);
            }
        });
        btn_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The score is read at the moment of the tap and sent for the row the dialog was
                // opened on.
                sendScore(mScore, index);
                scoreDialog.dismiss();
            }
        });
        // The dialog fills the screen width, is 240 dp tall, and sits at the bottom edge.
        Window window = scoreDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        lp.width = width;
        lp.height = DisplayUtil.dip2px(this, 240);
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);
        scoreDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the camera, the row is refreshed only if the capture returned RESULT_OK and a row
        // was recorded.
        if (requestCode == REQUEST_CAPTUREPHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (lastPositionForCapture >= 0) {
                    getItemScore(lastPositionForCapture, false);
                }
            }
        } else if (requestCode == REQUEST_OPENPHOTO) {
            // After the photo viewer, the row is refreshed whatever the result code.
            getItemScore(lastPositionForCapture, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
