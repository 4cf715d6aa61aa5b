/*
 * Lets the signed-in user change the password. The form checks that the old, new and repeated
 * passwords are filled in and that the two new ones match. It then posts the account, old and new
 * password to UrlUtil.USER_UPDATEPASSWD through xUtils. On error code 0 it stores the new password
 * in FLStorageUtil.userInfo, persists that object in ACache under UserInfo.key and closes shortly
 * afterwards. Any other reply, or a network error, shows a failure message.
 */
package com.alrebex.redflower.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.UserInfo;
import com.alrebex.redflower.util.ACache;
import com.alrebex.redflower.util.FLStorageUtil;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ChangePasswordActivity extends BaseActivity {

    ImageView btnBack;
    TextView btnEditComplete;
    EditText editTextopw;
    EditText editTextnpw;
    EditText editTextrnpw;

    SVProgressHUD svProgressHUD;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepw);

        svProgressHUD = new SVProgressHUD(this);

        btnBack = (ImageView)this.findViewById(R.id.btnback);
        btnEditComplete = (TextView)this.findViewById(R.id.btneditcomplete);
        editTextopw = (EditText) this.findViewById(R.id.edittextopw);
        editTextnpw = (EditText)this.findViewById(R.id.edittextnpw);
        editTextrnpw = (EditText)this.findViewById(R.id.edittextrnpw);


        btnBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnEditComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in field order and stop at the first problem, each with its own
                // toast. Whitespace-only input counts as filled, since TextUtils.isEmpty only
                // tests for null or zero length.
                String opw = editTextopw.getEditableText().toString();
                if (TextUtils.isEmpty(opw)) {
                    Toast.makeText(ChangePasswordActivity.this,"请输入原密码",Toast.LENGTH_LONG).show();
                    return ;
                }
                final String npw = editTextnpw.getEditableText().toString();
                if( TextUtils.isEmpty(npw) ) {
                    Toast.makeText(ChangePasswordActivity.this,"请输入新密码",Toast.LENGTH_LONG).show();
                    return;
                }
                String rnpw = editTextrnpw.getEditableText().toString();
                if( TextUtils.isEmpty(rnpw) ) {
                    Toast.makeText(ChangePasswordActivity.this,"请输入确认密码",Toast.LENGTH_LONG).show();
                    return;
                }
                // The comparison is exact and case-sensitive.
                if( !npw.equals(rnpw)){
                    Toast.makeText(ChangePasswordActivity.this,"两次输入的新密码不一致",Toast.LENGTH_LONG).show();
                    return;
                }


                // rnpw equals npw at this point, so sending either one as newPassword gives the
                // same request.
                RequestParams params = new RequestParams(UrlUtil.USER_UPDATEPASSWD);
                params.addBodyParameter("account",FLStorageUtil.userInfo.account);
                params.addBodyParameter("password",opw);
                params.addBodyParameter("newPassword",rnpw);

                // The HUD stays up until onSuccess or onError dismisses it.
                svProgressHUD.showWithStatus("正在修改");
                x.http().post(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {

                        // A reply that fromJson turns into null, or one with a non-zero error, is
                        // shown as a failure.
                        BaseModel userResp = new BaseModel().fromJson(result);
                        svProgressHUD.dismissImmediately();
                        if( userResp != null && userResp.error==0) {

                            svProgressHUD.showSuccessWithStatus("修改成功");
                            // The cached user is updated only after the server accepts the change,
                            // so a failed request leaves the stored password as it was.
                            FLStorageUtil.userInfo.password = npw;

                            ACache.get(ChangePasswordActivity.this).put(UserInfo.key,FLStorageUtil.userInfo);

                            // Finishing after 1100 ms keeps the success message visible before the
                            // screen closes.
                            x.task().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 1100);

                        } else {
                            svProgressHUD.showErrorWithStatus("修改失败");
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        svProgressHUD.dismissImmediately();
                        svProgressHUD.showErrorWithStatus("修改失败");

                    }

                    // Cancellation and completion need no handling here; the HUD is dismissed in
                    // the success and error paths.
                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });

            }
        });

    }


}
