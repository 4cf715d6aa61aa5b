/*
 * Drives SendFlowerActivity as a logged-in teacher would. Each test opens the screen through
 * openSendFlower, taps views, and then checks two things: what the rows show, and what the
 * server's activity endpoints report afterwards. Lookups go through the helpers list, row,
 * flowers, flower and names, which search the list again on every call, so a row read after a
 * reload is the current one. Waits poll with waitUntil instead of fixed sleeps. The exception is
 * settle, which gives a request that must not happen time to arrive. Dialog, popup and toast
 * checks read the latest one shown, so each check must directly follow the tap that opened it.
 */
package com.alrebex.redflower;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.ui.CameraActivity;
import com.alrebex.redflower.ui.MainActivity;
import com.alrebex.redflower.ui.MovePhotosActivity;
import com.alrebex.redflower.ui.PhotoInfoActivity;
import com.alrebex.redflower.ui.SendFlowerActivity;
import com.alrebex.redflower.util.FLStorageUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Flowers to students and to teams on SendFlowerActivity. Class 三年级1班 is
 * seeded with six students listed by sortCode: 陈东 CD, 李华 LH, 刘洋 LY, 王芳 WF, 赵敏 ZM,
 * 张小明 ZXM. Today 张小明 has 801 (with a photo), 802 and the team flower 804 of 雄鹰队.
 */
public class SendFlowerTest extends AppTestBase {

    /**
     * Expected row order when the list is sorted by sortCode. It is reused to prove that clearing
     * a search or leaving the new-flower filter restores this order.
     */
    private static final List<String> BY_SORTCODE = Arrays.asList("陈东", "李华", "刘洋", "王芳", "赵敏", "张小明");

    @Test
    public void j10_teacherExpandsOpensPhotographsAndSendsToAStudent() {
        SendFlowerActivity sf = openSendFlower();
        assertEquals(BY_SORTCODE, names(sf));

        // Row 5 is last by sortCode and holds the three seeded flowers, so expansion waits for
        // three cells.
        View zxm = expand(sf, 5, 3);
        assertTrue(shows(zxm, "今日已得：3朵"));

        // Cell 0 is the flower with a photo. Tapping it opens the photo viewer, whose extra
        // carries attachment 901, rather than the camera.
        flower(zxm, 0).performClick();
        PhotoInfoActivity photo = follow(sf, PhotoInfoActivity.class);
        assertEquals("901", ((PhotoAttachInfo) photo.getIntent().getSerializableExtra("photoinfo")).attachId);
        assertTrue(shows(photo, "课堂上认真听讲"));
        // 移动 offers the child albums of the teacher's class.
        photo.findViewById(R.id.llmove).performClick();
        RecyclerView targets = follow(photo, MovePhotosActivity.class).findViewById(R.id.recycleview);
        // The move screen is expected to list exactly one child album as a target.
        waitUntil("child albums", () -> count(targets) == 1);

        // Cell 1 has no photo, so a tap starts the camera for activity 802. captureType 0 marks a
        // student flower; j11 expects 1 for a team flower.
        flower(row(sf, 5), 1).performClick();
        Intent capture = waitForStart(sf, CameraActivity.class);
        assertEquals("802", capture.getStringExtra("activityId"));
        assertEquals(0, capture.getIntExtra("captureType", -1));

        // Row 1 is the second student by sortCode; its send button opens the dialog named after
        // that student.
        row(sf, 1).findViewById(R.id.btn_sendflower).performClick();
        assertTrue(shows(dialogView(), "给 李华 发红花"));
        // with no common flowers kept, the dialog offers all four of the school's
        assertEquals(4, count(dialogView().findViewById(R.id.recycleview)));
        chooseFlower("乐于助人");
        waitForToast("发送成功");
        // The row must reload to three today, and the server's list for student 202 must agree.
        waitUntil("李华's flowers reloaded", () -> shows(row(sf, 1), "今日已得：3朵"));
        assertEquals(3, count(flowers(row(sf, 1))));
        // countOf counts occurrences of the activityId key in the JSON reply, which gives the
        // number of flowers.
        assertEquals(3, countOf(call("api/activity/findStudentActivity", "studentId", "202"), "\"activityId\""));
    }

