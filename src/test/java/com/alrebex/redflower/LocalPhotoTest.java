/*
 * Tests the list of photos this phone uploaded, which are stored in the local database and browsed
 * in a swipeable RecyclerView. The first test drives the whole path: camera, caption editor,
 * upload, then browsing, recaptioning, saving to the gallery and deleting. The other tests seed
 * rows directly with keep and record, then launch the list screen. The helpers open a new
 * PhotosDBManager for each use and close it. They read captions by swiping the pager to each
 * position, so reading also moves the screen.
 */
package com.alrebex.redflower;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrebex.redflower.db.LocalPhotoInfo;
import com.alrebex.redflower.db.PhotosDBManager;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.ui.CameraActivity;
import com.alrebex.redflower.ui.EditContentActivity;
import com.alrebex.redflower.ui.LocalPhotoListActivity;
import com.alrebex.redflower.ui.MainActivity;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The photos uploaded from this phone, kept in its local database (PhotosDBManager) and shown
 * by LocalPhotoListActivity, opened from the camera screen. The seeded album photos 810 运动会入场式
 * and 811 春游合影 of 三年级1班 stand for earlier uploads where a test keeps them locally.
 */
public class LocalPhotoTest extends AppTestBase {

    @Test
    public void j9_photoUploadedFromThisPhoneIsBrowsedRecaptionedSavedAndDeleted() {
        MainActivity main = loginTeacher();
        main.findViewById(R.id.btnphoto).performClick();
        ActivityController<CameraActivity> cameraScreen =
                Robolectric.buildActivity(CameraActivity.class, waitForStart(main, CameraActivity.class)).setup();
        CameraActivity camera = cameraScreen.get();
        View openPhotos = camera.findViewById(R.id.btn_openphoto);
        // Before anything is uploaded from this phone, the camera keeps the local-photos button
        // disabled.
        idle(300);
        assertFalse(openPhotos.isEnabled());

        camera.findViewById(R.id.btn_camera).performClick();
        EditContentActivity content = editPhoto(camera);
        ((EditText) content.findViewById(R.id.edittext)).setText("春游合影");
        content.findViewById(R.id.btnok).performClick();
        waitUntil("upload", content::isFinishing);
        // The editor's outcome is handed back to the camera together with the intent that started
        // the editor.
        deliverResult(camera, content.getIntent(), content);
        cameraScreen.pause().resume();   // back on the camera, which now offers this phone's photos
        idle(300);
        assertTrue(openPhotos.isEnabled());

        openPhotos.performClick();
        LocalPhotoListActivity list = follow(camera, LocalPhotoListActivity.class);
        RecyclerView photos = list.findViewById(R.id.recycleview_photo);
        // Exactly one row is expected: the photo uploaded just above.
        waitUntil("local photos", () -> count(photos) == 1);
        assertEquals("春游合影", caption(photos, 0));

        // Tapping the caption of the photo on screen opens the edit panel with the current caption
        // filled in.
        swipeTo(photos, 0).findViewById(R.id.contentview).performClick();
        EditText editor = list.findViewById(R.id.edittext);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutedit).getVisibility());
        assertEquals("春游合影", editor.getText().toString());
        editor.setText("春游合影（全班）");
        list.findViewById(R.id.btnok).performClick();
        waitUntil("修改成功", () -> shows(list, "修改成功"));
        assertEquals("春游合影（全班）", caption(photos, 0));
        // The database's last row carries the activity id, so this checks that the new caption
        // reached the server record of the same photo.
        assertEquals("春游合影（全班）", serverCaption(lastLocalPhoto().getActivityid()));

        list.findViewById(R.id.btnmore).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutattribute).getVisibility());
        assertFalse(((TextView) list.findViewById(R.id.tvcreatetime)).getText().toString().isEmpty());
        list.findViewById(R.id.lldownload).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The photo is matched by size because the gallery file name is not known here. framed > 0
        // keeps two empty files from matching.
        long framed = new File(lastLocalPhoto().getComposepath()).length();
        File[] gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertTrue(framed > 0 && Arrays.stream(gallery).anyMatch(f -> f.getName().endsWith(".jpg") && f.length() == framed));

        list.findViewById(R.id.lldelete).performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Deleting the only photo closes the screen, and the database then has no row, so
        // getLastLocalPhotoInfo returns null.
        assertTrue(list.isFinishing());
        assertNull(lastLocalPhoto());
    }

    @Test
    public void listShowsTheCurrentClassesPhotosNewestFirst() {
        MainActivity main = loginTeacher();
        // Two rows belong to class 101 and one to class 102. The list shows only the current
        // class, with the later-dated 811 before 810.
        keep(record("810", "101", "运动会入场式", "2026-03-01 09:00"), record("811", "101", "春游合影", "2026-03-02 15:00"),
                record("820", "102", "二班的照片", "2026-03-03 10:00"));

        assertEquals(Arrays.asList("春游合影", "运动会入场式"), captions(launch(LocalPhotoListActivity.class, new Intent())));

        // Switching class and relaunching the list leaves only the row of class 102.
        main.findViewById(R.id.btnclass).performClick();
        pick("三年级2班");
        assertEquals(Arrays.asList("二班的照片"), captions(launch(LocalPhotoListActivity.class, new Intent())));
    }

    @Test
    public void captionEditGoesToThePhotoOnScreenAndAFailureKeepsTheOldCaption() {
        loginTeacher();
        keep(record("810", "101", "运动会入场式", "2026-03-01 09:00"), record("811", "101", "春游合影", "2026-03-02 15:00"));
        LocalPhotoListActivity list = launch(LocalPhotoListActivity.class, new Intent());
        RecyclerView photos = list.findViewById(R.id.recycleview_photo);
        // The photo on screen is the one being edited: position 1 is the older photo, 810, so 811
        // must keep its caption.
        waitUntil("local photos", () -> count(photos) == 2);

        // Swiped on to the older photo, edited from its attribute panel.
        swipeTo(photos, 1);
        list.findViewById(R.id.btnmore).performClick();
        list.findViewById(R.id.lledit).performClick();
        ((EditText) list.findViewById(R.id.edittext)).setText("运动会开幕");
        list.findViewById(R.id.btnok).performClick();
        waitUntil("修改成功", () -> shows(list, "修改成功"));
        assertEquals("运动会开幕", serverCaption("810"));
        assertEquals("春游合影", serverCaption("811"));

        // The server no longer has the photo: its message shows and nothing changes here.
        call("api/activity/delete", "activityId", "810");
        // After the server record is gone, editing the same photo shows the server's message. The
        // list and a fresh launch both keep the caption saved earlier.
        swipeTo(photos, 1).findViewById(R.id.contentview).performClick();
        ((EditText) list.findViewById(R.id.edittext)).setText("不会保存");
        list.findViewById(R.id.btnok).performClick();
        waitUntil("照片不存在", () -> shows(list, "照片不存在"));
        assertEquals("运动会开幕", caption(photos, 1));
        assertEquals(Arrays.asList("春游合影", "运动会开幕"), captions(launch(LocalPhotoListActivity.class, new Intent())));
    }

    @Test
    public void panelsCloseOnAPhotoTapAndBackClosesThemBeforeTheScreen() {
        loginTeacher();
        keep(record("810", "101", "运动会入场式", "2026-03-01 09:00"));
        LocalPhotoListActivity list = launch(LocalPhotoListActivity.class, new Intent());
        RecyclerView photos = list.findViewById(R.id.recycleview_photo);
        waitUntil("local photos", () -> count(photos) == 1);
        View attributes = list.findViewById(R.id.layoutattribute);
        View editor = list.findViewById(R.id.layoutedit);

        // Opening edit from the attribute panel swaps the panels, and a tap on the picture closes
        // the editor.
        list.findViewById(R.id.btnmore).performClick();
        list.findViewById(R.id.lledit).performClick();
        assertEquals(View.GONE, attributes.getVisibility());
        assertEquals(View.VISIBLE, editor.getVisibility());
        swipeTo(photos, 0).findViewById(R.id.imageview).performClick();
        assertEquals(View.GONE, editor.getVisibility());

        swipeTo(photos, 0).findViewById(R.id.contentview).performClick();
        list.findViewById(R.id.btnmore).performClick();
        // Back closes the attribute panel first, then the editor; only the third back finishes the
        // screen.
        list.onBackPressed();
        assertEquals(View.GONE, attributes.getVisibility());
        assertEquals(View.VISIBLE, editor.getVisibility());
        list.onBackPressed();
        assertEquals(View.GONE, editor.getVisibility());
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void withNoPhotoOfTheClassTheMoreButtonOpensNothing() {
        // With no login there is no current class, so the list is empty and the more button must
        // not open the attribute panel.
        LocalPhotoListActivity list = launch(LocalPhotoListActivity.class, new Intent());   // no class stored
        list.findViewById(R.id.btnmore).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.layoutattribute).getVisibility());
    }

    private static MainActivity loginTeacher() {
        MainActivity main = login("teacher", "123456");
        // Returns only once both template lists have been filled after login.
        waitUntil("templates", () -> !FLStorageUtil.schoolPhotoTemplateList.isEmpty()
                && !FLStorageUtil.contentTemplateList.isEmpty());
        return main;
    }

    private static void keep(LocalPhotoInfo... records) {
        // Each record is added through a new manager, which is closed after the last insert.
        PhotosDBManager db = new PhotosDBManager(RuntimeEnvironment.getApplication());
        for (LocalPhotoInfo r : records) {
            db.addLocalPhoto(r);
        }
        db.closeDB();
    }

    private static LocalPhotoInfo lastLocalPhoto() {
        PhotosDBManager db = new PhotosDBManager(RuntimeEnvironment.getApplication());
        // Null when the table has no rows, as the deletion test shows.
        LocalPhotoInfo last = db.getLastLocalPhotoInfo();
        db.closeDB();
        return last;
    }

    /** A photo this phone uploaded earlier; its pictures are not needed here. */
    private static LocalPhotoInfo record(String activityId, String classId, String caption, String date) {
        // The same path under files/photo serves all three picture fields. The file is never
        // created, because these tests read only captions and dates.
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo/" + activityId + ".png").getPath();
        return new LocalPhotoInfo(activityId, classId, "501", "511", caption, path, path, path, date, date);
    }

    /** Swipes the photos to {@code position}; returns that photo, the one on screen. */
    private static View swipeTo(RecyclerView photos, int position) {
        // A viewholder exists only after layout, so the idle is needed. Without it,
        // findViewHolderForAdapterPosition returns null and itemView throws NullPointerException.
        photos.scrollToPosition(position);
        idle(50);   // the window lays the pager out again
        return photos.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String caption(RecyclerView photos, int position) {
        return ((TextView) swipeTo(photos, position).findViewById(R.id.contentview)).getText().toString();
    }

    /**
     * Waits for at least one row, then swipes through every position in order. count is re-read on
     * each pass.
     */
    private static List<String> captions(LocalPhotoListActivity list) {
        RecyclerView photos = list.findViewById(R.id.recycleview_photo);
        waitUntil("local photos", () -> count(photos) > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(photos); i++) {
            out.add(caption(photos, i));
        }
        return out;
    }

    private static String serverCaption(String activityId) {
        // Fetches the record by activity id from the server, maps the JSON onto PhotoAttachInfo
        // and returns its content field.
        return new Gson().fromJson(call("api/activity/getById", "activityId", activityId), PhotoAttachInfo.class).content;
    }
}
