/*
 * Robolectric tests for the administrator's class-flower and weekly-score screens, run against the
 * server at server.baseUrl(). Each test logs in with an AppTestBase helper and opens its screen
 * from MainActivity's btnflower. It then waits for the grade's two class rows and clicks through
 * rows, dialogs and per-row flower grids. Each test checks both the views and the server's own
 * records, read back through call. uploadPhoto posts a multipart photo the way the camera screen's
 * upload does, so an activity can gain a photo without the camera.
 */
package com.alrebex.redflower;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.ui.CameraActivity;
import com.alrebex.redflower.ui.MainActivity;
import com.alrebex.redflower.ui.PhotoInfoActivity;
import com.alrebex.redflower.ui.SendAdminFlowerActivity;
import com.alrebex.redflower.ui.SendAdminScoreActivity;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An administrator's flowers and weekly scores for the classes of a grade. */
public class AdminTest extends AppTestBase {

    // ---- class flowers

    @Test
    public void adminSendsFlowerToClassAndAttachesPhoto() {
        // openFlowers returns only once both class rows are bound, so item(list, 1) exists from
        // here on.
        SendAdminFlowerActivity screen = openFlowers();
        RecyclerView list = screen.findViewById(R.id.recycleviewlist);
        assertEquals("三年级2班", text(item(list, 1), R.id.tvname));
        assertEquals("本周已得：0朵", text(item(list, 1), R.id.tvcount));

        item(list, 1).findViewById(R.id.btn_sendflower).performClick();
        // The dialog title names the tapped class, which shows that the dialog belongs to row 1.
        assertTrue(shows(dialogView(), "给 三年级2班 发红花"));
        View kind = item(dialogView().findViewById(R.id.recycleview), 1);
        assertEquals("卫生之星", text(kind, R.id.tvtitle));
        kind.performClick();
        // The count changes only after the server answers and the row is redrawn, hence the wait
        // instead of an immediate check.
        waitUntil("flower sent", () -> "本周已得：1朵".equals(text(item(list, 1), R.id.tvcount)));
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // The server record must agree: class 102's first flower carries kind 412, the kind tapped
        // in the dialog.
        JsonObject sent = classFlowers("102").get(0).getAsJsonObject();
        assertEquals("412", sent.get("safflowerId").getAsString());

        // The row opened on the new flower; without a photo, a tap goes to the camera.
        item(grid(list, 1), 0).performClick();
        // The extras tie the photo to the new flower: its activityId, captureType 2 and the class
        // id; the score screen sends 3 instead.
        Intent camera = waitForStart(screen, CameraActivity.class);
        assertEquals(sent.get("activityId").getAsString(), camera.getStringExtra("activityId"));
        assertEquals(2, camera.getIntExtra("captureType", -1));
        assertEquals("102", camera.getStringExtra("classId"));
    }