    @Test
    public void j11_teacherSeesTeamMembersAndSendsAndPhotographsATeamFlower() {
        SendFlowerActivity sf = openSendFlower();
        // Switches the list from students to teams.
        sf.findViewById(R.id.radio_team).performClick();
        RecyclerView list = sf.findViewById(R.id.recycleviewlist);
        // Waits for both team rows with the team that owns flower 804 first; that single flower is
        // its count of one.
        waitUntil("teams", () -> count(list) == 2 && shows(item(list, 0), "雄鹰队"));
        assertTrue(shows(item(list, 0), "今日已得：1朵"));
        assertTrue(shows(item(list, 1), "今日已得：0朵"));

        // Tapping the team icon loads its members into a nested list inside the row.
        item(list, 0).findViewById(R.id.ivusericon).performClick();
        waitUntil("members of 雄鹰队", () -> count((RecyclerView) item(list, 0).findViewById(R.id.recycleviewmember)) == 3);
        RecyclerView members = item(list, 0).findViewById(R.id.recycleviewmember);
        item(members, 0);
        assertTrue(shows(members, "张小明") && shows(members, "李华") && shows(members, "王芳"));

        // Sending to the second team opens a dialog that must load that team's three members
        // before a flower is chosen.
        item(list, 1).findViewById(R.id.btn_sendflower).performClick();
        RecyclerView dialogMembers = dialogView().findViewById(R.id.recycleview_member);
        waitUntil("members of 猛虎队", () -> count(dialogMembers) == 3);
        chooseFlower("讲卫生");
        waitForToast("发送成功");
        // After the send, the second team's row shows its one new flower.
        waitUntil("猛虎队 expanded with its flower", () -> count(flowers(item(list, 1))) == 1);
        assertTrue(shows(item(list, 1), "今日已得：1朵"));
        // Team 302 is the second team. This reply is kept so the camera's activity id can be
        // matched against it below.
        String sent = call("api/activity/findTeamActivity", "teamId", "302");
        assertEquals(1, countOf(sent, "\"activityId\""));

        flower(item(list, 1), 0).performClick();
        Intent capture = waitForStart(sf, CameraActivity.class);
        // The camera must open for the flower just sent, found by its id in the server reply.
        // captureType 1 marks a team flower.
        assertTrue(sent.contains("\"activityId\":\"" + capture.getStringExtra("activityId") + "\""));
        assertEquals(1, capture.getIntExtra("captureType", -1));
    }

    @Test
    public void teamFlowerInAStudentsListIsNotPhotographedThere() {
        SendFlowerActivity sf = openSendFlower();
        View zxm = expand(sf, 5, 3);
        // Cell 2 is the team flower. In a student's row a tap only shows a toast, and idle gives
        // any activity start time to be recorded before none is asserted.
        flower(zxm, 2).performClick();
        assertEquals("亲!该红花是小组红花哦,请进小组点红花拍照!", ShadowToast.getTextOfLatestToast());
        idle(100);
        assertNull(shadowOf(sf).getNextStartedActivity());
    }

