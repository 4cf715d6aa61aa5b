/*
 * Robolectric tests that drive the album screens through their views and then check what the
 * server stored by calling the same api endpoints directly, parsing the JSON with Gson. A test
 * logs in, follows each screen change by catching the started intent and launching that activity,
 * and waits for list counts before it asserts anything. Results from a child screen are passed
 * back to the screen that started it with deliverResult. Expected day headers are built from
 * LocalDate.now, so the seed's relative dates (today, yesterday, 4 days ago) always give the same
 * rows.
 */
package com.alrebex.redflower;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrebex.redflower.model.AlbumInfo;
import com.alrebex.redflower.model.ChildAlbumInfo;
import com.alrebex.redflower.model.ClassInfo;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.ui.AddPhotosActivity;
import com.alrebex.redflower.ui.AlbumActivity;
import com.alrebex.redflower.ui.CameraActivity;
import com.alrebex.redflower.ui.ChildAlbumInfoActivity;
import com.alrebex.redflower.ui.MainActivity;
import com.alrebex.redflower.ui.MovePhotosActivity;
import com.alrebex.redflower.ui.NewAlbumActivity;
import com.alrebex.redflower.ui.PhotoInfoActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album tab, a class album (AlbumActivity with NewAlbumActivity and
 * MovePhotosActivity) and a child album (ChildAlbumInfoActivity with AddPhotosActivity).
 * Seed: teacher 1, class 101, category 501 (班级活动) has ungrouped photos 901 (today) and
 * 902 (yesterday) and child album 951 春游 with 903 (yesterday) and 904 (4 days ago).
 */
public class AlbumTest extends AppTestBase {

    // ---- the album tab

    @Test
    public void albumTabListsOneAlbumPerCategoryAndOpensOne() {
        // The teacher sees one row per template category, in the order 班级活动 then 个人风采.
        MainActivity main = login("teacher", "123456");
        RecyclerView albums = albumTab(main);

        // The first summary counts the one child album 951 and all four photos of category 501:
        // 901 and 902 ungrouped plus 903 and 904 inside 春游.
        assertEquals(2, count(albums));
        assertEquals(Arrays.asList("班级活动", "1个相册4个照片"), texts(item(albums, 0)));
        assertEquals(Arrays.asList("个人风采", "1个照片"), texts(item(albums, 1)));

        item(albums, 0).performClick();
        // The click must start AlbumActivity carrying the category as albuminfo and the class as
        // classinfo; the test then launches that same intent.
        Intent opened = waitForStart(main, AlbumActivity.class);
        assertEquals("501", ((AlbumInfo) opened.getSerializableExtra("albuminfo")).id);
        assertEquals("101", ((ClassInfo) opened.getSerializableExtra("classinfo")).id);
        AlbumActivity album = loaded(launch(AlbumActivity.class, opened));
        assertEquals(Arrays.asList("春游", "2个照片"), texts(item(childAlbums(album), 0)));
        // Only ungrouped photos appear in this grid: a header for today, 901, a header for
        // yesterday, 902, so four rows in all.
        assertEquals(Arrays.asList(day(0), PHOTO, day(1), PHOTO), rows(photos(album)));
    }

    // ---- a class album

    @Test
    public void checkedPhotosAreMovedIntoAChildAlbum() {
        AlbumActivity album = openAlbum();
        album.findViewById(R.id.btnedit).performClick();
        // Positions 1 and 3 are photos because positions 0 and 2 hold the day headers.
        item(photos(album), 1).performClick();   // rows: today, 901, yesterday, 902
        item(photos(album), 3).performClick();
        idle(50);
        assertEquals("已选择(2)", text(album, R.id.tooltip));

        album.findViewById(R.id.llmove).performClick();
        Intent started = waitForStart(album, MovePhotosActivity.class);
        // The checked ids travel to MovePhotosActivity as one comma-joined string.
        assertEquals("901,902", started.getStringExtra("ids"));
        MovePhotosActivity move = launch(MovePhotosActivity.class, started);
        RecyclerView targets = move.findViewById(R.id.recycleview);
        // 春游 is the only child album, so it is the only move target.
        waitUntil("targets", () -> count(targets) == 1);
        assertEquals("春游", texts(item(targets, 0)).get(0));
        item(targets, 0).performClick();
        waitUntil("move", move::isFinishing);
        deliverResult(album, started, move);

        // After the result comes back, the ungrouped grid is empty, 春游 shows all four photos and
        // edit mode has ended.
        waitUntil("reload", () -> count(photos(album)) == 0 && texts(item(childAlbums(album), 0)).contains("4个照片"));
        assertEquals(View.GONE, album.findViewById(R.id.toolview).getVisibility());
        assertEquals(Arrays.asList("901", "902", "903", "904"), attachIds(inChildAlbum("951")));
    }