    @Test
    public void flowerTapOpensPhotoOrDeletesInEditMode() throws Exception {
        // 三年级1班 has flower 807 this week; give it a photo and add a second flower without one.
        uploadPhoto("api/activity/updateAdminSchoolclassActivityPhoto", "807");
        // Both flowers are set up on the server before the screen opens, so it loads them on its
        // first request: 807 with a photo, and a new 413 without one.
        call("api/activity/addAdminSchoolActivity", "teacherId", "2", "schoolclassId", "101", "safflowerId", "413");
        SendAdminFlowerActivity screen = openFlowers();
        RecyclerView list = screen.findViewById(R.id.recycleviewlist);

        // Tapping the row's info area opens the row and fills its flower grid.
        item(list, 0).findViewById(R.id.llinfo).performClick();
        waitUntil("row 0 open", () -> count(grid(list, 0)) == 2);
        assertEquals("本周已得：2朵", text(item(list, 0), R.id.tvcount));

        // Grid item 0 is 807, which has a photo, so the tap opens PhotoInfoActivity rather than
        // the camera.
        item(grid(list, 0), 0).performClick();
        Intent open = waitForStart(screen, PhotoInfoActivity.class);
        assertEquals("807", ((PhotoAttachInfo) open.getSerializableExtra("photoinfo")).activityId);

        // Edit mode relabels the button and shows a delete marker on the flowers.
        screen.findViewById(R.id.btnedit).performClick();
        assertEquals("完成", ((TextView) screen.findViewById(R.id.btnedit)).getText().toString());
        assertEquals(View.VISIBLE, item(grid(list, 0), 1).findViewById(R.id.delimageview).getVisibility());
        // In edit mode a tap asks for confirmation first; confirming deletes the flower at index
        // 1, the one without a photo.
        item(grid(list, 0), 1).performClick();
        dialogView().findViewById(R.id.popup_bt_ok).performClick();
        waitUntil("flower deleted", () -> count(grid(list, 0)) == 1);
        assertEquals("删除红花成功", ShadowToast.getTextOfLatestToast());
        // Only 807 is left on the server.
        assertEquals(1, classFlowers("101").size());

        // Gone on the server behind the app's back: the delete fails and says so.
        call("api/activity/delete", "activityId", "807");
        // The app still lists 807, which is now deleted on the server, so the app's own delete
        // request fails.
        item(grid(list, 0), 0).performClick();
        dialogView().findViewById(R.id.popup_bt_ok).performClick();
        waitUntil("failure toast", () -> "删除红花失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- weekly class scores

    @Test
    public void scoreAdminScoresClassAndAttachesPhoto() {
        SendAdminScoreActivity screen = openScores();
        RecyclerView list = screen.findViewById(R.id.recycleviewlist);
        // Class 101 already has 85 this week; an unscored class shows "- -".
        assertEquals("本周得分：85", text(item(list, 0), R.id.tvcount));
        assertEquals("本周得分：- -", text(item(list, 1), R.id.tvcount));

        item(list, 1).findViewById(R.id.btn_sendflower).performClick();
        View dialog = dialogView();
        assertTrue(shows(dialog, "给 三年级2班 打分"));
        // An unscored class's dialog starts at 60; two taps on iv_add make 62.
        assertEquals("60", text(dialog, R.id.tvscore));
        dialog.findViewById(R.id.iv_add).performClick();
        dialog.findViewById(R.id.iv_add).performClick();
        dialog.findViewById(R.id.btn_score).performClick();
        waitUntil("scored", () -> "本周得分：62".equals(text(item(list, 1), R.id.tvcount)));
        assertEquals("评分成功", ShadowToast.getTextOfLatestToast());
        JsonObject saved = scoreOf("102");
        assertEquals("62", saved.get("currWeekScore").getAsString());

        // The scored row opens on the upload hint; tapping it goes to the camera.
        View row = item(list, 1);
        // Scoring opens the row, and with no photo yet the row shows the upload hint.
        assertEquals(View.VISIBLE, row.findViewById(R.id.llphotoinfo).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_upload).getVisibility());
        row.findViewById(R.id.llphotoinfo).performClick();
        Intent camera = waitForStart(screen, CameraActivity.class);
        assertEquals(saved.get("currWeekScoreActivityId").getAsString(), camera.getStringExtra("activityId"));
        // captureType is 3 here, against 2 on the flower screen.
        assertEquals(3, camera.getIntExtra("captureType", -1));
        assertEquals("102", camera.getStringExtra("classId"));
    }

    @Test
    public void scoreDialogStartsFromCurrentScoreAndFollowsSeekbarAndButtons() {
        SendAdminScoreActivity screen = openScores();
        RecyclerView list = screen.findViewById(R.id.recycleviewlist);

        item(list, 0).findViewById(R.id.btn_sendflower).performClick();
        View dialog = dialogView();
        // The dialog starts from the class's current 85, with the seekbar matching it.
        assertEquals("85", text(dialog, R.id.tvscore));
        SeekBar seekBar = dialog.findViewById(R.id.seekbar);
        assertEquals(85, seekBar.getProgress());
        // Moving the seekbar updates the text, and iv_reduce moves both: 93 - 1 = 92.
        seekBar.setProgress(93);
        assertEquals("93", text(dialog, R.id.tvscore));
        dialog.findViewById(R.id.iv_reduce).performClick();
        assertEquals("92", text(dialog, R.id.tvscore));
        assertEquals(92, seekBar.getProgress());
        dialog.findViewById(R.id.btn_score).performClick();
        waitUntil("scored", () -> "本周得分：92".equals(text(item(list, 0), R.id.tvcount)));
        assertEquals("92", scoreOf("101").get("currWeekScore").getAsString());

        // The row is open now; a new score shows there too.
        item(list, 0).findViewById(R.id.btn_sendflower).performClick();
        // Starting from the new 92, one tap on iv_add gives 93, and the row, already open, shows
        // it.
        dialogView().findViewById(R.id.iv_add).performClick();
        dialogView().findViewById(R.id.btn_score).performClick();
        waitUntil("scored again", () -> "本周得分：93".equals(text(item(list, 0), R.id.tvcount)));

        // The buttons stop at the ends of the bar.
        item(list, 0).findViewById(R.id.btn_sendflower).performClick();
        ((SeekBar) dialogView().findViewById(R.id.seekbar)).setProgress(100);
        // At the top of the bar, iv_add keeps 100 rather than going to 101.
        dialogView().findViewById(R.id.iv_add).performClick();
        assertEquals("100", text(dialogView(), R.id.tvscore));
        dialogView().findViewById(R.id.btn_score).performClick();
        waitUntil("full score", () -> "本周得分：100".equals(text(item(list, 0), R.id.tvcount)));
        item(list, 0).findViewById(R.id.btn_sendflower).performClick();
        ((SeekBar) dialogView().findViewById(R.id.seekbar)).setProgress(0);
        // At the bottom, iv_reduce keeps 0; this last score is never submitted.
        dialogView().findViewById(R.id.iv_reduce).performClick();
        assertEquals("0", text(dialogView(), R.id.tvscore));
    }

    @Test
    public void rowViewReusedForAClassWithoutPhotoKeepsTheUploadBackground() throws Exception {
        // 三年级1班's photo waits to load until its closed row opens.
        uploadPhoto("api/activity/updateSchoolclassScoreActivityPhoto", "809");
        // openScores comes after the photo upload, so row 0's data already has a photo to load.
        SendAdminScoreActivity screen = openScores();
        RecyclerView list = screen.findViewById(R.id.recycleviewlist);
        // Scoring redraws row 0 in a new row view; the old one goes back to the pool...
        item(list, 0).findViewById(R.id.btn_sendflower).performClick();
        // Submitting the unchanged 85 is enough to redraw row 0.
        dialogView().findViewById(R.id.btn_score).performClick();
        waitUntil("row 0 open", () -> item(list, 0).findViewById(R.id.llphotoinfo).getVisibility() == View.VISIBLE);
        // Gives row 0 time to start loading its photo before row 1 is scored.
        idle(1000);
        // ...and 三年级2班, scored and opened, takes it.
        item(list, 1).findViewById(R.id.btn_sendflower).performClick();
        dialogView().findViewById(R.id.btn_score).performClick();
        waitUntil("row 1 open", () -> item(list, 1).findViewById(R.id.llphotoinfo).getVisibility() == View.VISIBLE);
        // Twenty rounds of idle(50) plus a real 50 ms sleep let a photo load running off the main
        // thread finish and post its result, so a late photo would reach the reused view before
        // the check.
        for (int i = 0; i < 20; i++) {
            idle(50);
            Thread.sleep(50);
        }
        // Still the upload background, not 三年级1班's photo.
        assertTrue(((ImageView) item(list, 1).findViewById(R.id.ivphoto)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void onlyScoredRowOpensAndShowsPhotoOnceUploaded() throws Exception {
        SendAdminScoreActivity screen = openScores();
        RecyclerView list = screen.findViewById(R.id.recycleviewlist);

        // Tapping an unscored row's info area does not open it; idle(100) gives the row time to
        // open, so the GONE check is meaningful.
        item(list, 1).findViewById(R.id.llinfo).performClick();
        idle(100);
        assertEquals(View.GONE, item(list, 1).findViewById(R.id.llphotoinfo).getVisibility());

        item(list, 0).findViewById(R.id.llinfo).performClick();
        waitUntil("row 0 open", () -> item(list, 0).findViewById(R.id.llphotoinfo).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, item(list, 0).findViewById(R.id.ll_upload).getVisibility());

        item(list, 0).findViewById(R.id.llphotoinfo).performClick();
        Intent camera = waitForStart(screen, CameraActivity.class);
        // The camera screen uploads the photo, then returns OK: the row reloads with it.
        uploadPhoto("api/activity/updateSchoolclassScoreActivityPhoto", camera.getStringExtra("activityId"));
        shadowOf(screen).receiveResult(camera, RESULT_OK, null);
        waitUntil("photo shown", () -> item(list, 0).findViewById(R.id.ll_upload).getVisibility() == View.GONE);

        item(list, 0).findViewById(R.id.llphotoinfo).performClick();
        Intent open = waitForStart(screen, PhotoInfoActivity.class);
        // 809 is class 101's score activity, the one that has just received the photo.
        assertEquals("809", ((PhotoAttachInfo) open.getSerializableExtra("photoinfo")).activityId);
        // The upload hint text is gone from the row.
        assertFalse(shows(item(list, 0), "上传照片"));
    }

    // ---- helpers

    private static SendAdminFlowerActivity openFlowers() {
        // Waits for the admin flower kinds, which the send dialog lists, before opening the
        // screen.
        MainActivity main = login("admin", "123456");
        waitUntil("class flower kinds", () -> !FLStorageUtil.adminSchoolSafflowerList.isEmpty());
        main.findViewById(R.id.btnflower).performClick();
        SendAdminFlowerActivity screen = follow(main, SendAdminFlowerActivity.class);
        waitUntil("classes of the grade", () -> count(screen.findViewById(R.id.recycleviewlist)) == 2);
        return screen;
    }

    private static SendAdminScoreActivity openScores() {
        // There is no wait for flower kinds here; this screen's dialog is a score picker.
        MainActivity main = login("score", "123456");
        main.findViewById(R.id.btnflower).performClick();
        SendAdminScoreActivity screen = follow(main, SendAdminScoreActivity.class);
        waitUntil("classes of the grade", () -> count(screen.findViewById(R.id.recycleviewlist)) == 2);
        return screen;
    }

    /**
     * Throws ClassCastException if id does not name a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The flower grid inside a class row. */
    private static RecyclerView grid(RecyclerView list, int row) {
        return item(list, row).findViewById(R.id.recycleview);
    }

    /**
     * Parses the server's own list of flowers for the class, independent of what the app shows.
     */
    private static JsonArray classFlowers(String classId) {
        return new JsonParser().parse(call("api/activity/findAdminSchoolActivity",
                "schoolclassId", classId, "queryPeriodType", "0")).getAsJsonArray();
    }

    /**
     * The class's score record as the server holds it, including currWeekScore and
     * currWeekScoreActivityId.
     */
    private static JsonObject scoreOf(String classId) {
        return new JsonParser().parse(call("api/schoolclass/findSchoolclassScoreAttach",
                "schoolclassId", classId)).getAsJsonObject();
    }

    /** Gives an activity a photo on the stand-in, as the camera screen's upload does. */
    private static void uploadPhoto(String path, String activityId) throws Exception {
        // The boundary must not appear in the payload; each part starts with --boundary, and the
        // body ends with --boundary--.
        String boundary = "----admintest";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two parts: the activityId field, then the image as the imageCompose file field.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"activityId\"\r\n\r\n" + activityId
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"imageCompose\"; filename=\"c.jpg\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // Reads a JPEG by a relative path, so the tests must run from a directory where stubs/ can
        // be found.
        body.write(Files.readAllBytes(Paths.get("stubs/server/data/img/photo_1.jpg")));
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Closing the output sends the body before the response is read.
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toByteArray());
        }
        // Success means the JSON reply contains "error":0; anything else fails the test.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"error\":0"));
    }
}
