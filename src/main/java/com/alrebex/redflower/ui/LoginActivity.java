/*
 * Signs a user in and then loads, through a chain of HTTP POST calls, the data the main screen
 * needs before opening it. Tapping the login button or an editor action on the password field
 * checks both fields and calls login. A cached UserInfo that holds an account and a password
 * starts the same call shortly after creation. login, getUserInfo, getAppHomeData and then either
 * getClassInfo or getGradeInfo each start the next request only from their own success callback,
 * storing results in FLStorageUtil and ACache as they go. goHome ends the chain by starting
 * MainActivity.
 */
package com.alrebex.redflower.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.ClassInfo;
import com.alrebex.redflower.model.GradeYear;
import com.alrebex.redflower.model.HomeDataInfo;
import com.alrebex.redflower.model.UserInfo;
import com.alrebex.redflower.model.UserMenu;
import com.alrebex.redflower.model.UserRole;
import com.alrebex.redflower.util.ACache;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginActivity extends BaseActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    EditText editUser = null;
    EditText editPasswd = null;
    TextView btnLogin = null;

    /**
     * Shared by the whole request chain: shown in login, then dismissed by goHome or replaced by
     * an error message when a later step fails.
     */
    SVProgressHUD svProgressHUD = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login, 0xFFFFA940);
        svProgressHUD = new SVProgressHUD(this);

        editUser = (EditText) findViewById(R.id.etaccount);
        editPasswd = (EditText) findViewById(R.id.etpassword);
        btnLogin = (TextView) findViewById(R.id.btnlogin);
        // The button and the password field's editor action run the same checks, so a blank
        // account is reported before a blank password, and login is called only when both are
        // non-empty.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = editUser.getEditableText().toString();
                String passwd = editPasswd.getEditableText().toString();

                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(LoginActivity.this, "亲，请输入帐号", Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(passwd)) {
                    Toast.makeText(LoginActivity.this, "亲，请输入密码", Toast.LENGTH_LONG).show();
                } else {
                    login(account, passwd);
                }
            }
        });


        //设置图标大小为TextView的60%
        editUser.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Scales the left drawable to 60% of the field's measured height and keeps its
                // aspect ratio. For a 100 px field and a 48x32 drawable, size is 60 and width is
                // 60 * 48 / 32 = 90. The measured height is known only after layout, which is why
                // this runs in a global-layout listener.
                Drawable dra[] = editUser.getCompoundDrawables();
                if (dra[0] != null) {
                    int size = (int) (editUser.getMeasuredHeight() * 0.6);
                    int width = size * dra[0].getMinimumWidth() / dra[0].getMinimumHeight();
                    dra[0].setBounds(0, 0, width, size);
                }
                // Setting the drawables again applies the new bounds; the other three drawables
                // are passed back unchanged.
                editUser.setCompoundDrawables(dra[0], dra[1], dra[2], dra[3]);
                // Removing the listener makes the resize happen once instead of on every later
                // layout pass.
                editUser.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Same one-time resize for the password field's left drawable.
        editPasswd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Drawable dra[] = editPasswd.getCompoundDrawables();
                if (dra[0] != null) {
                    int size = (int) (editPasswd.getMeasuredHeight() * 0.6);
                    int width = size * dra[0].getMinimumWidth() / dra[0].getMinimumHeight();
                    dra[0].setBounds(0, 0, width, size);
                }
                editPasswd.setCompoundDrawables(dra[0], dra[1], dra[2], dra[3]);
                editPasswd.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Any editor action on the password field, such as the keyboard's done key, runs the same
        // checks and then calls login. Every branch returns false, so the action is not reported
        // as handled.
        editPasswd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String account = editUser.getEditableText().toString();
                String passwd = editPasswd.getEditableText().toString();

                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(LoginActivity.this, "亲，请输入帐号", Toast.LENGTH_LONG).show();
                    return false;
                } else if (TextUtils.isEmpty(passwd)) {
                    Toast.makeText(LoginActivity.this, "亲，请输入密码", Toast.LENGTH_LONG).show();
                    return false;
                }
                login(account, passwd);
                return false;
            }
        });

        //检测缓存中的用户帐号。如果存在自动登录
        ACache aCache = ACache.get(this);
        Object object = aCache.getAsObject(UserInfo.key);
        // The instanceof test also covers a missing cache entry, because null never passes it.
        if (object instanceof UserInfo) {
            final UserInfo userInfo = (UserInfo) object;
            // Auto-login needs both an account and a password. When only the account is cached,
            // the field is filled in and the user types the password.
            if (!TextUtils.isEmpty(userInfo.account) && !TextUtils.isEmpty(userInfo.password)) {
                editUser.setText(userInfo.account);
                editPasswd.setText(userInfo.password);
                // login is posted with a 10 ms delay through the xUtils task runner instead of
                // being called inside onCreate.
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        login(userInfo.account, userInfo.password);
                    }
                },
                        10);
            } else if (!TextUtils.isEmpty(userInfo.account)) {
                editUser.setText(userInfo.account);
            }
        }
    }

    /**
     * Posts the account and password to the login endpoint. When the response's error field is 0,
     * its tag is passed to getUserInfo as the user id, along with the typed password. Any other
     * value shows the server's errorMsg, or a default failure text when errorMsg is empty.
     */
    private void login(final String account, final String password) {
        RequestParams requestParams = new RequestParams(UrlUtil.USER_LOGIN);
        requestParams.addBodyParameter("account", account);
        requestParams.addBodyParameter("password", password);
        String requestinfo = requestParams.getUri();
        Log.i(TAG, "request:" + requestinfo);

        // This HUD stays up through every following request until goHome runs or a failure
        // callback replaces it.
        svProgressHUD.showWithStatus("登录中...");
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                BaseModel baseModel = new BaseModel().fromJson(result);
                Log.i(TAG, baseModel.toJson());

                if (baseModel.error != 0) {
                    String error = "登录失败";
                    if (!TextUtils.isEmpty(baseModel.errorMsg)) {
                        error = baseModel.errorMsg;
                    }
                    // The progress spinner is cleared first so that the error status shows on the
                    // same HUD instance.
                    svProgressHUD.dismissImmediately();
                    svProgressHUD.showErrorWithStatus(error);
                } else {
                    getUserInfo(baseModel.tag, password);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("登录失败!");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                svProgressHUD.dismiss();
            }


            @Override
            public void onFinished() {

            }
        });



    }

    /**
     * Fetches the profile for the id returned by login and treats an empty body as a failure.
     * Otherwise the parsed UserInfo is stored in ACache under UserInfo.key, the entry onCreate
     * reads for auto-login, and in FLStorageUtil.userInfo before the home data is requested.
     */
    private void getUserInfo(String userid, final String password) {
        RequestParams requestParams = new RequestParams(UrlUtil.USER_INFO);
        requestParams.addBodyParameter("id", userid);
        String requestinfo = requestParams.toString();
        Log.i(TAG, "request:" + requestinfo);

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (TextUtils.isEmpty(result)) {
                    svProgressHUD.dismissImmediately();
                    svProgressHUD.showErrorWithStatus("获取用户信息失败!");
                } else {
                    UserInfo userInfo = (UserInfo) new UserInfo().fromJson(result);
                    Log.i(TAG, userInfo.toJson());
                    // The password comes from the login call, not from this response. Without it,
                    // the next launch could only fill in the account instead of logging in
                    // automatically.
                    userInfo.password = password;

                    ACache aCache = ACache.get(LoginActivity.this);
                    aCache.put(UserInfo.key, userInfo);
                    FLStorageUtil.userInfo = userInfo;
                    getAppHomeData(userInfo);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("获取用户信息失败!");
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
     * Loads the home data, records menu permission, and uses the user's roles to pick the next
     * loader: roleType 0 loads classes, and roleType 1 loads grade years.
     */
    private void getAppHomeData(final UserInfo userInfo) {
        RequestParams requestParams = new RequestParams(UrlUtil.APPHOME_DATA);
        requestParams.addBodyParameter("userId", userInfo.id);
        String requestinfo = requestParams.toString();
        Log.i(TAG, "request:" + requestinfo);

        //默认为无权限
        FLStorageUtil.userAction = 0;
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (TextUtils.isEmpty(result)) {
                    svProgressHUD.dismissImmediately();
                    svProgressHUD.showErrorWithStatus("获取数据失败!");
                } else {
                    HomeDataInfo homeDataInfo = (HomeDataInfo) new HomeDataInfo().fromJson(result);
                    Log.i(TAG, homeDataInfo.toJson());
                    FLStorageUtil.homeDataInfo = homeDataInfo;

                    // userAction becomes 1 only when some menu's enName equals BJPFB, ignoring
                    // case; otherwise it keeps the 0 set before the request.
                    if (null != homeDataInfo.userMenus) {
                        for (UserMenu userMenu : homeDataInfo.userMenus) {
                            if ("BJPFB".equalsIgnoreCase(userMenu.enName)) {
                                FLStorageUtil.userAction = 1;
                                break;
                            }
                        }
                    }


                    // Starts from the role type stored earlier through FLStorageUtil. The
                    // multi-role branch keeps this value when both roles are present and it is 0
                    // or 1.
                    int roleType = FLStorageUtil.getRoleType(LoginActivity.this);
                    // No roles, or a single role whose powerBusiId is neither 0 nor 1, stops the
                    // chain with the no-role error.
                    if (null == homeDataInfo.userRoles || homeDataInfo.userRoles.size() == 0) {
                        svProgressHUD.dismissImmediately();
                        svProgressHUD.showErrorWithStatus("用户没有配置角色，请联系管理员!");
                        return;
                    } else if (homeDataInfo.userRoles.size() == 1) {
                        UserRole userRole = homeDataInfo.userRoles.get(0);
                        if (userRole.powerBusiId != 0 && userRole.powerBusiId != 1) {
                            svProgressHUD.dismissImmediately();
                            svProgressHUD.showErrorWithStatus("用户没有配置角色，请联系管理员!");
                            return;
                        }
                        // A single role sets both roleType and roleValue to its powerBusiId and
                        // saves it as the stored role type.
                        if (userRole.powerBusiId == 0) {
                            roleType = 0;
                            FLStorageUtil.roleValue = 0;
                            FLStorageUtil.setRoleType(LoginActivity.this, 0);
                        } else {
                            roleType = 1;
                            FLStorageUtil.roleValue = 1;
                            FLStorageUtil.setRoleType(LoginActivity.this, 1);
                        }
                    } else {
                        //多个角色
                        //1:班级成员管理 2：使用情况 3:都有
                        HashSet<Integer> hashSet = new HashSet<Integer>();
                        int flag = 0;//1:班级成员管理 2：使用情况 3:都有
                        int roleValue = 0;
                        // flag works as a bit sum: powerBusiId 0 adds 1, powerBusiId 1 adds 2, and
                        // the set makes repeated ids count once. Roles 0, 0 and 1 give 1 + 2 = 3,
                        // roles 1 and 5 give 2, and ids other than 0 and 1 add nothing.
                        for (UserRole userRole : homeDataInfo.userRoles) {
                            if (userRole.powerBusiId == 0) {//班级成员管理
                                if (!hashSet.contains(userRole.powerBusiId)) {
                                    flag += 1;
                                    hashSet.add(userRole.powerBusiId);
                                }
                            }
                            if (userRole.powerBusiId == 1) {//使用情况
                                if (!hashSet.contains(userRole.powerBusiId)) {
                                    flag += 2;
                                    hashSet.add(userRole.powerBusiId);
                                }
                            }
                        }

                        // With both roles, a stored choice of 0 or 1 is kept and anything else
                        // resets to 0. roleValue 2 stands for having both.
                        if (flag == 3) {//都有
                            if (roleType != 0 &&
                                    roleType != 1) {
                                roleType = 0;
                                FLStorageUtil.setRoleType(LoginActivity.this, 0);
                            }
                            roleValue = 2;
                        } else if (flag == 1) {//班级成员管理
                            if (roleType != 0) {
                                roleType = 0;
                                FLStorageUtil.setRoleType(LoginActivity.this, 0);
                            }
                            roleValue = 0;
                        } else if (flag == 2) {//使用情况
                            if (roleType != 1) {
                                roleType = 1;
                                FLStorageUtil.setRoleType(LoginActivity.this, 1);
                            }
                            roleValue = 1;
                        } else {//都没有
                            svProgressHUD.dismissImmediately();
                            svProgressHUD.showErrorWithStatus("用户没有配置角色，请联系管理员!");
                            return;
                        }
                        FLStorageUtil.roleValue = roleValue;
                        FLStorageUtil.roleType = roleType;
                    }

                    // On every path that does not return early, roleType is 0 or 1 here, so
                    // exactly one loader runs.
                    if (roleType == 0) {
                        getClassInfo(userInfo, roleType);
                    } else if (roleType == 1) {
                        getGradeInfo(userInfo, roleType);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("获取数据失败!");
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
     * Loads the classes for the user's id and school. Gson parses the body as a JSON array of
     * ClassInfo, and the TypeToken subclass supplies the generic list type that Gson cannot get
     * from a plain class. The list is stored in FLStorageUtil before goHome.
     */
    private void getClassInfo(UserInfo userInfo, final int roletype) {
        RequestParams requestParams = new RequestParams(UrlUtil.FIND_CLASSES);
        requestParams.addBodyParameter("userId", userInfo.id);
        requestParams.addBodyParameter("schoolId", userInfo.schoolId);
        String requestinfo = requestParams.toString();
        Log.i(TAG, "request:" + requestinfo);

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (TextUtils.isEmpty(result)) {
                    svProgressHUD.dismissImmediately();
                    svProgressHUD.showErrorWithStatus("获取班级失败!");
                    return;
                }

                Gson gson = new Gson();
                List<ClassInfo> classInfos = gson.fromJson(result, new TypeToken<List<ClassInfo>>() {
                }.getType());

                FLStorageUtil.setClassList(classInfos);

                Log.i(TAG, classInfos.toString());
                goHome(roletype);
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
     * Follows the same steps as getClassInfo for grade years, and is used when roleType is 1; its
     * failure messages match the class-loading ones.
     */
    private void getGradeInfo(UserInfo userInfo, final int roletype) {
        RequestParams requestParams = new RequestParams(UrlUtil.FINDSCHOOLGRADE);
        requestParams.addBodyParameter("userId", userInfo.id);
        requestParams.addBodyParameter("schoolId", userInfo.schoolId);
        String requestinfo = requestParams.toString();
        Log.i(TAG, "request:" + requestinfo);


        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (TextUtils.isEmpty(result)) {
                    svProgressHUD.dismissImmediately();
                    svProgressHUD.showErrorWithStatus("获取班级失败!");
                    return;
                }

                Gson gson = new Gson();
                List<GradeYear> gradeYears = gson.fromJson(result, new TypeToken<List<GradeYear>>() {
                }.getType());

                Log.i(TAG, gradeYears.toString());
                FLStorageUtil.setGradeYearList(gradeYears);
                goHome(roletype);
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
     * Ends the chain: clears the HUD, passes roletype to MainActivity as the "roletype" extra, and
     * finishes this activity.
     */
    private void goHome(int roletype) {
        svProgressHUD.dismissImmediately();
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("roletype", roletype);
        startActivity(intent);
        LoginActivity.this.finish();
    }
}