    @Test
    public void multiSendGoesToTheCheckedStudentsOnly() {
        SendFlowerActivity sf = openSendFlower();
        // Switches from the list to the checkable grid.
        sf.findViewById(R.id.btn_changmode).performClick();
        assertEquals(View.VISIBLE, sf.findViewById(R.id.llgrid).getVisibility());
        assertEquals(View.GONE, sf.findViewById(R.id.rllist).getVisibility());

        // With nothing checked, the send button only warns.
        sf.findViewById(R.id.btn_send).performClick();
        assertEquals("请选择成员", ShadowToast.getTextOfLatestToast());

        RecyclerView grid = sf.findViewById(R.id.recycleviewgrid);
        item(grid, 2).performClick();   // 刘洋
        item(grid, 4).performClick();   // 赵敏
        // Two taps on the same cell check and then uncheck it, so this student must get nothing.
        item(grid, 0).performClick();   // 陈东, then unchecked again
        item(grid, 0).performClick();
        assertTrue(item(grid, 2).findViewById(R.id.checkimage).isSelected());
        assertFalse(item(grid, 0).findViewById(R.id.checkimage).isSelected());

        sf.findViewById(R.id.btn_send).performClick();
        assertTrue(shows(dialogView(), "给多人发红花"));
        chooseFlower("积极发言");
        waitForToast("发送成功");
        // Students 205 and 206 get one flower each and 204 gets none: two checked students and the
        // one unchecked again.
        assertEquals(1, countOf(call("api/activity/findStudentActivity", "studentId", "205"), "\"activityId\""));
        assertEquals(1, countOf(call("api/activity/findStudentActivity", "studentId", "206"), "\"activityId\""));
        assertEquals(0, countOf(call("api/activity/findStudentActivity", "studentId", "204"), "\"activityId\""));

        // The member list is reloaded silently; back in the list the counts are the new ones.
        sf.findViewById(R.id.btn_changmode).performClick();
        // Back in the list, the reloaded counts show the new flower only for the two checked rows.
        waitUntil("reloaded counts", () -> shows(row(sf, 2), "今日已得：1朵") && shows(row(sf, 4), "今日已得：1朵"));
        assertTrue(shows(row(sf, 0), "今日已得：0朵"));
    }

    @Test
    public void searchShowsStudentsWhoseSortCodeStartsWithTheLetters() {
        SendFlowerActivity sf = openSendFlower();
        RecyclerView letters = sf.findViewById(R.id.recycleviewsearch);
        item(letters, 0);
        // The letter bar holds the distinct first letters of the six sortCodes: C; L for LH and
        // LY; W; Z for ZM and ZXM.
        assertEquals(Arrays.asList("C", "L", "W", "Z"), texts(letters));

        // Index 2 is W. The overlay shows it, and idling 1100 ms lets it hide again.
        item(letters, 2).performClick();
        TextView shown = sf.findViewById(R.id.tvletter);
        assertEquals("W", shown.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());
        idle(1100);
        assertEquals(View.GONE, shown.getVisibility());

        // Matching is on the sortCode prefix, ignoring case: "l" keeps LH and LY, "ly" keeps only
        // LY, and "lyx" matches nothing. The letter bar is hidden while a search is active.
        search(sf, "l");
        assertEquals(Arrays.asList("李华", "刘洋"), names(sf));
        assertEquals(View.GONE, letters.getVisibility());
        search(sf, "ly");
        assertEquals(Arrays.asList("刘洋"), names(sf));
        search(sf, "lyx");
        assertEquals(0, count(list(sf)));

        // In the results, rows are the shown students: expanding, collapsing and sending reach them.
        search(sf, "z");
        assertEquals(Arrays.asList("赵敏", "张小明"), names(sf));
        // The sixth student is row 1 of the results. Expanding it and then tapping its name again
        // collapses the flowers.
        expand(sf, 1, 3);
        row(sf, 1).findViewById(R.id.llinfo).performClick();
        idle(100);
        assertEquals(View.GONE, row(sf, 1).findViewById(R.id.recycleview).getVisibility());
        // Row 0 of the results is student 206, checked on the server below.
        row(sf, 0).findViewById(R.id.btn_sendflower).performClick();
        assertTrue(shows(dialogView(), "给 赵敏 发红花"));
        chooseFlower("认真听讲");
        waitForToast("发送成功");
        assertEquals(1, countOf(call("api/activity/findStudentActivity", "studentId", "206"), "\"activityId\""));

        // An empty search restores the full sortCode list and the letter bar.
        search(sf, "");
        assertEquals(BY_SORTCODE, names(sf));
        assertEquals(View.VISIBLE, letters.getVisibility());

        // A search from the grid leaves the grid/list toggle as it was: one press shows the list.
        sf.findViewById(R.id.btn_changmode).performClick();
        assertEquals(View.VISIBLE, sf.findViewById(R.id.llgrid).getVisibility());
        search(sf, "z");
        sf.findViewById(R.id.btn_changmode).performClick();
        assertEquals(View.VISIBLE, sf.findViewById(R.id.rllist).getVisibility());
    }

