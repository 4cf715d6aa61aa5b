/*
 * Shows the signed-in user's profile tab: photo, name, school and current role, with rows to
 * switch role, class or grade, open related screens, check for updates or log out. Its state is
 * the static data in FLStorageUtil (userInfo, roleType, classInfo with classInfoList, gradeYear
 * with gradeYearList, and persisted indexes), so a selection made here is what other screens read.
 * onCreateView binds views and listeners, onViewCreated fills them through setUserInfo, and
 * onResume refills them only when NEEDUPDATE has been raised. Switching role resolves the current
 * class or grade from the cached list, or posts to the server with xUtils and then picks the
 * stored index, falling back to 0 when it is out of range.
 */
package com.alrebex.redflower.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.ClassInfo;
import com.alrebex.redflower.model.GradeYear;
import com.alrebex.redflower.model.UserInfo;
import com.alrebex.redflower.util.ACache;
import com.alrebex.redflower.util.AppVersionUtil;
import com.alrebex.redflower.util.DialogUtil;
import com.alrebex.redflower.util.FLStorageUtil;
import com.alrebex.redflower.widget.RoundAngleImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class UserFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "UserFragment";

    /**
     * Static flag checked and cleared in onResume; when true the header and rows are redrawn from
     * FLStorageUtil. Being static, it is shared by every instance of this fragment.
     */
    public static boolean NEEDUPDATE = false;

    LinearLayout btnuserInfo,btnMessage,btnMedal,btnclassCulture,btnSetflower,btnchangeRole,btnchangeClass,btnchangeGrade,btnCheck,btnLogout;

    RoundAngleImageView userImageView; //用户头像
    TextView tvUserName, tvUserSchool, tvRole, tvGrade,tvClass;

    /**
     * Stored class and grade selections, reread from FLStorageUtil each time a picker opens; they
     * preselect the picker and let a confirm on the same entry skip saving.
     */
    int classIndex = 0 ;
    int gradeIndex = 0 ;

    /**
     * Created in onCreateView, after InitView; getClassInfo and getGradeInfo use it, so neither
     * may run before the view exists.
     */
    SVProgressHUD svProgressHUD = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View contentView = inflater.inflate(R.layout.fragment_user, container, false);
        InitView(contentView);
        svProgressHUD = new SVProgressHUD(getContext());
        return contentView;
    }

    /**
     * Looks up every row and label by id and registers this fragment as the one click listener for
     * all rows; onClick dispatches on the view id, so a new row needs both a listener here and a
     * branch there.
     */
    private void InitView(View contentView) {

        //用户信息
        btnuserInfo = contentView.findViewById(R.id.lluser);
        btnuserInfo.setOnClickListener(this);

        userImageView = contentView.findViewById(R.id.ivusericon);

        tvUserName = contentView.findViewById(R.id.tvname);
        tvUserSchool = contentView.findViewById(R.id.tvschool);
        tvRole = contentView.findViewById(R.id.tvrole);

        tvGrade = contentView.findViewById(R.id.tvgrade);
        tvClass = contentView.findViewById(R.id.tvclass);

        //切换角色
        btnchangeRole = contentView.findViewById(R.id.llchangrole);
        btnchangeRole.setOnClickListener(this);

        //切换班级
        btnchangeClass = contentView.findViewById(R.id.llchangeclass);
        btnchangeClass.setOnClickListener(this);

        //切换年级
        btnchangeGrade = contentView.findViewById(R.id.llchangegrade);
        btnchangeGrade.setOnClickListener(this);

        //消息通知
        btnMessage = contentView.findViewById(R.id.llmessage);
        btnMessage.setOnClickListener(this);

        //我的勋章
        btnMedal = contentView.findViewById(R.id.llmedal);
        btnMedal.setOnClickListener(this);

        //班级建设
        btnclassCulture = contentView.findViewById(R.id.llclassculture);
        btnclassCulture.setOnClickListener(this);

        //红花设置
        btnSetflower = contentView.findViewById(R.id.llsetflower);
        btnSetflower.setOnClickListener(this);

        //检测更新
        btnCheck = contentView.findViewById(R.id.llcheck);
        btnCheck.setOnClickListener(this);
        //注销登录
        btnLogout = contentView.findViewById(R.id.lllogout);
        btnLogout.setOnClickListener(this);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view is filled once here and the flag cleared, so the onResume that follows creation
        // does not redraw a second time.
        setUserInfo();
        NEEDUPDATE = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(NEEDUPDATE){
            NEEDUPDATE = false;
            setUserInfo();
        }
    }

    /**
     * Redraws the header from FLStorageUtil and sets which rows are visible for the current role;
     * it reads only cached data and never starts a request.
     */
    private void setUserInfo() {

        if (FLStorageUtil.userInfo!= null) {
            String photo = FLStorageUtil.userInfo.photo;
            if (!TextUtils.isEmpty(photo)) {
                // The stored photo is a path joined onto HOST_ADDRESS. With the memory cache
                // skipped and no disk cache, each call downloads again, so a changed photo at the
                // same path is shown; the default icon covers loading and failure.
                String url = UrlUtil.HOST_ADDRESS + photo;
                Glide.with(getContext()).load(url).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.mipmap.ic_default_headicon)
                        .error(R.mipmap.ic_default_headicon).centerCrop().into(userImageView);
            } else {
                userImageView.setImageResource(R.mipmap.ic_default_headicon);
            }

            tvUserName.setText(FLStorageUtil.userInfo.name);
            tvUserSchool.setText(FLStorageUtil.userInfo.schoolName);

        }

        // roleType 0 shows the teacher rows and 1 the administrative rows. Any other value leaves
        // the role text and row visibility as they were.
        if (FLStorageUtil.roleType == 0) {
            tvRole.setText("当前角色：老师");
            // A teacher without classes has no current class to show.
            if (null != FLStorageUtil.classInfo)
                tvClass.setText("当前班级：" + FLStorageUtil.classInfo.name);

            btnchangeGrade.setVisibility(View.GONE);
            btnchangeClass.setVisibility(View.VISIBLE);
            btnSetflower.setVisibility(View.VISIBLE);

            // Class culture and medal depend on the current class, so they are decided separately
            // rather than shown with the other teacher rows.
            setClassTeacherRows();

        } else if (FLStorageUtil.roleType == 1) {
            tvRole.setText("当前角色：行政");
            if (null != FLStorageUtil.gradeYear)
                tvGrade.setText("当前年级：" + FLStorageUtil.gradeYear.gradeName);

            btnchangeGrade.setVisibility(View.VISIBLE);
            btnchangeClass.setVisibility(View.GONE);
            btnclassCulture.setVisibility(View.GONE);
            btnMedal.setVisibility(View.GONE);
            btnSetflower.setVisibility(View.GONE);
        }

    }

    /**
     * Class culture and medals are shown only to the class teacher of the current class. Called
     * wherever this tab changes the current class.
     */
    private void setClassTeacherRows() {
        // One result from FLStorageUtil.IsClassTeacher sets both rows together, so they are always
        // shown or hidden as a pair.
        if(FLStorageUtil.IsClassTeacher()){
            btnclassCulture.setVisibility(View.VISIBLE);
            btnMedal.setVisibility(View.VISIBLE);
        }else{
            btnclassCulture.setVisibility(View.GONE);
            btnMedal.setVisibility(View.GONE);
        }
    }

    private void checkVersion() {
        // Passes the school id of the cached user, so FLStorageUtil.userInfo must be set before
        // the update row is tapped.
        new AppVersionUtil(getContext(), FLStorageUtil.userInfo.schoolId).execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lluser) {
            //查看用户信息
            Intent intent = new Intent(getContext(), UserInfoActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.llchangrole) {
            //切换角色
            if(FLStorageUtil.roleValue<2){
                Toast.makeText(getContext(),"亲！您当前只有一个角色,不能为您切换哦!",Toast.LENGTH_LONG).show();
                return;
            }

            // List order matches roleType: index 0 is the teacher entry and 1 the administrative
            // one, which is how currentRole can preselect the picker directly.
            final List<String> roleList = new ArrayList<>();
            roleList.add("老师");
            roleList.add("行政");

            // Only roleType 1 preselects the administrative entry; every other value preselects
            // teacher.
            int currentRole = FLStorageUtil.roleType == 1?1:0;
            //条件选择器
            OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int index, int option2, int options3, View v) {
                    // The choice is decided by comparing the chosen entry's text, so the strings
                    // here must match those added to roleList.
                    String text = roleList.get(index);
                    tvRole.setText("当前角色：" + text);
                    if (text.equals("老师")) {
                        FLStorageUtil.setRoleType(getContext(), 0);
                        btnchangeGrade.setVisibility(View.GONE);
                        btnchangeClass.setVisibility(View.VISIBLE);
                        btnSetflower.setVisibility(View.VISIBLE);
                        // After switching to teacher, the class label and the class teacher's rows
                        // are refreshed. This may fetch the class list from the server if it is not
                        // loaded yet, and then the rows follow once it has arrived.
                        setClassInfo();
                    } else {
                        FLStorageUtil.setRoleType(getContext(), 1);
                        btnchangeGrade.setVisibility(View.VISIBLE);
                        btnchangeClass.setVisibility(View.GONE);
                        btnclassCulture.setVisibility(View.GONE);
                        btnMedal.setVisibility(View.GONE);
                        btnSetflower.setVisibility(View.GONE);
                        // Mirrors the teacher branch for grades: fills the grade label from cache,
                        // or fetches the grade list first.
                        setGradeInfo();
                    }
                    ((MainActivity)getActivity()).setRoleRadioButton(FLStorageUtil.roleType);
                }
            })
                    .setSubmitText("确定")//确定按钮文字
                    .setCancelText("取消")//取消按钮文字
                    .setSelectOptions(currentRole)//设置选择的默认值
                    .build();

            pvOptions.setPicker(roleList);
            pvOptions.show();
        } else if (v.getId() == R.id.llchangegrade) {
            //切换行政年级
            gradeIndex = FLStorageUtil.getGradeIndex(getContext());
            OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int grade, int option2, int options3, View v) {
                    // The label is updated on every confirm, even when the same grade is chosen
                    // again.
                    String text = FLStorageUtil.gradeYearList.get(grade).gradeName;

                    tvGrade.setText("当前年级：" + text);

                    //改变行政年级
                    if(grade == gradeIndex)
                        return;
                    gradeIndex = grade;
                    FLStorageUtil.setGradeIndex(getContext(), gradeIndex);
                    FLStorageUtil.gradeYear = FLStorageUtil.gradeYearList.get(gradeIndex);
                }
            })
                    .setSubmitText("确定")//确定按钮文字
                    .setCancelText("取消")//取消按钮文字
                    .setSelectOptions(gradeIndex)//设置选择的默认值
                    .build();

            pvOptions.setPicker(FLStorageUtil.gradeYearList);
            pvOptions.show();
        } else if (v.getId() == R.id.llchangeclass) {
            //切换老师所管理的班级
            classIndex = FLStorageUtil.getClassIndex(getContext());
            OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int index, int option2, int options3, View v) {
                    String text = FLStorageUtil.classInfoList.get(index).name;
                    tvClass.setText("当前班级："+text);

                    //改变老师所管理的班级
                    if(index == classIndex)
                        return;
                    classIndex = index;
                    FLStorageUtil.classInfo = FLStorageUtil.classInfoList.get(classIndex);
                    FLStorageUtil.setClassIndex(getContext(), classIndex);
                    // Being class teacher depends on the current class, so the two rows are
                    // recomputed after classInfo changes.
                    setClassTeacherRows();
                }
            })
                    .setSubmitText("确定")//确定按钮文字
                    .setCancelText("取消")//取消按钮文字
                    .setSelectOptions(classIndex)//设置选择的默认值
                    .build();

            pvOptions.setPicker(FLStorageUtil.classInfoList);
            pvOptions.show();

        } else if (v.getId() == R.id.llcheck) {
            //检测更新
            checkVersion();
        } else if (v.getId() == R.id.llmedal) {
            //查看勋章
            Intent intent = new Intent(getContext(), BrowserActivity.class);
            // BrowserActivity receives the medal page address from FLStorageUtil.getMedalUrl under
            // the "url" extra.
            intent.putExtra("url", FLStorageUtil.getMedalUrl());
            startActivity(intent);
        } else if (v.getId() == R.id.llclassculture) {
            //查看班级建设
            Intent intent = new Intent(getContext(), CultureActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.llmessage) {
            //查看消息 跳转到消息列表界面
            Intent intent = new Intent(getContext(), MessageListActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.lllogout) {
            //注销登录
            DialogUtil.showMessageDialog(getActivity(), "退出当前帐号", "是否退出当前帐号的登录?", new DialogUtil.MessageDialogListener() {
                @Override
                public void onClickRight(View view) {
                    // The cached UserInfo record is kept and only its password is blanked before
                    // it is written back under the same key. LoginActivity is then started and the
                    // host activity finished, so back does not return here.
                    UserInfo info = (UserInfo) ACache.get(getContext()).getAsObject(UserInfo.key);
                    info.password = "";
                    ACache.get(getContext()).put(UserInfo.key, info);
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }

                @Override
                public void onClickLeft(View v) {

                }
            }, "取消", "确定", false);
        }else if(v.getId() == R.id.llsetflower){
            Intent intent = new Intent(getContext(),FlowerSetActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Makes the cached class current and shows it. With no current class or an empty list it
     * fetches the list instead, and the label and rows are updated when the response arrives.
     */
    private void setClassInfo(){
        if (null == FLStorageUtil.classInfo || FLStorageUtil.classInfoList.size() == 0){
            //获取班级列表
            getClassInfo(FLStorageUtil.userInfo.id);
        }else {
            //初始化班级
            int classIndex = FLStorageUtil.getClassIndex(getContext());
            // Clamps a stored index that no longer fits the list. Example: stored 3 with two
            // classes resets it to 0, saves 0 and shows the first class.
            if(classIndex < 0 || classIndex >= FLStorageUtil.classInfoList.size()){
                FLStorageUtil.setClassIndex(getContext(), 0);
                classIndex = 0;
            }
            FLStorageUtil.classInfo = FLStorageUtil.classInfoList.get(classIndex);

            tvClass.setText("当前班级：" + FLStorageUtil.classInfo.name);
            setClassTeacherRows();
        }
    }

    /**
     * Grade counterpart of setClassInfo. The fetch sends both user and school ids, and no rows
     * depend on the grade, so only the label changes.
     */
    private void setGradeInfo(){
        if (null == FLStorageUtil.gradeYear || FLStorageUtil.gradeYearList.size() == 0){
            //获取行政年级列表
            getGradeInfo(FLStorageUtil.userInfo.id, FLStorageUtil.userInfo.schoolId);
        }else {
            //初始化行政年级
            int gradeIndex = FLStorageUtil.getGradeIndex(getContext());
            // Same clamp as for classes: an index outside the list is reset to 0 and saved before
            // it is used.
            if(gradeIndex < 0 || gradeIndex >= FLStorageUtil.gradeYearList.size()){
                FLStorageUtil.setGradeIndex(getContext(), 0);
                gradeIndex = 0;
            }
            FLStorageUtil.gradeYear = FLStorageUtil.gradeYearList.get(gradeIndex);

            tvGrade.setText("当前年级：" + FLStorageUtil.gradeYear.gradeName);
        }
    }

    /**
     * 查询该教师老师的班级列表
     * @param userId
     */
    private void getClassInfo(String userId){
        // Posts userId to FIND_CLASSES and shows a loading HUD until a response or an error
        // arrives.
        RequestParams params = new RequestParams(UrlUtil.FIND_CLASSES);
        params.addBodyParameter("userId", userId);
        String requestinfo = params.toString();
        Log.i(TAG, "request:" + requestinfo);
        svProgressHUD.showWithStatus("加载中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The loading HUD is dismissed before any error status is shown, so the error
                // replaces it rather than stacking on it.
                svProgressHUD.dismissImmediately();
                if (TextUtils.isEmpty(result))
                {
                    svProgressHUD.showErrorWithStatus("获取班级失败!");
                    return;
                }

                Gson gson = new Gson();
                // The body is parsed as a JSON array of ClassInfo. setClassList stores it, and the
                // lines below read FLStorageUtil.classInfoList rather than the local list.
                List<ClassInfo> classInfoList = gson.fromJson(result, new TypeToken<List<ClassInfo>>() {
                }.getType());
                FLStorageUtil.setClassList(classInfoList);
                Log.i(TAG, classInfoList.toString());
                // A teacher without classes keeps no current class and the label as it is.
                if (classInfoList.isEmpty()) return;

                //初始化班级
                int classIndex = FLStorageUtil.getClassIndex(getContext());
                if (classIndex < 0 || classIndex >= FLStorageUtil.classInfoList.size()){
                    FLStorageUtil.setClassIndex(getContext(), 0);
                    classIndex = 0;
                }
                FLStorageUtil.classInfo = FLStorageUtil.classInfoList.get(classIndex);

                tvClass.setText("当前班级："+FLStorageUtil.classInfo.name);
                setClassTeacherRows();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("获取班级失败!");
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
     * 查询该行政的参与年级供切换
     * @param userId
     * @param schoolId
     */
    private void getGradeInfo(String userId, String schoolId){
        // Posts userId and schoolId to FINDSCHOOLGRADE, with the same loading and error handling
        // as getClassInfo.
        RequestParams params = new RequestParams(UrlUtil.FINDSCHOOLGRADE);
        params.addBodyParameter("userId", userId);
        params.addBodyParameter("schoolId", schoolId);
        String requestinfo = params.toString();
        Log.i(TAG, "request:" + requestinfo);
        svProgressHUD.showWithStatus("加载中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismissImmediately();
                if (TextUtils.isEmpty(result))
                {
                    svProgressHUD.showErrorWithStatus("获取班级失败!");
                    return;
                }

                Gson gson = new Gson();
                // Parsed as a JSON array of GradeYear and stored through setGradeYearList; later
                // reads go through FLStorageUtil.gradeYearList.
                List<GradeYear> gradeYearList = gson.fromJson(result, new TypeToken<List<GradeYear>>() {
                }.getType());
                Log.i(TAG, gradeYearList.toString());
                FLStorageUtil.setGradeYearList(gradeYearList);
                // A school without grades keeps no current grade and the label as it is.
                if (gradeYearList.isEmpty()) return;

                //初始化行政年级
                int gradeIndex = FLStorageUtil.getGradeIndex(getContext());
                // An out-of-range stored grade index is reset to 0 and saved before the current
                // grade and label are set.
                if(gradeIndex < 0 || gradeIndex >= FLStorageUtil.gradeYearList.size()){
                    FLStorageUtil.setGradeIndex(getContext(), 0);
                    gradeIndex = 0;
                }
                FLStorageUtil.gradeYear = FLStorageUtil.gradeYearList.get(gradeIndex);

                tvGrade.setText("当前年级：" + FLStorageUtil.gradeYear.gradeName);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("获取班级失败!");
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
