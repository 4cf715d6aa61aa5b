/*
 * Tests the single-photo screen reached from a grid row of the album. Each test opens a photo
 * through openPhoto, acts through the more, edit, delete and move controls, and then checks the
 * server side through AlbumTest's query helpers (ungrouped, inChildAlbum, attachIds). Moving a
 * photo runs MovePhotosActivity separately, and its result is delivered back to the photo screen.
 * Deleting and removing go through a confirm dialog, and success finishes the screen.
 */
package com.alrebex.redflower;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.ui.AlbumActivity;
import com.alrebex.redflower.ui.ChildAlbumInfoActivity;
import com.alrebex.redflower.ui.MovePhotosActivity;
import com.alrebex.redflower.ui.PhotoInfoActivity;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static com.alrebex.redflower.AlbumTest.attachIds;
import static com.alrebex.redflower.AlbumTest.confirm;
import static com.alrebex.redflower.AlbumTest.inChildAlbum;
import static com.alrebex.redflower.AlbumTest.openAlbum;
import static com.alrebex.redflower.AlbumTest.openChildAlbum;
import static com.alrebex.redflower.AlbumTest.photos;
import static com.alrebex.redflower.AlbumTest.text;
import static com.alrebex.redflower.AlbumTest.ungrouped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One photo (PhotoInfoActivity), opened from the album 班级活动 (seed as in AlbumTest:
 * ungrouped 901 today and 902 yesterday; 903 and 904 in the child album 春游, 951).
 */
public class PhotoInfoTest extends AppTestBase {

    @Test
    public void photoIsViewedCaptionedAndSavedToTheGallery() {
        // Grid row 1 is photo 901, the first ungrouped photo; row 3 in the later tests is 902.
        PhotoInfoActivity photo = openPhoto(openAlbum(), 1);
        PhotoAttachInfo seeded = ungrouped().get(0);
        assertEquals("901", seeded.attachId);
        assertEquals("课堂上认真听讲", text(photo, R.id.contentview));
        photo.findViewById(R.id.btnmore).performClick();
        // The attribute panel's create time is the server's createDate, unchanged.
        assertEquals(seeded.createDate, text(photo, R.id.tvcreatetime));

        // Opening the editor hides the attribute panel.
        photo.findViewById(R.id.lledit).performClick();
        assertEquals(View.GONE, photo.findViewById(R.id.layoutattribute).getVisibility());
        // Choosing the third content template fills the editor with that template's text.
        item(photo.findViewById(R.id.recycleview_content), 2).performClick();
        assertEquals("团结协作，共同进步！", ((EditText) photo.findViewById(R.id.edittext)).getText().toString());
        photo.findViewById(R.id.btnok).performClick();
        waitUntil("caption saved", () -> shows(photo, "修改成功"));
        assertEquals("团结协作，共同进步！", text(photo, R.id.contentview));
        assertEquals(View.GONE, photo.findViewById(R.id.layoutedit).getVisibility());
        // The server copy carries the new caption, not just the screen.
        assertEquals("团结协作，共同进步！", ungrouped().get(0).content);

        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Without the folder, listFiles returns null and the count assertion below would throw.
        gallery.mkdirs(); // a phone has its camera folder
        photo.findViewById(R.id.btnmore).performClick();
        photo.findViewById(R.id.lldownload).performClick();
        waitUntil("saved", () -> shows(photo, "保存成功"));
        // The gallery was empty before, so exactly one saved file is expected, and it must not be
        // empty.
        assertEquals(1, gallery.listFiles().length);
        assertTrue(gallery.listFiles()[0].length() > 0);
    }