    @Test
    public void newFilterAndSortMenuOrderTheStudentsOnTheServer() {
        SendFlowerActivity sf = openSendFlower();
        View sort = sf.findViewById(R.id.btn_sorttype);
        assertEquals(View.GONE, sort.getVisibility());

        // The new-flower filter shows the sort button and hides the grid/list toggle.
        sf.findViewById(R.id.radio_newflower).performClick();
        assertEquals(View.VISIBLE, sort.getVisibility());
        assertEquals(View.GONE, sf.findViewById(R.id.btn_changmode).getVisibility());
        // sortType 1 (latest flower first): the three with 804 at 10:00, then those without.
        waitUntil("by time", () -> names(sf).equals(Arrays.asList("李华", "王芳", "张小明", "陈东", "刘洋", "赵敏")));

        // The menu opens with time selected. Choosing flowers puts the student with three first,
        // ahead of the two with one.
        sort.performClick();
        View menu = popupView();
        assertTrue(menu.findViewById(R.id.tvtime).isSelected());
        menu.findViewById(R.id.tvflower).performClick();
        waitUntil("by flowers", () -> names(sf).equals(Arrays.asList("张小明", "李华", "王芳", "陈东", "刘洋", "赵敏")));

        sort.performClick();
        menu = popupView();
        assertTrue(menu.findViewById(R.id.tvflower).isSelected());
        // By photos, the only student with a photo moves to the front.
        menu.findViewById(R.id.tvphoto).performClick();
        waitUntil("by photos", () -> names(sf).equals(Arrays.asList("张小明", "陈东", "李华", "刘洋", "王芳", "赵敏")));

        // The all-flowers filter restores sortCode order and the toggle, and hides the sort
        // button.
        sf.findViewById(R.id.radio_allflower).performClick();
        waitUntil("by sortCode", () -> names(sf).equals(BY_SORTCODE));
        assertEquals(View.GONE, sort.getVisibility());
        assertEquals(View.VISIBLE, sf.findViewById(R.id.btn_changmode).getVisibility());
    }

    @Test
    public void deleteAsksFirstAndReloadsTheRowOrSaysItFailed() {
        SendFlowerActivity sf = openSendFlower();
        // Edit mode relabels the button to 完成 and puts a delete badge on each flower cell.
        sf.findViewById(R.id.btnedit).performClick();
        assertEquals("完成", ((TextView) sf.findViewById(R.id.btnedit)).getText().toString());
        View zxm = expand(sf, 5, 3);
        assertEquals(View.VISIBLE, flower(zxm, 1).findViewById(R.id.delimageview).getVisibility());

        // In edit mode a tap asks for confirmation. Cancelling must leave all three flowers of
        // student 201 on the server.
        flower(zxm, 1).performClick();
        assertTrue(shows(dialogView(), "删除后将无法恢复"));
        dialogView().findViewById(R.id.popup_bt_cancle).performClick();
        idle(100);
        assertEquals(3, countOf(call("api/activity/findStudentActivity", "studentId", "201"), "\"activityId\""));

        flower(row(sf, 5), 1).performClick();
        // Confirming deletes 802. The row then reloads to two flowers and the server no longer
        // lists it.
        dialogView().findViewById(R.id.popup_bt_ok).performClick();
        waitForToast("删除红花成功");
        waitUntil("row reloaded", () -> count(flowers(row(sf, 5))) == 2);
        assertTrue(shows(row(sf, 5), "今日已得：2朵"));
        assertFalse(call("api/activity/findStudentActivity", "studentId", "201").contains("\"802\""));

        // A flower already deleted elsewhere (e.g. on another phone) fails on the server.
        flower(row(sf, 5), 0).performClick();
        // Flower 801 is deleted directly on the server before confirming, so the app's delete
        // request fails.
        call("api/activity/delete", "activityId", "801");
        dialogView().findViewById(R.id.popup_bt_ok).performClick();
        waitForToast("删除红花失败");
    }

