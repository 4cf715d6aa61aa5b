/*
 * Runs the photo flow end to end under Robolectric and checks the result on the server. A teacher
 * logs in and opens CameraActivity from the home screen, from a flower row or from a hand-built
 * intent. The teacher takes or picks a picture and captions it on EditContentActivity. The test
 * then reads back what the server stored through its API and image URLs. loginTeacher has to run
 * first, because both screens read the template, preset and flower lists it waits for in
 * FLStorageUtil. upload presses ok, waits for success and hands the caption screen's result back
 * to the camera, as the real return would.
 */
package com.alrebex.redflower;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.alrebex.redflower.db.PhotosDBManager;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.model.PhotoTemplate;
import com.alrebex.redflower.model.SchoolPhotoTemplate;
import com.alrebex.redflower.ui.CameraActivity;
import com.alrebex.redflower.ui.EditContentActivity;
import com.alrebex.redflower.ui.MainActivity;
import com.alrebex.redflower.ui.PhotoInfoActivity;
import com.alrebex.redflower.ui.SendFlowerActivity;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo taken or picked on CameraActivity, kept in the image editor stand-in, captioned on
 * EditContentActivity and uploaded to the class album or to a flower. Seed: category 501 班级活动
 * (landscape, frames 511 and 512) and 502 个人风采 (portrait, frame 513); 李华's flower 803 of
 * today has no photo.
 */
public class CameraTest extends AppTestBase {

    @Test
    public void j8_takenPhotoIsFramedCaptionedAndUploadedToTheClassAlbum() {
        // Logging in also fills the shared FLStorageUtil lists that the camera and caption screens
        // read.
        MainActivity main = loginTeacher();
        main.findViewById(R.id.btnphoto).performClick();
        CameraActivity camera = follow(main, CameraActivity.class);

        camera.findViewById(R.id.btn_camera).performClick();
        EditContentActivity content = editPhoto(camera);
        ((EditText) content.findViewById(R.id.edittext)).setText("草稿");
        // Row 1 is the second of the three content presets loaded on the home screen. The
        // assertion below shows that tapping a preset replaces the typed draft rather than
        // appending to it.
        item(content.findViewById(R.id.recycleview), 1).performClick();
        assertEquals("积极参与班级活动，值得表扬。", ((EditText) content.findViewById(R.id.edittext)).getText().toString());
        upload(camera, content);

        // The camera stays open for the next photo.
        assertFalse(camera.isFinishing());
        // No category was chosen, so the upload lands in the first one, 501. albumPhotos lists
        // newest first, so index 0 is this upload.
        PhotoAttachInfo newest = albumPhotos("501")[0];
        assertEquals("积极参与班级活动，值得表扬。", newest.content);
        // The stored title is the album's name, not the caption.
        assertEquals("班级相册", newest.title);
        assertServed(newest);
    }