    @Test
    public void ungroupedPhotoIsDeletedButAChildAlbumPhotoIsOnlyRemoved() {
        AlbumActivity album = openAlbum();
        PhotoInfoActivity ungroupedPhoto = openPhoto(album, 3);   // 902
        ungroupedPhoto.findViewById(R.id.lldelete).performClick();
        // An ungrouped photo is deleted outright after a warning that it cannot be restored,
        // leaving only 901 ungrouped.
        assertTrue(shows(dialogView(), "删除后不可恢复"));
        confirm("删除");
        waitUntil("deleted", ungroupedPhoto::isFinishing);
        assertTrue(shows(ungroupedPhoto, "删除成功"));
        assertEquals(Arrays.asList("901"), attachIds(ungrouped()));

        ChildAlbumInfoActivity child = openChildAlbum(album);
        // Row 1 of the child album is 903.
        item(child.findViewById(R.id.recycleview), 1).performClick();   // 903
        PhotoInfoActivity grouped = follow(child, PhotoInfoActivity.class);
        grouped.findViewById(R.id.lldelete).performClick();
        // A photo in a child album is only taken out of it and returns to the ungrouped list: 903
        // joins 901 and the album keeps 904. The static NeedUpdate flag is left set.
        assertTrue(shows(dialogView(), "还原成未分组"));
        confirm("移除");
        waitUntil("removed", grouped::isFinishing);
        assertTrue(shows(grouped, "移除成功"));
        assertEquals(Arrays.asList("904"), attachIds(inChildAlbum("951")));
        assertEquals(Arrays.asList("901", "903"), attachIds(ungrouped()));
        assertTrue(ChildAlbumInfoActivity.NeedUpdate);
    }

    @Test
    public void photoIsMovedToAChildAlbumOtherThanItsOwn() {
        AlbumActivity album = openAlbum();
        // Adds a second child album, 秋游, with no photos, so an ungrouped photo has two albums to
        // move to.
        call("api/attachClassify/saveAttachClassify", "name", "秋游", "tmplCategoryId", "501",
                "schoolclassId", "101", "teacherId", "1", "attachId", "");

        PhotoInfoActivity photo = openPhoto(album, 1);   // 901, ungrouped: both albums are offered
        photo.findViewById(R.id.llmove).performClick();
        Intent started = waitForStart(photo, MovePhotosActivity.class);
        MovePhotosActivity move = launch(MovePhotosActivity.class, started);
        RecyclerView targets = move.findViewById(R.id.recycleview);
        // Both child albums are listed for the ungrouped 901; item 0 is 春游, into which it moves.
        waitUntil("targets", () -> count(targets) == 2);
        item(targets, 0).performClick();   // 春游
        waitUntil("moved", move::isFinishing);
        deliverResult(photo, started, move);
        assertEquals(Arrays.asList("901", "903", "904"), attachIds(inChildAlbum("951")));
        // After the move, 春游 holds 901, 903 and 904, and the album screen's static NeedUpdate flag
        // is set.
        assertTrue(AlbumActivity.NeedUpdate);

        ChildAlbumInfoActivity child = openChildAlbum(album);
        item(child.findViewById(R.id.recycleview), 1).performClick();   // 901, now in 春游
        PhotoInfoActivity inAlbum = follow(child, PhotoInfoActivity.class);
        inAlbum.findViewById(R.id.llmove).performClick();
        MovePhotosActivity move2 = follow(inAlbum, MovePhotosActivity.class);
        RecyclerView targets2 = move2.findViewById(R.id.recycleview);
        // For a photo already in 春游, only the other album is offered.
        waitUntil("targets", () -> count(targets2) == 1);
        assertEquals("秋游", texts(item(targets2, 0)).get(0));
    }

    @Test
    public void captionEditAndDeleteReportFailureWhenThePhotoIsGone() {
        PhotoInfoActivity photo = openPhoto(openAlbum(), 3);   // 902
        // After this call the photo is missing on the server, as the messages below show.
        call("api/activity/deleteAttach", "activityId", "810");

        photo.findViewById(R.id.contentview).performClick();
        ((EditText) photo.findViewById(R.id.edittext)).setText("入场式");
        photo.findViewById(R.id.btnok).performClick();
        waitUntil("server's message", () -> shows(photo, "照片不存在"));
        // A refused edit keeps the old caption on screen.
        assertEquals("运动会入场式", text(photo, R.id.contentview));

        photo.findViewById(R.id.lldelete).performClick();
        confirm("删除");
        waitUntil("failure", () -> shows(photo, "删除失败"));
        // A failed delete keeps the screen open.
        assertFalse(photo.isFinishing());
    }

    /** Taps the photo at grid row {@code row} of the album and opens it. */
    private static PhotoInfoActivity openPhoto(AlbumActivity album, int row) {
        item(photos(album), row).performClick();
        return follow(album, PhotoInfoActivity.class);
    }
}
