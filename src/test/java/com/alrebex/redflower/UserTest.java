/*
 * Checks MainActivity's me tab for seeded accounts. The tests cover the header rows; switching
 * class, role and grade; logout; messages; and the medal page. Each test logs in, opens the tab
 * with me, and reads rows with text. Server state is checked by calling endpoints directly, as
 * isRead does for messages. The first test's last part relies on the role chosen before logout
 * still being current after freshStart.
 */
package com.alrebex.redflower;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alrebex.redflower.ui.BrowserActivity;
import com.alrebex.redflower.ui.LoginActivity;
import com.alrebex.redflower.ui.MainActivity;
import com.alrebex.redflower.ui.MessageListActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The me tab (header, switching, log out), messages and my medals. */
public class UserTest extends AppTestBase {

    @Test
    public void meShowsHeaderSwitchesClassRoleAndGradeThenLogsOut() throws Exception {
        // This account has both teacher and admin roles and several classes.
        MainActivity main = login("both", "123456");
        me(main);
        assertEquals("陈老师", text(main, R.id.tvname));
        assertEquals("红花实验小学", text(main, R.id.tvschool));
        assertEquals("当前角色：老师", text(main, R.id.tvrole));
        assertEquals("当前班级：三年级2班", text(main, R.id.tvclass));
        assertEquals(View.GONE, main.findViewById(R.id.llclassculture).getVisibility());

        // The class rows are hidden for the starting class but shown after switching, because they
        // follow the class that is now current.
        main.findViewById(R.id.llchangeclass).performClick();
        pick("二年级1班");
        assertEquals("当前班级：二年级1班", text(main, R.id.tvclass));
        // the class teacher's rows follow the class now current
        assertEquals(View.VISIBLE, main.findViewById(R.id.llclassculture).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llmedal).getVisibility());

        // Switching to 行政 swaps the class row for a grade row and relabels the member tab to 使用情况.
        main.findViewById(R.id.llchangrole).performClick();
        pick("行政");
        waitUntil("grade row", () -> "当前年级：三年级".equals(text(main, R.id.tvgrade)));
        assertEquals("当前角色：行政", text(main, R.id.tvrole));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llchangegrade).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llchangeclass).getVisibility());
        assertEquals("使用情况", text(main, R.id.radiobtn_member));

        // The grade picked here also becomes the label of the home tab's class button.
        main.findViewById(R.id.llchangegrade).performClick();
        pick("二年级");
        assertEquals("当前年级：二年级", text(main, R.id.tvgrade));
        main.findViewById(R.id.radiobtn_home).performClick();
        idle(100);
        assertEquals("二年级", text(main, R.id.btnclass));

        me(main);
        // Logout needs confirmation, then opens the login screen and finishes the main screen.
        main.findViewById(R.id.lllogout).performClick();
        clickText(dialogView(), "确定");
        waitForStart(main, LoginActivity.class);
        assertTrue(main.isFinishing());

        // After a restart as 行政, 老师 first fetches the class list; the rows follow that class.
        freshStart();
        MainActivity again = login("both", "123456");
        me(again);
        again.findViewById(R.id.llchangrole).performClick();
        pick("老师");
        // The class row expects 二年级1班, the class picked before logging out.
        waitUntil("class row", () -> "当前班级：二年级1班".equals(text(again, R.id.tvclass)));
        assertEquals(View.VISIBLE, again.findViewById(R.id.llclassculture).getVisibility());
    }

    @Test
    public void messageOpensAndIsMarkedRead() {
        MainActivity main = login("teacher", "123456");
        // The message must be unread before the test so that the final poll proves opening it
        // marked it read.
        assertFalse(isRead("602", "1"));
        me(main);
        main.findViewById(R.id.llmessage).performClick();
        MessageListActivity list = follow(main, MessageListActivity.class);

        RecyclerView rows = list.findViewById(R.id.recycleview);
        waitUntil("messages", () -> count(rows) == 3);
        assertTrue(shows(item(rows, 0), "春季运动会报名"));
        assertTrue(shows(item(rows, 2), "期中考试安排"));

        item(rows, 0).performClick();
        BrowserActivity browser = follow(list, BrowserActivity.class);
        assertTrue(shows(browser, "春季运动会报名"));
        // The web view loads the message page built from the server base, the message id and the
        // user id.
        assertEquals(server.baseUrl() + "api/message/view?id=602&userId=1",
                shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        waitUntil("message read on the server", () -> isRead("602", "1"));
    }

    @Test
    public void classTeacherOpensMedalPage() {
        MainActivity main = login("teacher", "123456");
        me(main);
        main.findViewById(R.id.llmedal).performClick();
        BrowserActivity browser = follow(main, BrowserActivity.class);
        String url = shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "h5/medal?teacherId=1&schoolclassId=101", url);
        // Fetching the medal page's path from the server returns a title naming the teacher and
        // class.
        assertTrue(call(url.substring(server.baseUrl().length())).contains("<title>王老师 的勋章（三年级1班）</title>"));
    }

    @Test
    public void onlyClassTeacherSeesCultureAndMedalsAndOneRoleCannotSwitch() {
        MainActivity main = login("teacher", "123456");
        me(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llclassculture).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llmedal).getVisibility());

        // With a single role, tapping switch role only shows a toast.
        main.findViewById(R.id.llchangrole).performClick();
        assertEquals("亲！您当前只有一个角色,不能为您切换哦!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherWithoutClassesHasNoCurrentClass() {
        MainActivity main = login("newteacher", "123456");
        me(main);
        assertEquals("当前角色：老师", text(main, R.id.tvrole));
        // With no classes, the class row stays empty and the class-teacher rows stay hidden.
        assertEquals("", text(main, R.id.tvclass));
        assertEquals(View.GONE, main.findViewById(R.id.llclassculture).getVisibility());

        // back from 行政, 老师 fetches the class list, which is empty
        main.findViewById(R.id.llchangrole).performClick();
        pick("行政");
        waitUntil("grade row", () -> "当前年级：三年级".equals(text(main, R.id.tvgrade)));
        main.findViewById(R.id.llchangrole).performClick();
        pick("老师");
        // Waits until the loading text is gone. The class fetch must then show no failure and
        // leave the class row empty.
        waitUntil("class list", () -> !shows(main, "加载中"));
        assertFalse(shows(main, "获取班级失败"));
        assertEquals("", text(main, R.id.tvclass));
    }

    private static void me(MainActivity main) {
        main.findViewById(R.id.radiobtn_me).performClick();
        idle(100);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean isRead(String messageId, String userId) {
        // Scans the user's messages for the id and throws if it is absent, so a missing message is
        // not read as unread.
        for (JsonElement m : new JsonParser().parse(call("api/message/findUserAllMessage", "userId", userId)).getAsJsonArray()) {
            if (messageId.equals(m.getAsJsonObject().get("id").getAsString())) {
                return m.getAsJsonObject().get("isRead").getAsBoolean();
            }
        }
        throw new AssertionError("no message " + messageId);
    }
}