    /**
     * Native graphics make Bitmap.compress write real JPEG pixels, so ImageIO can read widths and
     * colours back from the served files.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j8_photoPickedFromTheGalleryIsUploadedToTheChosenCategory() throws Exception {
        MainActivity main = loginTeacher();
        main.findViewById(R.id.btnphoto).performClick();
        CameraActivity camera = follow(main, CameraActivity.class);
        camera.findViewById(R.id.btn_template).performClick();
        // Opening the template panel first makes the category list tappable. Row 1 switches the
        // upload to category 502.
        item(camera.findViewById(R.id.recycleviewmode), 1).performClick();   // 个人风采

        camera.findViewById(R.id.btn_sysphoto).performClick();
        // The button starts a chooser, and the real pick request is wrapped inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(camera).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The result is delivered against the chooser intent, the one the camera started, and
        // carries the file URI of the 800x600 picture.
        shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(galleryImage())));

        EditContentActivity content = editPhoto(camera);
        ((EditText) content.findViewById(R.id.edittext)).setText("我的演讲");
        upload(camera, content);

        PhotoAttachInfo newest = albumPhotos("502")[0];
        assertEquals("我的演讲", newest.content);
        assertServed(newest);
        // A camera shot would have a different width, so 800 proves the picked file was uploaded
        // as the original.
        assertEquals("the picked picture, not a shot", 800, ImageIO.read(new URL(server.baseUrl() + newest.imageOriginal)).getWidth());

        // The composed picture is the cut one under the category's frame: orange border, clear middle.
        BufferedImage cut = ImageIO.read(new URL(server.baseUrl() + newest.imageCut));
        BufferedImage compose = ImageIO.read(new URL(server.baseUrl() + newest.imageCompose));
        // The centre of the cut picture lies inside the frame's clear middle.
        int x = cut.getWidth() / 2, y = cut.getHeight() / 2;
        // Pixel (2, 2) lies under the frame border. The picked picture's red channel is 40, so an
        // orange border must lift it past about 70.
        assertTrue("frame on the border", red(compose.getRGB(2, 2)) - red(cut.getRGB(2, 2)) > 30);
        // A tolerance of 10 allows for JPEG re-encoding, while the frame must leave the middle
        // unchanged.
        assertTrue("photo in the middle", Math.abs(red(compose.getRGB(x, y)) - red(cut.getRGB(x, y))) < 10);
    }

    @Test
    public void j8_photoForAStudentsFlowerIsUploadedToThatFlower() {
        MainActivity main = loginTeacher();
        main.findViewById(R.id.btnflower).performClick();
        SendFlowerActivity sf = follow(main, SendFlowerActivity.class);
        RecyclerView students = sf.findViewById(R.id.recycleviewlist);
        // The class has six students, and the list fills asynchronously.
        waitUntil("students", () -> count(students) == 6);
        // Tapping a row's info area expands its flowers into an inner list, two for row 1.
        item(students, 1).findViewById(R.id.llinfo).performClick();   // 李华: 803, then the team flower
        waitUntil("李华's flowers", () -> count(flowers(students, 1)) == 2);

        // The first flower has no photo yet, so a tap starts the camera.
        item(flowers(students, 1), 0).performClick();
        Intent capture = waitForStart(sf, CameraActivity.class);
        // Launching with the captured intent gives the camera the activityId and captureType
        // extras the flower row put in.
        CameraActivity camera = launch(CameraActivity.class, capture);
        camera.findViewById(R.id.btn_camera).performClick();
        EditContentActivity content = editPhoto(camera);
        ((EditText) content.findViewById(R.id.edittext)).setText("帮同学整理书包");
        upload(camera, content);

        // Opened for a flower, the camera finishes with RESULT_OK after one upload, unlike the
        // album case that stays open.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // Reading flower 803 directly shows the photo was attached to it. The title is the
        // flower's name.
        PhotoAttachInfo photo = new Gson().fromJson(call("api/activity/getById", "activityId", "803"), PhotoAttachInfo.class);
        assertEquals("帮同学整理书包", photo.content);
        assertEquals("乐于助人", photo.title);
        assertServed(photo);

        // Back on the list the row reloads; from then on the flower opens its photo, not the camera.
        deliverResult(sf, capture, camera);
        // getNextStartedActivity removes the intent it returns. So camera starts from taps made
        // before the reload don't linger for the follow below.
        waitUntil("flower with its photo", () -> {
            item(flowers(students, 1), 0).performClick();
            return shadowOf(sf).getNextStartedActivity() == null;
        });
        PhotoInfoActivity opened = follow(sf, PhotoInfoActivity.class);
        assertTrue(shows(opened, "帮同学整理书包"));
    }

    @Test
    public void captureTypeChoosesTheEndpointOfTheActivityPhoto() {
        loginTeacher();
        // Each endpoint takes only the photo of its own kind of activity: team, class flower, score.
        String[][] cases = {{"804", "1"}, {"807", "2"}, {"809", "3"}};
        for (String[] c : cases) {
            // Launching with the extras directly skips the flower screen. Each case gets a fresh
            // camera.
            CameraActivity camera = launch(CameraActivity.class, new Intent()
                    .putExtra("activityId", c[0]).putExtra("captureType", Integer.parseInt(c[1])));
            camera.findViewById(R.id.btn_camera).performClick();
            EditContentActivity content = editPhoto(camera);
            ((EditText) content.findViewById(R.id.edittext)).setText("照片" + c[0]);
            upload(camera, content);

            // The caption can be read back only if the endpoint picked by captureType accepted
            // this activity; otherwise upload would time out waiting for success.
            assertEquals("照片" + c[0], new Gson().fromJson(call("api/activity/getById", "activityId", c[0]), PhotoAttachInfo.class).content);
        }
    }

    @Test
    public void failedUploadShowsTheServersMessageOrSubmitFailedAndKeepsNothing() {
        loginTeacher();
        // captureType 0 with flower 803 is the plain flower case used in the flower test above.
        CameraActivity camera = launch(CameraActivity.class, new Intent()
                .putExtra("activityId", "803").putExtra("captureType", 0));
        camera.findViewById(R.id.btn_camera).performClick();
        EditContentActivity content = editPhoto(camera);

        // The server deletes the flower after the caption screen is already open, so the upload
        // reaches it and is refused with its own message.
        call("api/activity/delete", "activityId", "803");   // the flower is gone meanwhile
        content.findViewById(R.id.btnok).performClick();
        waitUntil("server's message", () -> shows(content, "活动不存在"));

        // A picture file that is no longer there fails the request itself.
        new File(content.getIntent().getStringExtra("composeimage")).delete();
        content.findViewById(R.id.btnok).performClick();
        waitUntil("提交失败", () -> shows(content, "提交失败"));

        // After both failures the caption screen stays open for another try.
        assertFalse(content.isFinishing());
        PhotosDBManager local = new PhotosDBManager(content);
        // No local photo record is left behind by either failed upload.
        assertNull(local.getLastLocalPhotoInfo());
        local.closeDB();
    }

    @Test
    public void withoutPhotoTemplatesTheCameraSaysSoAndCloses() {
        // There is no login, so the template list is empty: the camera shows a toast and finishes
        // at once.
        CameraActivity camera = launch(CameraActivity.class, new Intent());
        assertEquals("获取学校相册模版失败!", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void templateCategorySwitchesTheTipAndFramesAndIsHandedToTheCaptionScreen() {
        loginTeacher();
        CameraActivity camera = launch(CameraActivity.class, new Intent());
        View tip = camera.findViewById(R.id.phototip);
        RecyclerView categories = camera.findViewById(R.id.recycleviewmode);
        RecyclerView frames = camera.findViewById(R.id.recycleviewtemplate);
        camera.findViewById(R.id.btn_template).performClick();
        // Category 501 comes first, so its two frames, 511 and 512, are listed.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.layoutphototmp).getVisibility());
        assertEquals(View.VISIBLE, tip.getVisibility());   // 班级活动 is shot landscape
        assertEquals(2, count(frames));

        item(frames, 1).performClick();                      // 绿色相框 of 班级活动
        // Selection is shown on the frame's image view.
        assertTrue(item(frames, 1).findViewById(R.id.imageview).isSelected());
        item(categories, 1).performClick();                  // 个人风采, portrait: its own first frame
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(1, count(frames));
        // Switching category drops the earlier frame choice and selects the new category's first
        // frame.
        assertTrue(item(frames, 0).findViewById(R.id.imageview).isSelected());
        camera.findViewById(R.id.btnhidetemplate).performClick();
        assertEquals(View.GONE, camera.findViewById(R.id.layoutphototmp).getVisibility());

        camera.findViewById(R.id.btn_camera).performClick();
        EditContentActivity content = editPhoto(camera);
        // The caption screen receives the chosen category and frame as serializable extras.
        assertEquals("502", ((SchoolPhotoTemplate) content.getIntent().getSerializableExtra("schoolphototemplate")).id);
        assertEquals("513", ((PhotoTemplate) content.getIntent().getSerializableExtra("phototemplate")).id);

        // A category handed in by the album screen is preselected with its first frame; an unknown
        // one falls back to the first category.
        CameraActivity fromAlbum = launch(CameraActivity.class, new Intent().putExtra("tmplCategoryId", "502"));
        assertEquals(View.GONE, fromAlbum.findViewById(R.id.phototip).getVisibility());
        // The preselected category is marked on its text view.
        assertTrue(item(fromAlbum.findViewById(R.id.recycleviewmode), 1).findViewById(R.id.textview).isSelected());
        assertTrue(item(fromAlbum.findViewById(R.id.recycleviewtemplate), 0).findViewById(R.id.imageview).isSelected());
        CameraActivity unknown = launch(CameraActivity.class, new Intent().putExtra("tmplCategoryId", "999"));
        // Id 999 matches no category, so the first category and its two frames are shown.
        assertEquals(2, count(unknown.findViewById(R.id.recycleviewtemplate)));

        // A category without frames is neither preselected nor taken on a tap.
        FLStorageUtil.schoolPhotoTemplateList.get(1).tmpls.clear();
        CameraActivity noFrames = launch(CameraActivity.class, new Intent().putExtra("tmplCategoryId", "502"));
        RecyclerView noFramesCategories = noFrames.findViewById(R.id.recycleviewmode);
        item(noFramesCategories, 1).performClick();
        // The tap is ignored: the first category stays selected, and its two frames stay listed
        // below.
        assertTrue(item(noFramesCategories, 0).findViewById(R.id.textview).isSelected());
        assertEquals(2, count(noFrames.findViewById(R.id.recycleviewtemplate)));
    }

    @Test
    public void aGalleryPictureThatIsGoneLeavesTheCameraOpen() {
        loginTeacher();
        CameraActivity camera = launch(CameraActivity.class, new Intent());
        camera.findViewById(R.id.btn_sysphoto).performClick();
        // This file is never written, so the returned URI points at nothing.
        File gone = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "gone.jpg");
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        assertFalse(camera.isFinishing());
    }

    private static MainActivity loginTeacher() {
        MainActivity main = login("teacher", "123456");
        // The camera and the caption screen read the templates and presets the home screen loads.
        waitUntil("templates", () -> !FLStorageUtil.schoolPhotoTemplateList.isEmpty()
                && !FLStorageUtil.contentTemplateList.isEmpty() && !FLStorageUtil.schoolSafflowerList.isEmpty());
        return main;
    }

    /** Presses ok on the caption screen, waits for the upload to go through and returns to the camera. */
    private static void upload(CameraActivity camera, EditContentActivity content) {
        content.findViewById(R.id.btnok).performClick();
        // The success toast comes before the screen closes, so the test waits for each in turn.
        waitUntil("提交成功", () -> shows(content, "提交成功"));
        waitUntil("caption screen closed", content::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(content).getResultCode());
        // The result goes back under the caption screen's own start intent, so the camera matches
        // it to its request.
        deliverResult(camera, content.getIntent(), content);
    }

