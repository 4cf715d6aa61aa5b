package com.alrebex.redflower;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alrebex.redflower.ui.LoginActivity;
import com.alrebex.redflower.ui.MainActivity;
import com.alrebex.redflower.ui.SendAdminFlowerActivity;
import com.alrebex.redflower.ui.SendAdminScoreActivity;
import com.alrebex.redflower.util.FLStorageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Logging in from the launcher screen. */
public class LoginTest extends AppTestBase {

    @Test
    public void teacherLogsInToHomeOfFirstClass() {
        MainActivity main = login("teacher", "123456");
        waitUntil("home", () -> main.findViewById(R.id.btnclass) != null);
        assertEquals("三年级1班", ((TextView) main.findViewById(R.id.btnclass)).getText().toString());
        assertEquals(2, FLStorageUtil.classInfoList.size());
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowErrors() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alrebex.redflower");
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        EditText account = login.findViewById(R.id.etaccount);
        EditText password = login.findViewById(R.id.etpassword);

        login.findViewById(R.id.btnlogin).performClick();
        assertEquals("亲，请输入帐号", ShadowToast.getTextOfLatestToast());

        // the keyboard's done key on the password field checks the same way
        account.setText("teacher");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("亲，请输入密码", ShadowToast.getTextOfLatestToast());

        password.setText("654321");
        login.findViewById(R.id.btnlogin).performClick();
        waitUntil("server's error in the HUD", () -> shows(login, "密码错误"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rolesDecideTheHomeScreen() {
        // two roles and no stored choice: teacher, on the first of the user's classes
        MainActivity both = login("both", "123456");
        assertEquals(2, FLStorageUtil.roleValue);
        assertEquals("三年级2班", homeTitle(both));
        assertEquals("班级成员", ((TextView) both.findViewById(R.id.radiobtn_member)).getText().toString());
        logout(both);

        // one administrator role: grade picker, no photo button, flowers to classes
        MainActivity admin = login("admin", "123456");
        assertEquals("三年级", homeTitle(admin));
        assertEquals("使用情况", ((TextView) admin.findViewById(R.id.radiobtn_member)).getText().toString());
        assertEquals(View.GONE, admin.findViewById(R.id.btnphoto).getVisibility());
        admin.findViewById(R.id.btnflower).performClick();
        waitForStart(admin, SendAdminFlowerActivity.class);
        logout(admin);

        // the BJPFB menu turns the administrator's flower button into weekly scores
        MainActivity score = login("score", "123456");
        score.findViewById(R.id.btnflower).performClick();
        waitForStart(score, SendAdminScoreActivity.class);
        logout(score);

        // roles that are neither teacher nor administrator: refused, whatever role is stored
        LoginActivity other = tapLogin("other", "123456");
        waitUntil("refused", () -> shows(other, "用户没有配置角色"));
        assertNull(shadowOf(other).getNextStartedActivity());

        // two roles keep the role stored by the last login (administrator)
        MainActivity again = login("both", "123456");
        assertEquals("三年级", homeTitle(again));
        assertEquals("使用情况", ((TextView) again.findViewById(R.id.radiobtn_member)).getText().toString());
    }

    @Test
    public void cachedAccountLogsInAgainUntilLoggedOut() {
        login("teacher", "123456");

        // the next start logs in by itself with the cached account and password
        LoginActivity restart = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity main = follow(restart, MainActivity.class);
        idle(200);
        assertEquals("三年级1班", homeTitle(main));

        // after logging out the account is kept but the password is not, so no auto-login
        LoginActivity after = launch(LoginActivity.class, logout(main));
        assertEquals("teacher", ((EditText) after.findViewById(R.id.etaccount)).getText().toString());
        assertEquals("", ((EditText) after.findViewById(R.id.etpassword)).getText().toString());
        idle(1000);
        assertNull(shadowOf(after).getNextStartedActivity());
    }

    private static String homeTitle(MainActivity main) {
        waitUntil("home", () -> main.findViewById(R.id.btnclass) != null);
        return ((TextView) main.findViewById(R.id.btnclass)).getText().toString();
    }

    /** Logs out on the me tab; returns the start of the login screen. */
    private static Intent logout(MainActivity main) {
        main.findViewById(R.id.radiobtn_me).performClick();
        idle(100);
        main.findViewById(R.id.lllogout).performClick();
        clickText(dialogView(), "确定");
        return waitForStart(main, LoginActivity.class);
    }
}