    @Test
    public void onlyASuccessfulCaptureReloadsTheRowItCameFrom() {
        SendFlowerActivity sf = openSendFlower();
        expand(sf, 5, 3);
        flower(row(sf, 5), 1).performClick();
        Intent capture = waitForStart(sf, CameraActivity.class);
        // Stands in for a change on the server while the camera was open.
        call("api/activity/addStudentActivity", "studentId", "201", "teacherId", "1", "schoolclassId", "101", "safflowerId", "403");
        // A cancelled capture must not reload the row; settle gives a wrongly sent request time to
        // land.
        shadowOf(sf).receiveResult(capture, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(3, count(flowers(row(sf, 5))));
        // A successful capture reloads that row, which now shows the fourth flower.
        shadowOf(sf).receiveResult(capture, Activity.RESULT_OK, null);
        waitUntil("张小明 reloaded", () -> count(flowers(row(sf, 5))) == 4);

        // In team mode the same result reloads the team row from the team endpoint.
        sf.findViewById(R.id.radio_team).performClick();
        RecyclerView list = list(sf);
        waitUntil("teams", () -> count(list) == 2 && shows(item(list, 0), "雄鹰队"));
        item(list, 0).findViewById(R.id.llinfo).performClick();
        waitUntil("雄鹰队's flowers", () -> count(flowers(item(list, 0))) == 1);
        flower(item(list, 0), 0).performClick();
        capture = waitForStart(sf, CameraActivity.class);
        assertEquals("804", capture.getStringExtra("activityId"));
        // Adds a second flower for team 301, so the OK result must reload that team's row from the
        // team endpoint.
        call("api/activity/addTeamActivity", "teamId", "301", "teacherId", "1", "schoolclassId", "101", "safflowerId", "403");
        shadowOf(sf).receiveResult(capture, Activity.RESULT_OK, null);
        waitUntil("雄鹰队 reloaded", () -> count(flowers(item(list, 0))) == 2);
    }

    @Test
    public void teamModeHidesMemberControlsAndMemberModeRestoresTheGrid() {
        SendFlowerActivity sf = openSendFlower();
        // Grid first, then team mode. Team mode forces the list and hides the search bar, filter
        // and side bar.
        sf.findViewById(R.id.btn_changmode).performClick();
        sf.findViewById(R.id.radio_team).performClick();
        RecyclerView list = list(sf);
        waitUntil("teams", () -> count(list) == 2 && shows(item(list, 0), "雄鹰队"));
        assertEquals(View.VISIBLE, sf.findViewById(R.id.rllist).getVisibility());
        assertEquals(View.GONE, sf.findViewById(R.id.llgrid).getVisibility());
        assertEquals(View.GONE, sf.findViewById(R.id.searhbar).getVisibility());
        assertEquals(View.GONE, sf.findViewById(R.id.radiogroup_flowerfilter).getVisibility());
        assertEquals(View.GONE, sf.findViewById(R.id.rlright).getVisibility());

        // Member mode brings the grid back because it was the view in use before team mode.
        sf.findViewById(R.id.radio_member).performClick();
        assertEquals(View.VISIBLE, sf.findViewById(R.id.llgrid).getVisibility());
        assertEquals(View.GONE, sf.findViewById(R.id.rllist).getVisibility());
        RecyclerView grid = sf.findViewById(R.id.recycleviewgrid);
        waitUntil("students again", () -> count(grid) == 6 && shows(item(grid, 0), "陈东"));

        // In grid mode the toggle stays clear of the back button, and a tap there goes back.
        View back = sf.findViewById(R.id.btnback);
        // The touch is sent at the back button's centre, in window coordinates, through the decor
        // view. Whatever view lies on top at that point receives it, so finishing shows the toggle
        // does not cover the button.
        int[] at = new int[2];
        back.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            sf.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + back.getWidth() / 2f, at[1] + back.getHeight() / 2f, 0));
        }
        idle(50);
        assertTrue(sf.isFinishing());
    }

    // ---- helpers

    private static SendFlowerActivity openSendFlower() {
        // Each call logs in afresh as the seeded teacher.
        MainActivity main = login("teacher", "123456");
        // The send dialog and the flower icons read the school's flowers the home screen loads.
        waitUntil("school flowers", () -> !FLStorageUtil.schoolSafflowerList.isEmpty());
        main.findViewById(R.id.btnflower).performClick();
        SendFlowerActivity sf = follow(main, SendFlowerActivity.class);
        // Six rows means the whole class has loaded.
        waitUntil("students", () -> count(list(sf)) == 6);
        return sf;
    }

    private static RecyclerView list(Activity sf) {
        return sf.findViewById(R.id.recycleviewlist);
    }

    private static View row(Activity sf, int position) {
        return item(list(sf), position);
    }

    private static List<String> names(Activity sf) {
        List<String> out = new ArrayList<>();
        // Reads the tvname of each row the list currently reports, in display order.
        for (int i = 0; i < count(list(sf)); i++) {
            out.add(((TextView) row(sf, i).findViewById(R.id.tvname)).getText().toString());
        }
        return out;
    }

    private static RecyclerView flowers(View row) {
        return row.findViewById(R.id.recycleview);
    }

    private static View flower(View row, int position) {
        return item(flowers(row), position);
    }

    /** Taps a student's name and waits until the row shows its {@code n} flowers. */
    private static View expand(Activity sf, int position, int n) {
        row(sf, position).findViewById(R.id.llinfo).performClick();
        // Waits for both visibility and the cell count, since the list can be visible before its
        // cells arrive.
        waitUntil("flowers of row " + position, () -> flowers(row(sf, position)).getVisibility() == View.VISIBLE
                && count(flowers(row(sf, position))) == n);
        // Looks the row up again so the caller gets the row as it is after the reload.
        return row(sf, position);
    }

    /** Taps the flower with this name in the send dialog that is showing. */
    private static void chooseFlower(String name) {
        RecyclerView grid = dialogView().findViewById(R.id.recycleview);
        // Scans the dialog's flower cells in order and taps the first one showing the name. If
        // none matches, the test fails.
        for (int i = 0; i < count(grid); i++) {
            View cell = item(grid, i);
            if (shows(cell, name)) {
                cell.performClick();
                return;
            }
        }
        fail("the dialog offers no " + name);
    }

    private static void search(Activity sf, String text) {
        EditText box = sf.findViewById(R.id.edittextsearch);
        box.performClick();
        box.setText(text);
        // Gives the list time to reflect the new search text before the caller checks rows.
        idle(100);
    }

    private static View popupView() {
        // Takes the newest popup known to the application and fails unless it is still showing.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("sort menu showing", pop != null && pop.isShowing());
        return pop.getContentView();
    }

    /** Gives a request that should not have been made the time to come back. */
    private static void settle() {
        // Ten rounds of idling 20 ms and sleeping 30 ms give about half a second of real time,
        // during which a background reply can arrive and be run on the main looper. An interrupt
        // is rethrown unchecked.
        for (int i = 0; i < 10; i++) {
            idle(20);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static int countOf(String body, String what) {
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals
        // occurrences. For example, "a,b," split on "," gives three pieces, which means two
        // commas. The pattern is a regex, so it must not contain metacharacters.
        return body.split(what, -1).length - 1;
    }
}