    private static RecyclerView flowers(RecyclerView students, int row) {
        // Each student row holds its own inner flower list under the same id.
        return item(students, row).findViewById(R.id.recycleview);
    }

    /** The class's photos of one category outside child albums, newest first. */
    private static PhotoAttachInfo[] albumPhotos(String category) {
        // Teacher 1 and class 101 are the logged-in teacher and that teacher's first class.
        return new Gson().fromJson(call("api/attachClassify/findSchoolclassTeacherNoClassifyAttachs",
                "teacherId", "1", "schoolclassId", "101", "tmplCategoryId", category), PhotoAttachInfo[].class);
    }

    /** The three uploaded pictures are kept and served as images. */
    private static void assertServed(PhotoAttachInfo photo) {
        for (String path : new String[]{photo.imageOriginal, photo.imageCut, photo.imageCompose}) {
            // All three paths are relative to the server's upload directory.
            assertTrue(path, path.startsWith("upload/"));
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
                assertEquals(path, 200, c.getResponseCode());
                // An image content type and a positive length show the file was stored, not just
                // recorded.
                assertTrue(path, c.getContentType().startsWith("image/") && c.getContentLength() > 0);
                c.disconnect();
            } catch (java.io.IOException e) {
                throw new AssertionError(path, e);
            }
        }
    }

    private static int red(int argb) {
        // Shifting by 16 and masking keeps the red byte of a packed ARGB pixel: 0xFF2878C8 gives
        // 0x28, which is 40.
        return (argb >> 16) & 0xff;
    }

    /** A picture the gallery hands back. */
    private static File galleryImage() throws Exception {
        // An 800x600 picture in one flat colour, with red 40, so width and red values can be
        // compared after upload.
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
