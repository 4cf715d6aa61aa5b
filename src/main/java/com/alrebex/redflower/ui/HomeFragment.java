/*
 * Builds the home screen: a banner of home messages, a class or grade picker, and buttons that
 * open the photo and flower-sending screens. All shared state lives in static FLStorageUtil
 * fields. roleType decides whether the user picks a class (0) or a grade (1), and the chosen index
 * is restored from storage and written back there. onCreateView wires up the views and restores
 * the selection. onViewCreated then waits 100 ms before filling the banner and firing four POST
 * requests. Those requests store the school's flowers, admin flowers, photo templates and content
 * templates in FLStorageUtil for use by other screens.
 */
package com.alrebex.redflower.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.MessageInfo;
import com.alrebex.redflower.model.SchoolContentTemplate;
import com.alrebex.redflower.model.SchoolPhotoTemplate;
import com.alrebex.redflower.model.SchoolSafflower;
import com.alrebex.redflower.util.DisplayUtil;
import com.alrebex.redflower.util.FLStorageUtil;
import com.alrebex.redflower.widget.RoundAngleImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HomeFragment extends Fragment {

    BGABanner contentBanner;
    TextView btnClass;
    LinearLayout layoutBtns;
    ImageView btnPhoto;
    ImageView btnFlower;

    /**
     * The banner click handler looks up messages by position in this list, so it must be the same
     * list, in the same order, as the one given to contentBanner.setData.
     */
    List<MessageInfo> messageInfos = new ArrayList<>();

    /**
     * classIndex and gradeIndex hold the positions selected in the class and grade pickers. They
     * are restored from FLStorageUtil in onCreateView and are also used as each picker's initial
     * selection.
     */
    int classIndex = 0;
    int gradeIndex = 0;

    private static final String TAG = "HomeFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        //Contents
        contentBanner = (BGABanner)view.findViewById(R.id.banner);

        contentBanner.setAdapter(new BGABanner.Adapter() {
            @Override
            public void fillBannerItem(BGABanner banner, View view, @Nullable Object model, int position) {
                RoundAngleImageView roundAngleImageView = (RoundAngleImageView) view.findViewById(R.id.imageview);
                // The message's cover is a path appended to the host address, which gives the full
                // image URL that Glide loads.
                String url = UrlUtil.HOST_ADDRESS + ((MessageInfo) model).cover;
                Glide.with(getContext()).load(url).into(roundAngleImageView);
            }
        });

        contentBanner.setDelegate(new BGABanner.Delegate() {
            @Override
            public void onBannerItemClick(BGABanner banner, View itemView, @Nullable Object model, int position) {
                MessageInfo messageInfo = messageInfos.get(position);
                // The URL carries the message id and the current user id as query parameters. For
                // example, id 7 and user 3 give OPENUSERMESSAGE followed by "?id=7&userId=3".
                String url = String.format("%s?id=%s&userId=%s", UrlUtil.OPENUSERMESSAGE, messageInfo.id, FLStorageUtil.userInfo.id);

                Intent intent = new Intent(getContext(), BrowserActivity.class);
                intent.putExtra("title", messageInfo.title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        btnClass = (TextView)view.findViewById(R.id.btnclass);
        btnClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A roleType of 0 picks a class. Any other value picks a grade year, although the
                // setup below only configures the grade branch for roleType 1.
                if (FLStorageUtil.roleType == 0) {//老师
                    OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                            // The label is updated on every confirmation, even when the same class
                            // is chosen again.
                            btnClass.setText(FLStorageUtil.classInfoList.get(options1).name);
                            // The stored index is written only when the choice changes, and the
                            // current class or grade is updated in the same step.
                            if (options1 != classIndex) {
                                classIndex = options1;
                                FLStorageUtil.classInfo = FLStorageUtil.classInfoList.get(classIndex);
                                FLStorageUtil.setClassIndex(getContext(), classIndex);
                            }

                        }
                    })
                            .setSubmitText("确定")
                            .setCancelText("取消")
                            .setSelectOptions(classIndex)
                            .build();
                    // The picker's single column is filled from the same list whose indices
                    // classIndex refers to.
                    pvOptions.setPicker(FLStorageUtil.classInfoList);
                    pvOptions.show();
                }
                else {//管理员
                    OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                            btnClass.setText(FLStorageUtil.gradeYearList.get(options1).gradeName);
                            // This mirrors the class branch: the stored grade index and
                            // FLStorageUtil.gradeYear change only when a different grade is
                            // picked.
                            if (options1 != gradeIndex) {
                                gradeIndex = options1;
                                FLStorageUtil.gradeYear = FLStorageUtil.gradeYearList.get(gradeIndex);
                                FLStorageUtil.setGradeIndex(getContext(), gradeIndex);
                            }

                        }
                    })
                            .setSubmitText("确定")
                            .setCancelText("取消")
                            .setSelectOptions(gradeIndex)
                            .build();
                    pvOptions.setPicker(FLStorageUtil.gradeYearList);
                    pvOptions.show();
                }
            }
        });

        layoutBtns = (LinearLayout)view.findViewById(R.id.layout_btn);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // The button row keeps a 360:156 width-to-height ratio across the full screen width. For
        // example, a screen 1080 px wide gives a row 468 px tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, (int)(screenWidth*156.0/360.0));
        layoutBtns.setLayoutParams(params);
        // A 5 dp horizontal inset is converted to pixels for the current density and applied to
        // both sides.
        int blankWidth = DisplayUtil.dip2px(getContext(), 5);
        layoutBtns.setPadding(blankWidth, 0, blankWidth, 0);

        btnPhoto = (ImageView)view.findViewById(R.id.btnphoto);
        btnFlower = (ImageView)view.findViewById(R.id.btnflower);

        if (FLStorageUtil.roleType == 0) {//老师
            classIndex = FLStorageUtil.getClassIndex(getContext());
            // A stored index can exceed the list size, for example when the user now has fewer
            // classes. A stored 3 with a two-class list is reset to 0, and the reset is persisted.
            if (classIndex >= FLStorageUtil.classInfoList.size()) {
                classIndex = 0;
                FLStorageUtil.setClassIndex(getContext(), classIndex);
            }
            // This check fails only when the class list is empty. In that case
            // FLStorageUtil.classInfo and the label are left unchanged.
            if (classIndex < FLStorageUtil.classInfoList.size()) {
                FLStorageUtil.classInfo = FLStorageUtil.classInfoList.get(classIndex);
                btnClass.setText(FLStorageUtil.classInfoList.get(classIndex).name);
            }


            btnPhoto.setVisibility(View.VISIBLE);
            btnFlower.setVisibility(View.VISIBLE);

            btnFlower.setImageResource(R.mipmap.btn_flower);
        }
        else if (FLStorageUtil.roleType == 1) {//管理员
            gradeIndex = FLStorageUtil.getGradeIndex(getContext());
            // Same clamping as for classes: an out-of-range stored grade index is reset to 0 and
            // saved.
            if (gradeIndex >= FLStorageUtil.gradeYearList.size()) {
                gradeIndex = 0;
                FLStorageUtil.setGradeIndex(getContext(), gradeIndex);
            }
            if (gradeIndex < FLStorageUtil.gradeYearList.size()) {
                FLStorageUtil.gradeYear = FLStorageUtil.gradeYearList.get(gradeIndex);
                btnClass.setText(FLStorageUtil.gradeYearList.get(gradeIndex).gradeName);
            }
            // Administrators get no photo button, and their flower button shows the admin image.
            btnPhoto.setVisibility(View.GONE);
            btnFlower.setVisibility(View.VISIBLE);
            btnFlower.setImageResource(R.mipmap.btn_adminflower);
        }

        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CameraActivity.class);
                startActivity(intent);
            }
        });

        btnFlower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Teachers always open SendFlowerActivity. For other roles, userAction 0 opens the
                // admin flower screen, 1 opens the admin score screen, and any other value does
                // nothing.
                if (FLStorageUtil.roleType == 0) {
                    Intent intent = new Intent(getContext(), SendFlowerActivity.class);
                    startActivity(intent);
                }
                else {
                    if (FLStorageUtil.userAction == 0) {
                        Intent intent = new Intent(getContext(), SendAdminFlowerActivity.class);
                        startActivity(intent);
                    }
                    else if (FLStorageUtil.userAction == 1) {
                        Intent intent = new Intent(getContext(), SendAdminScoreActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // The version line is visible only when UrlUtil.isTest is set.
        if (UrlUtil.isTest) {
            view.findViewById(R.id.versionline).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(R.id.versionline).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The banner's models are copied from the preloaded home data. This list backs both the
        // banner items and the click lookups.
        messageInfos.addAll(FLStorageUtil.homeDataInfo.homeMessages);

        // The banner fill and the network requests run 100 ms after view creation, through the
        // xUtils task handler.
        x.task().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The banner is filled with one item layout per message. The null argument passes
                // no tip texts.
                contentBanner.setData(R.layout.layout_banneritem, messageInfos,  null);
                LoadBaseData();
            }
        }, 100);
    }

    /**
     * Sends four independent POSTs, each carrying the user id and school id. Responses can arrive
     * in any order. Each response is parsed by Gson only when its body is non-empty. An empty
     * body, a parse exception (which is just printed), an error or a cancellation leaves the
     * matching FLStorageUtil value untouched.
     */
    private void LoadBaseData() {
        RequestParams flowersParams = new RequestParams(UrlUtil.SCHOOL_FLOWERS);
        flowersParams.addBodyParameter("userId", FLStorageUtil.userInfo.id);
        flowersParams.addBodyParameter("schoolId", FLStorageUtil.userInfo.schoolId);

        Log.i(TAG, "request:"+flowersParams.toString());
        x.http().post(flowersParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        // A TypeToken is needed because the generic List type would otherwise be
                        // erased and Gson could not tell which element type to build.
                        FLStorageUtil.setSchoolSafflowerList(new Gson().fromJson(result, new TypeToken<List<SchoolSafflower>>(){}.getType()));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Failures are ignored on purpose here, so any previously stored flower list is kept.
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

        // Same request shape as above, but the admin flower endpoint's result goes to a separate
        // FLStorageUtil list.
        RequestParams adminFlowersParams = new RequestParams(UrlUtil.SCHOOL_FLOWER_MANAGER);
        adminFlowersParams.addBodyParameter("userId", FLStorageUtil.userInfo.id);
        adminFlowersParams.addBodyParameter("schoolId", FLStorageUtil.userInfo.schoolId);

        Log.i(TAG, "request:"+adminFlowersParams.toString());
        x.http().post(adminFlowersParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        FLStorageUtil.setAdminSchoolSafflowerList(new Gson().fromJson(result, new TypeToken<List<SchoolSafflower>>(){}.getType()));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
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

        //school_phototemplate
        RequestParams photoTemplateParams = new RequestParams(UrlUtil.SCHOOL_PHOTOTEMPLATE);
        // The photo template list is requested with the same user and school parameters.
        photoTemplateParams.addBodyParameter("userId", FLStorageUtil.userInfo.id);
        photoTemplateParams.addBodyParameter("schoolId", FLStorageUtil.userInfo.schoolId);

        Log.i(TAG, "request:"+photoTemplateParams.toString());
        x.http().post(photoTemplateParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        // Parsed photo templates replace the stored list only when the body is
                        // non-empty and valid.
                        FLStorageUtil.setSchoolPhotoTemplateList(new Gson().fromJson(result, new TypeToken<List<SchoolPhotoTemplate>>(){}.getType()));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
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

        //school_contenttemplate
        RequestParams contentTemplateParams = new RequestParams(UrlUtil.SCHOOL_CONTENTTEMPLATE);
        // The content template request follows the same pattern as the other three.
        contentTemplateParams.addBodyParameter("userId", FLStorageUtil.userInfo.id);
        contentTemplateParams.addBodyParameter("schoolId", FLStorageUtil.userInfo.schoolId);

        Log.i(TAG, "request:"+contentTemplateParams.toString());
        x.http().post(contentTemplateParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        // Parsed content templates are stored the same way. A malformed body
                        // leaves the previous list in place.
                        FLStorageUtil.setContentTemplateList(new Gson().fromJson(result, new TypeToken<List<SchoolContentTemplate>>(){}.getType()));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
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
}