    @Test
    public void newChildAlbumTakesTheCheckedPhotosAndNeedsAName() {
        AlbumActivity album = openAlbum();
        // The new-album button works without edit mode being on.
        album.findViewById(R.id.btn_addalbum).performClick();
        Intent started = waitForStart(album, NewAlbumActivity.class);
        NewAlbumActivity create = launch(NewAlbumActivity.class, started);
        RecyclerView choices = create.findViewById(R.id.recycleview);
        // The choices are the two ungrouped photos, 901 and 902, with no day headers among them.
        assertEquals(2, count(choices));

        // An empty name only raises a toast and the screen stays open.
        create.findViewById(R.id.btneditcomplete).performClick();
        assertEquals("请输入相册名称", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.etalbumname)).setText("运动会");
        // Position 1 is 902, the older of the two choices.
        item(choices, 1).performClick();   // 902
        create.findViewById(R.id.btneditcomplete).performClick();
        waitUntil("created", create::isFinishing);
        deliverResult(album, started, create);

        // Two rows stay in the grid: the today header and 901, since 902 and its yesterday header
        // left with the new album.
        waitUntil("reload", () -> count(childAlbums(album)) == 2 && count(photos(album)) == 2);
        // The new album comes second in the server list, after 春游.
        ChildAlbumInfo made = childAlbumList().get(1);
        assertEquals("运动会", made.name);
        assertEquals("501", made.tmplCategoryId);
        assertEquals(Arrays.asList("902"), attachIds(inChildAlbum(made.id)));
        assertEquals(Arrays.asList("901"), attachIds(ungrouped()));
    }

    @Test
    public void deleteAndMoveRefuseWithNothingCheckedAndDeleteRemovesTheChecked() {
        AlbumActivity album = openAlbum();
        album.findViewById(R.id.btnedit).performClick();
        idle(50);
        // With nothing checked, delete and move each only show a toast and start no screen.
        album.findViewById(R.id.lldelete).performClick();
        assertEquals("请选择要删除的照片", ShadowToast.getTextOfLatestToast());
        album.findViewById(R.id.llmove).performClick();
        assertEquals("请选择要移动的照片", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(album).getNextStartedActivity());

        // Position 3 is 902; the rows are today, 901, yesterday, 902.
        item(photos(album), 3).performClick();   // 902
        idle(50);
        album.findViewById(R.id.lldelete).performClick();
        // The dialog text states how many photos are checked, here 1.
        assertTrue(shows(dialogView(), "确认删除1张照片"));
        confirm("删除");

        // Removing 902 also removes the yesterday header, which leaves 2 rows: today and 901.
        waitUntil("deleted", () -> count(photos(album)) == 2);
        assertTrue(shows(album, "删除成功"));
        assertEquals(Arrays.asList("901"), attachIds(ungrouped()));
    }

    @Test
    public void dissolvedChildAlbumReturnsItsPhotosGroupedByDay() {
        AlbumActivity album = openAlbum();
        album.findViewById(R.id.btnedit).performClick();
        // In edit mode a tap on a child album asks to dissolve it instead of opening it.
        item(childAlbums(album), 0).performClick();
        assertTrue(shows(dialogView(), "确认要解散该子相册"));
        confirm("解散");

        // 7 rows are the three day headers (today, yesterday, 4 days ago) plus the four photos,
        // and the add-album row shows again once no child album is left.
        waitUntil("reload", () -> count(photos(album)) == 7 && album.findViewById(R.id.rladdalbum).getVisibility() == View.VISIBLE);
        assertTrue(shows(album, "解散成功"));
        assertEquals(View.GONE, album.findViewById(R.id.recycleview_albun).getVisibility());
        // Newest first, one header per day: yesterday's 903 and 902 share one group.
        assertEquals(Arrays.asList(day(0), PHOTO, day(1), PHOTO, PHOTO, day(4), PHOTO), rows(photos(album)));
        // The server no longer lists any child album for this teacher, class and category.
        assertTrue(childAlbumList().isEmpty());
    }

    @Test
    public void teacherCanEditAndUploadButAsAdministratorOnlyViews() {
        // Seeds a child album 升旗 with no photos for class 102, so the administrator view has
        // exactly one to show.
        call("api/attachClassify/saveAttachClassify", "name", "升旗", "tmplCategoryId", "501",
                "schoolclassId", "102", "teacherId", "4", "attachId", "");
        // The "both" account starts in its teacher role, in which the album screen offers edit and
        // upload.
        MainActivity main = login("both", "123456");
        item(albumTab(main), 0).performClick();
        AlbumActivity album = follow(main, AlbumActivity.class);
        waitUntil("child albums", () -> count(childAlbums(album)) == 1);
        assertEquals(View.VISIBLE, album.findViewById(R.id.btnedit).getVisibility());
        album.findViewById(R.id.btn_upload).performClick();
        // Upload opens the camera screen with the category id, so new photos land in 501.
        assertEquals("501", waitForStart(album, CameraActivity.class).getStringExtra("tmplCategoryId"));

        main.findViewById(R.id.radiobtn_me).performClick();
        idle(300);
        // Switches the role to 行政 from the me tab; the header then shows the grade instead of a
        // class.
        main.findViewById(R.id.llchangrole).performClick();
        pick("行政");
        waitUntil("grade", () -> shows(main, "当前年级：三年级"));
        RecyclerView albums = albumTab(main);
        TextView title = ((View) albums.getParent()).findViewById(R.id.tvtitle);
        title.performClick();
        // Picks class 102 from the title menu, so the album tab now shows that class's albums.
        pick("三年级2班");
        waitUntil("class 102", () -> title.getText().toString().startsWith("三年级2班"));
        item(albums, 0).performClick();
        AlbumActivity viewOnly = follow(main, AlbumActivity.class);
        waitUntil("child albums", () -> count(childAlbums(viewOnly)) == 1);
        // As administrator the album and child album screens hide the edit button and the bottom
        // bar.
        assertEquals(View.GONE, viewOnly.findViewById(R.id.btnedit).getVisibility());
        assertEquals(View.GONE, viewOnly.findViewById(R.id.bottombar).getVisibility());
        item(childAlbums(viewOnly), 0).performClick();
        ChildAlbumInfoActivity child = follow(viewOnly, ChildAlbumInfoActivity.class);
        assertEquals(View.GONE, child.findViewById(R.id.btnedit).getVisibility());
        assertEquals(View.GONE, child.findViewById(R.id.bottombar).getVisibility());
    }

    @Test
    public void administratorOpensTheAlbumsOfTheClassPickedInTheGrade() {
        // The administrator's title starts on 三年级1班, which is class 101.
        MainActivity main = login("admin", "123456");
        RecyclerView albums = albumTab(main);
        TextView title = ((View) albums.getParent()).findViewById(R.id.tvtitle);
        assertEquals("三年级1班相册 ▼", title.getText().toString());
        // Seeds 运动会 under teacher 2 in class 101, category 501.
        call("api/attachClassify/saveAttachClassify", "name", "运动会", "tmplCategoryId", "501",
                "schoolclassId", "101", "teacherId", "2", "attachId", "");
        item(albums, 0).performClick();
        AlbumActivity album = follow(main, AlbumActivity.class);
        assertEquals("101", ((ClassInfo) album.getIntent().getSerializableExtra("classinfo")).id);
        // 移动 from a photo lists the child albums of that class.
        waitUntil("photos", () -> count(photos(album)) == 4);
        // Position 1 is 901, the first photo after the today header.
        item(photos(album), 1).performClick();
        PhotoInfoActivity photo = follow(album, PhotoInfoActivity.class);
        photo.findViewById(R.id.llmove).performClick();
        RecyclerView targets = follow(photo, MovePhotosActivity.class).findViewById(R.id.recycleview);
        // Moving from one photo lists exactly one target album.
        waitUntil("targets", () -> count(targets) == 1);
        // 新建子相册 makes the child album in that class.
        album.findViewById(R.id.btn_addalbum).performClick();
        NewAlbumActivity create = follow(album, NewAlbumActivity.class);
        ((EditText) create.findViewById(R.id.etalbumname)).setText("升旗");
        create.findViewById(R.id.btneditcomplete).performClick();
        waitUntil("created", create::isFinishing);
        // The album the administrator created is listed under teacher 2 for class 101.
        assertTrue(call("api/attachClassify/findSchoolclassTeacherAttachClassify",
                "teacherId", "2", "schoolclassId", "101", "tmplCategoryId", "501").contains("升旗"));
    }

    // ---- a child album

    @Test
    public void childAlbumIsRenamedAndGetsPhotosAdded() {
        // Keeps the controller so the album screen can be paused while the child album is open and
        // resumed later, which checks that it reloads on return.
        ActivityController<AlbumActivity> controller = openAlbumController();
        ChildAlbumInfoActivity child = openChildAlbum(controller.get());
        controller.pause();
        // 春游 holds 903 and 904.
        assertEquals("2张照片", text(child, R.id.photonum));

        // A checked photo stays in the album on rename and add.
        child.findViewById(R.id.btnedit).performClick();
        // Position 3 is 904; the rows are yesterday, 903, 4 days ago, 904.
        item(child.findViewById(R.id.recycleview), 3).performClick();   // 904
        idle(50);
        child.findViewById(R.id.btneditname).performClick();
        EditText name = child.findViewById(R.id.etalbumname);
        name.setText("春游记");
        // The Enter key submits the new name.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("renamed", () -> shows(child, "修改成功"));
        assertEquals("春游记", childAlbumList().get(0).name);
        // Both photos are still in 951 after the rename, although 904 was checked.
        assertEquals(Arrays.asList("903", "904"), attachIds(inChildAlbum("951")));
        // Back on the album screen the child album shows its new name.
        controller.resume();
        // Resuming the album screen shows the new name in its child album list.
        waitUntil("album reloaded", () -> shows(item(childAlbums(controller.get()), 0), "春游记"));

        child.findViewById(R.id.btnedit).performClick();
        child.findViewById(R.id.lladd).performClick();
        Intent started = waitForStart(child, AddPhotosActivity.class);
        AddPhotosActivity add = launch(AddPhotosActivity.class, started);
        RecyclerView choices = add.findViewById(R.id.recycleview);
        // The two choices are the ungrouped photos 901 and 902.
        waitUntil("ungrouped photos", () -> count(choices) == 2);
        item(choices, 0).performClick();   // 901
        add.findViewById(R.id.btneditcomplete).performClick();
        assertTrue(add.isFinishing());
        deliverResult(child, started, add);

        // The count goes from 2 to 3 photos once 901 is added.
        waitUntil("added", () -> "3张照片".equals(text(child, R.id.photonum)));
        assertEquals(Arrays.asList("901", "903", "904"), attachIds(inChildAlbum("951")));
        // Only 902 is still ungrouped after the add.
        assertEquals(Arrays.asList("902"), attachIds(ungrouped()));
    }

    @Test
    public void addPhotosAsksForAChoiceAndSelectAllTogglesEveryPhoto() {
        ChildAlbumInfoActivity child = openChildAlbum(openAlbum());
        child.findViewById(R.id.btnedit).performClick();
        child.findViewById(R.id.lladd).performClick();
        AddPhotosActivity add = follow(child, AddPhotosActivity.class);
        waitUntil("ungrouped photos", () -> count(add.findViewById(R.id.recycleview)) == 2);

        add.findViewById(R.id.btneditcomplete).performClick();
        // With no choice, complete shows a toast and keeps the screen open.
        assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        add.findViewById(R.id.btnselall).performClick();
        // The first tap checks every photo and the second unchecks them all, so the label returns
        // to 全选 and complete still refuses.
        add.findViewById(R.id.btnselall).performClick();
        assertEquals("全选", text(add, R.id.btnselall));
        add.findViewById(R.id.btneditcomplete).performClick();
        assertFalse(add.isFinishing());

        add.findViewById(R.id.btnselall).performClick();
        assertEquals("取消全选", text(add, R.id.btnselall));
        add.findViewById(R.id.btneditcomplete).performClick();
        assertTrue(add.isFinishing());
        // The result carries both ungrouped ids, comma-joined, as 901,902.
        assertEquals("901,902", shadowOf(add).getResultIntent().getStringExtra("ids"));
    }

    @Test
    public void childAlbumCheckedPhotosAreMovedToAnotherAlbumOrTakenOut() {
        AlbumActivity album = openAlbum();
        // Seeds a second child album 秋游 that already holds 902, to serve as a move target.
        call("api/attachClassify/saveAttachClassify", "name", "秋游", "tmplCategoryId", "501",
                "schoolclassId", "101", "teacherId", "1", "attachId", "902");
        ChildAlbumInfoActivity child = openChildAlbum(album);
        RecyclerView grid = child.findViewById(R.id.recycleview);
        child.findViewById(R.id.btnedit).performClick();
        idle(50);
        // Nothing is checked yet, so delete and move only show toasts.
        child.findViewById(R.id.lldelete).performClick();
        assertEquals("请选择要删除的照片", ShadowToast.getTextOfLatestToast());
        child.findViewById(R.id.llmove).performClick();
        assertEquals("请选择要移动的照片", ShadowToast.getTextOfLatestToast());

        // rows: yesterday, 903, 4 days ago, 904
        item(grid, 3).performClick();
        idle(50);
        child.findViewById(R.id.llmove).performClick();
        Intent started = waitForStart(child, MovePhotosActivity.class);
        MovePhotosActivity move = launch(MovePhotosActivity.class, started);
        RecyclerView targets = move.findViewById(R.id.recycleview);
        // 秋游 is the only target listed, so the album being viewed, 春游, is not offered.
        waitUntil("targets", () -> count(targets) == 1);
        assertEquals("秋游", texts(item(targets, 0)).get(0));
        item(targets, 0).performClick();
        waitUntil("moved", move::isFinishing);
        deliverResult(child, started, move);
        // 903 is left, so the count drops from 2 to 1.
        waitUntil("reload", () -> "1张照片".equals(text(child, R.id.photonum)));
        // 秋游 is second in the server list, after 春游.
        String autumn = childAlbumList().get(1).id;
        assertEquals(Arrays.asList("902", "904"), attachIds(inChildAlbum(autumn)));
        // The move leaves edit mode and no stale selection: a rename keeps 904 in 秋游.
        assertEquals(View.GONE, child.findViewById(R.id.toolview).getVisibility());
        // The rename keeps the old text, and 秋游 still holding 902 and 904 shows that no stale
        // selection reached the server.
        child.findViewById(R.id.btneditname).performClick();
        ((EditText) child.findViewById(R.id.etalbumname)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("renamed", () -> shows(child, "修改成功"));
        assertEquals(Arrays.asList("902", "904"), attachIds(inChildAlbum(autumn)));

        child.findViewById(R.id.btnedit).performClick();
        // After the move the rows are yesterday and 903, so position 1 is 903.
        item(grid, 1).performClick();   // 903
        idle(50);
        child.findViewById(R.id.lldelete).performClick();
        confirm("删除");
        waitUntil("taken out", () -> "0张照片".equals(text(child, R.id.photonum)));
        // Taking 903 out puts it back among the ungrouped photos next to 901; 902 stays in 秋游.
        assertEquals(Arrays.asList("901", "903"), attachIds(ungrouped()));
    }

    @Test
    public void dissolvedChildAlbumClosesAndTheAlbumReloadsOnReturn() {
        ActivityController<AlbumActivity> controller = openAlbumController();
        AlbumActivity album = controller.get();
        ChildAlbumInfoActivity child = openChildAlbum(album);
        controller.pause();

        child.findViewById(R.id.btnedit).performClick();
        child.findViewById(R.id.llunmerge).performClick();
        confirm("解散");
        // The success message shows before the screen closes.
        waitUntil("dissolved", () -> shows(child, "解散成功"));
        // The screen is still open right after the success message and closes only later.
        assertFalse(child.isFinishing());
        waitUntil("closed", child::isFinishing);

        controller.resume();
        // On resume the album reloads with every photo ungrouped: three day headers and four
        // photos make 7 rows.
        waitUntil("reload", () -> count(photos(album)) == 7 && album.findViewById(R.id.rladdalbum).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("901", "902", "903", "904"), attachIds(ungrouped()));
    }

    // ---- helpers

    static final String PHOTO = "photo";

    /** Switches to the album tab and waits for its list. */
    static RecyclerView albumTab(MainActivity main) {
        // Selecting the album tab fills the RecyclerView that the main screen finds by id.
        main.findViewById(R.id.radiobtn_album).performClick();
        idle(50);
        RecyclerView albums = main.findViewById(R.id.recycleview);
        waitUntil("albums", () -> count(albums) > 0);
        return albums;
    }

    /** As the teacher: album tab → 班级活动, loaded. */
    static AlbumActivity openAlbum() {
        MainActivity main = login("teacher", "123456");
        item(albumTab(main), 0).performClick();
        // Waits for the full seed state before returning the screen.
        return loaded(follow(main, AlbumActivity.class));
    }

    private static ActivityController<AlbumActivity> openAlbumController() {
        MainActivity main = login("teacher", "123456");
        item(albumTab(main), 0).performClick();
        // The activity is built from the intent MainActivity started, and setup runs it up to
        // resumed.
        ActivityController<AlbumActivity> c = Robolectric.buildActivity(AlbumActivity.class, waitForStart(main, AlbumActivity.class)).setup();
        loaded(c.get());
        return c;
    }

    static AlbumActivity loaded(AlbumActivity album) {
        // 4 rows and one child album are the seed state of class 101, category 501; a test that
        // adds to this state first would not get past this wait.
        waitUntil("album", () -> count(photos(album)) == 4 && count(childAlbums(album)) == 1);
        return album;
    }

    /** Taps the first child album (春游) and waits for its photos. */
    static ChildAlbumInfoActivity openChildAlbum(AlbumActivity album) {
        item(childAlbums(album), 0).performClick();
        ChildAlbumInfoActivity child = follow(album, ChildAlbumInfoActivity.class);
        // Waits until at least one row is shown.
        waitUntil("child album", () -> count(child.findViewById(R.id.recycleview)) > 0);
        return child;
    }

    static RecyclerView photos(AlbumActivity album) {
        // Returns the ungrouped photo grid, found by its layout id.
        return album.findViewById(R.id.recycleview_photo);
    }

    static RecyclerView childAlbums(AlbumActivity album) {
        // Returns the child album list, found by its layout id recycleview_albun.
        return album.findViewById(R.id.recycleview_albun);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The grouped grid as its day headers and a PHOTO mark per photo. */
    static List<String> rows(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(grid); i++) {
            // A row is a header when its view type equals the layout resource id
            // R.layout.layout_groupitem; a header's first text is its date.
            boolean header = grid.getAdapter().getItemViewType(i) == R.layout.layout_groupitem;
            out.add(header ? texts(item(grid, i)).get(0) : PHOTO);
        }
        return out;
    }

    static String day(int daysAgo) {
        // LocalDate.toString gives the yyyy-MM-dd form, the same as the header text.
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    /** Clicks the right button of the message dialog, checking its text. */
    static void confirm(String button) {
        // Checks the dialog's confirm label before the click, so the test fails when the wrong
        // dialog is shown.
        TextView ok = dialogView().findViewById(R.id.popup_bt_ok);
        assertEquals(button, ok.getText().toString());
        ok.performClick();
    }

    static List<PhotoAttachInfo> ungrouped() {
        // The photos of teacher 1, class 101, category 501 that belong to no child album.
        return photoList(call("api/attachClassify/findSchoolclassTeacherNoClassifyAttachs",
                "teacherId", "1", "schoolclassId", "101", "tmplCategoryId", "501"));
    }

    static List<PhotoAttachInfo> inChildAlbum(String id) {
        // The photos of one child album, looked up by its id for teacher 1.
        return photoList(call("api/attachClassify/findAttachClassifyDetail", "id", id, "teacherId", "1"));
    }

    static List<ChildAlbumInfo> childAlbumList() {
        // The TypeToken keeps the List element type, so Gson builds ChildAlbumInfo objects and not
        // maps.
        return new Gson().fromJson(call("api/attachClassify/findSchoolclassTeacherAttachClassify",
                        "teacherId", "1", "schoolclassId", "101", "tmplCategoryId", "501"),
                new TypeToken<List<ChildAlbumInfo>>() {}.getType());
    }

    private static List<PhotoAttachInfo> photoList(String json) {
        return new Gson().fromJson(json, new TypeToken<List<PhotoAttachInfo>>() {}.getType());
    }

    /** Attach ids in ascending order. */
    static List<String> attachIds(List<PhotoAttachInfo> photos) {
        List<String> ids = new ArrayList<>();
        for (PhotoAttachInfo p : photos) {
            ids.add(p.attachId);
        }
        // sort(null) uses String order, so the result does not depend on server order; since every
        // id here has three digits, 901 sorts before 904.
        ids.sort(null);
        return ids;
    }
}
