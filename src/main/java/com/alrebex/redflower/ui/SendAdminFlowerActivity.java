/*
 * Shows the current teacher's classes for one grade, with each row expandable to list its flowers.
 * Each row can send a flower picked from a bottom dialog. A flower is deleted in edit mode,
 * photographed with the camera if it has no attachment, or opened as a photo if it has one.
 * onCreate builds the views before posting the class request, and every network step is an xUtils
 * POST whose callback updates classfloweModelInfoList and refreshes the adapter. Row positions
 * passed between methods all index that one shared list, and isEdit and lastPositionForCapture
 * carry state between taps, dialogs and the camera result.
 */
package com.alrebex.redflower.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.ClassFlowersAdapter;
import com.alrebex.redflower.adapter.FlowerdialogAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.ClassfloweModelInfo;
import com.alrebex.redflower.model.FlowerDetailInfo;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.model.SchoolSafflower;
import com.alrebex.redflower.util.DialogUtil;
import com.alrebex.redflower.util.DisplayUtil;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

//园长活动页面
public class SendAdminFlowerActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = SendAdminFlowerActivity.class.getSimpleName();

    RecyclerView recyclerViewList;
    ClassFlowersAdapter classFlowersAdapter;
    /**
     * The same list object is handed to the adapter in InitView and is later filled in place with
     * clear and addAll, so the adapter never needs a new reference.
     */
    List<ClassfloweModelInfo> classfloweModelInfoList = new ArrayList<ClassfloweModelInfo>();
    private ImageView btnBack;
    private TextView btnEdit;
    /**
     * When true, a tap on a flower asks to delete it instead of capturing or opening it; toggled
     * by the edit button and passed to the adapter.
     */
    boolean isEdit = false;
    /**
     * Row index saved when the camera is launched and read in onActivityResult, so only that row
     * is reloaded after a capture.
     */
    int lastPositionForCapture = 0;

    /**
     * Shown only while classes load and while a flower is sent; row loads, deletes and detail
     * lookups run without it.
     */
    SVProgressHUD svProgressHUD = null;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adminflower);

        // InitView must come first, because RequestClassFlower calls svProgressHUD.showWithStatus
        // at once and its callback uses classFlowersAdapter.
        InitView();
        RequestClassFlower();
    }

    private void InitView()
    {
        svProgressHUD = new SVProgressHUD(this);
        btnBack = (ImageView)findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);
        btnEdit = (TextView)findViewById(R.id.btnedit);
        btnEdit.setOnClickListener(this);
        recyclerViewList = (RecyclerView)findViewById(R.id.recycleviewlist);
        recyclerViewList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        // Every callback receives positions into classfloweModelInfoList, and child positions
        // index that row's weekflowers.
        classFlowersAdapter = new ClassFlowersAdapter(this, new ClassFlowersAdapter.OnItemClickListener() {
            @Override
            public void onShowChildItem(int type, int position)
            {
                // The row is looked up by position. Flowers are fetched only the first time
                // the row is opened while weekflowers is still null; later toggles reuse the
                // cached list.
                ClassfloweModelInfo classfloweModelInfo = classfloweModelInfoList.get(position);
                classfloweModelInfo.isExpend = !classfloweModelInfo.isExpend;
                if(classfloweModelInfo.isExpend && classfloweModelInfo.weekflowers == null)
                {
                    getItemFlowers(position,true);
                }
                // Redraws the toggled state at once; if a fetch was started, the row is redrawn
                // again when getItemFlowers returns.
                classFlowersAdapter.notifyItemChanged(position);
            }

            @Override
            public void onSendflower(int groupPosition) {
                showFlowerDialog(groupPosition);
            }

            @Override
            public void OnItemClick(int groupPosition, int childPosition) {
                ClassfloweModelInfo classfloweModelInfo = classfloweModelInfoList.get(groupPosition);
                final FlowerDetailInfo flowerdetail = classfloweModelInfo.weekflowers.get(childPosition);
                // Edit mode is checked first, so in edit mode a tap always leads to the delete
                // prompt, whether or not the flower has an attachment.
                if(isEdit)
                {
                    showDialogDelFlower(flowerdetail,groupPosition);

                }
                else if(TextUtils.isEmpty(flowerdetail.attachId))
                {
                    // A flower with an empty attachId has no photo yet, so the camera is started
                    // with its activityId, captureType 2 and the row's class id; the result comes
                    // back in onActivityResult.
                    Intent intent = new Intent(SendAdminFlowerActivity.this,CameraActivity.class);
                    intent.putExtra("activityId" ,flowerdetail.activityId);
                    intent.putExtra("captureType",2);
                    intent.putExtra("classId",classfloweModelInfoList.get(groupPosition).id);
                    startActivityForResult(intent,REQUEST_CAPTUREPHOTO);
                    lastPositionForCapture = groupPosition;
                }
                else
                {
                    openFlower(flowerdetail.activityId);
                }

            }
        });
        recyclerViewList.setAdapter(classFlowersAdapter);

        // Binds the still-empty list; RequestClassFlower fills it later and calls
        // notifyDataSetChanged.
        classFlowersAdapter.setData(classfloweModelInfoList);
    }

    private void RequestClassFlower()
    {
        // Sends the stored user id, the stored grade year and isQuerySafflowerNum "1", so
        // FLStorageUtil.userInfo and gradeYear must already be set.
        RequestParams params = new RequestParams(UrlUtil.FINDCLASSFLOWERBYGRADE);
        params.addBodyParameter("teacherId",FLStorageUtil.userInfo.id);
        params.addBodyParameter("gradeYear",FLStorageUtil.gradeYear.gradeYear+"");
        params.addBodyParameter("isQuerySafflowerNum","1");
        svProgressHUD.showWithStatus("加载中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                svProgressHUD.dismiss();
                // An empty body leaves the current list untouched; the HUD has already been hidden
                // above.
                if(TextUtils.isEmpty(result))
                {
                    return;
                }
                Gson gson = new Gson();
                Type listType=new TypeToken<List<ClassfloweModelInfo>>(){}.getType();
                // The body is read as a JSON array of class rows, and the list is replaced as a
                // whole.
                List<ClassfloweModelInfo> classfloweModelInfos = gson.fromJson(result, listType);
                classfloweModelInfoList.clear();
                classfloweModelInfoList.addAll(classfloweModelInfos);
                classFlowersAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure only the HUD is hidden, and the list keeps whatever it held before.
                svProgressHUD.dismiss();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.btnback)
        {
            finish();
        }
        else if(view.getId() == R.id.btnedit)
        {
            // Each tap flips the mode: the label becomes "完成" while editing and "编辑" otherwise,
            // and the adapter is told the new mode.
            isEdit = !isEdit;
            if(isEdit)
                btnEdit.setText("完成");
            else
                btnEdit.setText("编辑");
            classFlowersAdapter.setEdited(isEdit);
        }

    }

    /**
     * Loads the flowers of the row at position with queryPeriodType "0" and stores them in its
     * weekflowers. isExpend true forces the row open, while false leaves its open or closed state
     * as it is. For example, after a send it is called with true so the new flower is visible, and
     * after a delete or capture with false.
     */
    private void getItemFlowers(final int position,final boolean isExpend)
    {
        RequestParams params = new RequestParams(UrlUtil.FINDFLOWER_FORCLASS);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        params.addBodyParameter("schoolclassId", classfloweModelInfoList.get(position).id);
        params.addBodyParameter("queryPeriodType", "0");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result)
            {
                Gson gson = new Gson();
                Type listType=new TypeToken<List<FlowerDetailInfo>>(){}.getType();
                List<FlowerDetailInfo> flowerDetailInfoList =  gson.fromJson(result, listType);
                // The row is found again by the index captured when the request was made.
                ClassfloweModelInfo classfloweModelInfo = classfloweModelInfoList.get(position);
                classfloweModelInfo.weekflowers = flowerDetailInfoList;
                if(isExpend)
                    classfloweModelInfo.isExpend = true;
                classFlowersAdapter.notifyItemChanged(position);

            }

            // Errors are ignored, so a row whose weekflowers is still null will fetch again the
            // next time it is expanded.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }

        });

    }


    private void sendFlower(SchoolSafflower safflower, String classid, final int position)
    {
        // The class id comes from the row at position, together with the stored user id and the
        // chosen flower's id.
        RequestParams params = new RequestParams(UrlUtil.ADDFLOWER_FORCLASS);
        params.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        params.addBodyParameter("schoolclassId", classfloweModelInfoList.get(position).id);
        params.addBodyParameter("safflowerId", safflower.id);
        svProgressHUD.showWithStatus("发送中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result)
            {
                svProgressHUD.dismiss();
                BaseModel baseModel = new BaseModel().fromJson(result);
                // Success means a parsed BaseModel with error 0; a null parse or any other error
                // code shows the failure toast.
                if(baseModel != null && baseModel.error == 0)
                {
                    Toast.makeText(SendAdminFlowerActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                    // Reloads the row and forces it open so the sent flower appears.
                    getItemFlowers(position,true);
                }
                else
                {
                    Toast.makeText(SendAdminFlowerActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismiss();
                Toast.makeText(SendAdminFlowerActivity.this, "发送失败", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void handlerDelflower(FlowerDetailInfo flower, final int position)
    {
        // The delete is identified only by the flower's activityId.
        RequestParams params = new RequestParams(UrlUtil.DELETEFLOWER);
        params.addBodyParameter("activityId",flower.activityId);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // As for a send, only a body with error 0 counts as deleted. The row is then
                // reloaded without changing its expansion.
                BaseModel baseModel = new BaseModel().fromJson(result);
                if(baseModel != null && baseModel.error == 0)
                {
                    Toast.makeText(SendAdminFlowerActivity.this, "删除红花成功", Toast.LENGTH_SHORT).show();
                    getItemFlowers(position,false);
                }
                else
                {
                    Toast.makeText(SendAdminFlowerActivity.this, "删除红花失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network error gives the same failure toast as an error code in the body.
                Toast.makeText(SendAdminFlowerActivity.this, "删除红花失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * Fetches the attachment details for activityId, parses them into PhotoAttachInfo and opens
     * PhotoInfoActivity with the object and its tmplCategoryId as extras.
     */
    private void openFlower(String activityId)
    {
        RequestParams params = new RequestParams(UrlUtil.GETFLOWERDEATIL);
        params.addBodyParameter("activityId",activityId);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                // An empty body counts as a failed lookup, and no activity is started.
                if(TextUtils.isEmpty(result))
                {
                    Toast.makeText(SendAdminFlowerActivity.this, "查询红花失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                Gson gson = new Gson();
                PhotoAttachInfo photoAttachInfo = gson.fromJson(result,PhotoAttachInfo.class);

                Intent intent = new Intent(SendAdminFlowerActivity.this,PhotoInfoActivity.class);
                intent.putExtra("photoinfo",photoAttachInfo);
                intent.putExtra("tmplCategoryId",photoAttachInfo.tmplCategoryId);
                startActivity(intent);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(SendAdminFlowerActivity.this, "查询红花失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * Builds a cancelable bottom dialog titled with the class name at index, listing
     * FLStorageUtil.adminSchoolSafflowerList in a grid of 5 columns.
     */
    private void showFlowerDialog(final int index)
    {
        View dialogView = View.inflate(this, R.layout.dialog_flower, null);
        final Dialog flowerdialog = new Dialog(this,R.style.Dialog);
        flowerdialog.setContentView(dialogView);
        flowerdialog.setCancelable(true);
        TextView tvtitle = (TextView)dialogView.findViewById(R.id.tvtitle);
        String title = String.format("给 %s 发红花",classfloweModelInfoList.get(index).name);
        tvtitle.setText(title);
        RecyclerView recycleView = (RecyclerView)dialogView.findViewById(R.id.recycleview);
        FlowerdialogAdapter adapter = new FlowerdialogAdapter(this, new FlowerdialogAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // The tapped grid position selects the same index in adminSchoolSafflowerList, and
                // the flower is sent to row index.
                sendFlower(FLStorageUtil.adminSchoolSafflowerList.get(position),classfloweModelInfoList.get(index).id,index);
                // The dialog closes as soon as the send starts, and the HUD then shows its
                // progress.
                flowerdialog.dismiss();
            }
        });
        recycleView.setLayoutManager(new GridLayoutManager(this, 5));
        recycleView.setAdapter(adapter);
        adapter.setData(FLStorageUtil.adminSchoolSafflowerList);
        Window dialogWindow = flowerdialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // The window spans the full screen width and is 230dp tall after conversion to pixels;
        // with BOTTOM gravity it sits at the bottom of the screen.
        lp.width = getResources().getDisplayMetrics().widthPixels;
        lp.height = DisplayUtil.dip2px(this,230);

        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(lp);
        flowerdialog.show();
    }

    private void showDialogDelFlower(final FlowerDetailInfo flowerDetailInfo, final int position)
    {
        // Only the right button ("删除") deletes; the left button ("取消") just closes the prompt.
        DialogUtil.showMessageDialog(SendAdminFlowerActivity.this, "删除红花", "删除后将无法恢复，是否继续删除?", new DialogUtil.MessageDialogListener() {
            @Override
            public void onClickRight(View view)
            {
                handlerDelflower(flowerDetailInfo, position);
            }

            @Override
            public void onClickLeft(View view) {

            }
        }, "取消", "删除", false);
    }

    /**
     * Request code shared by the camera launch and the check in onActivityResult.
     */
    private static final int REQUEST_CAPTUREPHOTO = 1;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful capture reloads the row, without changing its expansion; a cancelled
        // capture changes nothing.
        if (requestCode == REQUEST_CAPTUREPHOTO && resultCode == RESULT_OK) {
            // 拍照返回
           getItemFlowers(lastPositionForCapture,false);
        }

        // The superclass is still called for every result, including ones handled here.
        super.onActivityResult(requestCode, resultCode, data);

    }
}
