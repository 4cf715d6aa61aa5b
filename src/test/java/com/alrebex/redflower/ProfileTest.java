/*
 * Tests the me tab: class culture, avatar, password change and update check. Each test logs in,
 * opens the me tab with meTab and follows the screens it starts. Picker, camera and crop results
 * are fed back through Robolectric's shadow activity, and the server state is then read through
 * call, culture, user and served. The update test gives the package manager the installed app's
 * signature and the downloaded archive's info, and points AppVersionUtil's private static save
 * path at this run's external storage.
 */
package com.alrebex.redflower;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrebex.redflower.ui.ChangePasswordActivity;
import com.alrebex.redflower.ui.CultureActivity;
import com.alrebex.redflower.ui.MainActivity;
import com.alrebex.redflower.ui.UserInfoActivity;
import com.alrebex.redflower.util.AppVersionUtil;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The me tab's class culture, avatar, password and update check. */
public class ProfileTest extends AppTestBase {

    /**
     * A path relative to the working directory. Its bytes are compared with what the server serves
     * after each upload.
     */
    private static final String PHOTO = "stubs/server/data/img/photo_2.jpg";

    // ---- class culture

    @Test
    public void classTeacherEditsCultureWithPhotoFromGallery() throws Exception {
        MainActivity main = meTab(login("teacher", "123456"));
        // The culture entry shows for the class teacher of the current class.
        assertEquals(View.VISIBLE, main.findViewById(R.id.llclassculture).getVisibility());
        main.findViewById(R.id.llclassculture).performClick();
        CultureActivity culture = follow(main, CultureActivity.class);
        EditText word = culture.findViewById(R.id.edittextjy);
        EditText convention = culture.findViewById(R.id.edittextgy);
        // The word field being filled means the culture has loaded, so the convention can be
        // checked.
        waitUntil("culture", () -> word.getText().length() > 0);
        assertEquals("按时到校，认真听讲，团结友爱。", convention.getText().toString());
        assertEquals(View.VISIBLE, culture.findViewById(R.id.llupload).getVisibility());

        // The upload entry opens a choice. Picking the album option starts a GET_CONTENT request,
        // answered here with a file Uri to a copy of PHOTO. The app then starts a crop, answered
        // with OK and no data.
        culture.findViewById(R.id.llupload).performClick();
        clickText(culture.getWindow().getDecorView(), "相册");
        Intent gallery = shadowOf(culture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // Files.copy throws FileAlreadyExistsException if the target already exists.
        Files.copy(Paths.get(PHOTO), picked.toPath());
        shadowOf(culture).receiveResult(gallery, RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(culture).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(culture).receiveResult(crop, RESULT_OK, null);
        // The class icon shows once the crop returns.
        assertEquals(View.VISIBLE, culture.findViewById(R.id.ivclassicon).getVisibility());

        word.performClick();
        word.setText("新学期，新气象！");
        culture.findViewById(R.id.btneditcomplete).performClick();
        // the success shows before the screen closes
        waitUntil("saved", () -> shows(culture, "修改成功"));
        assertFalse(culture.isFinishing());
        waitUntil("closed", culture::isFinishing);

        JsonObject saved = culture("101");
        assertEquals("新学期，新气象！", saved.get("schoolClassTeacherWord").getAsString());
        assertEquals("按时到校，认真听讲，团结友爱。", saved.get("schoolClassConvention").getAsString());
        // The server serves the photo byte for byte as PHOTO.
        assertArrayEquals(Files.readAllBytes(Paths.get(PHOTO)), served(saved.get("schoolClassPhoto").getAsString()));
    }

    @Test
    public void cultureIsForTheClassTeacherAndNeedsBothTextsButNoPhoto() {
        // "both" teaches 三年级2班 first, whose class teacher is someone else, and leads 二年级1班.
        MainActivity main = meTab(login("both", "123456"));
        // Culture and medal entries are hidden while the current class is one this user does not
        // lead. Going home and back to the me tab after choosing 二年级1班 re-evaluates them.
        assertEquals(View.GONE, main.findViewById(R.id.llclassculture).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llmedal).getVisibility());
        main.findViewById(R.id.llchangeclass).performClick();
        pick("二年级1班");
        main.findViewById(R.id.radiobtn_home).performClick();
        idle(200);
        meTab(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llclassculture).getVisibility());

        main.findViewById(R.id.llclassculture).performClick();
        CultureActivity culture = follow(main, CultureActivity.class);
        // Waits until the loading message is gone, so the fields hold the server's values.
        waitUntil("culture", () -> !shows(culture, "正在加载"));
        ((EditText) culture.findViewById(R.id.edittextjy)).setText("互相帮助");
        culture.findViewById(R.id.btneditcomplete).performClick();
        // With only one text filled, the save is refused on the phone: the screen stays open and
        // class 103's word on the server stays empty.
        assertEquals("班主任寄语或班级公约不能为空", ShadowToast.getTextOfLatestToast());
        idle(200);
        assertFalse(culture.isFinishing());
        assertEquals("", culture("103").get("schoolClassTeacherWord").getAsString());

        // both texts and no photo, the album opened and cancelled: saved as a plain form
        culture.findViewById(R.id.lladdphoto).performClick();
        clickText(culture.getWindow().getDecorView(), "相册");
        // The album is opened and cancelled, so no photo is chosen; the save still succeeds and
        // the stored photo stays empty.
        shadowOf(culture).receiveResult(shadowOf(culture).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        ((EditText) culture.findViewById(R.id.edittextgy)).setText("爱护公物");
        culture.findViewById(R.id.btneditcomplete).performClick();
        waitUntil("saved", culture::isFinishing);
        assertEquals("爱护公物", culture("103").get("schoolClassConvention").getAsString());
        assertEquals("", culture("103").get("schoolClassPhoto").getAsString());
    }

    // ---- avatar

    @Test
    public void userChangesAvatarWithCamera() throws Exception {
        MainActivity main = meTab(login("teacher", "123456"));
        main.findViewById(R.id.lluser).performClick();
        UserInfoActivity info = follow(main, UserInfoActivity.class);
        // The user screen shows the logged-in teacher's name in the account row.
        assertEquals("王老师", ((TextView) info.findViewById(R.id.tvaccount)).getText().toString());

        info.findViewById(R.id.llicon).performClick();
        clickText(info.getWindow().getDecorView(), "拍照");
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the picture where the app asked: the provider's "images" root is
        // files/images (a content stream would need java.io opened to Robolectric on this JDK).
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is asked to write to /images/test.jpg; the test writes PHOTO to that path
        // under the files directory before answering OK.
        assertEquals("/images/test.jpg", output.getPath());
        Files.copy(Paths.get(PHOTO), new File(info.getFilesDir(), output.getPath()).toPath());
        shadowOf(info).receiveResult(camera, RESULT_OK, null);
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        // The crop runs on the same Uri the camera wrote to.
        assertEquals(output, crop.getData());
        shadowOf(info).receiveResult(crop, RESULT_OK, null);

        waitUntil("upload", () -> shows(info, "修改成功"));
        String photo = user("1").get("photo").getAsString();
        assertArrayEquals(Files.readAllBytes(Paths.get(PHOTO)), served(photo));
        // The app's cached user info picks up the new photo path once it reloads.
        waitUntil("user info reloaded", () -> photo.equals(FLStorageUtil.userInfo.photo));
    }

    @Test
    public void unreadablePickOrCancelledCropUploadsNothing() throws Exception {
        MainActivity main = meTab(login("teacher", "123456"));
        main.findViewById(R.id.lluser).performClick();
        UserInfoActivity info = follow(main, UserInfoActivity.class);
        info.findViewById(R.id.llicon).performClick();
        clickText(info.getWindow().getDecorView(), "相册");
        // gone.jpg is never created, so the pick cannot be read. The next started activity, if
        // any, must not be a crop.
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, RESULT_OK,
                new Intent().setData(Uri.fromFile(gone)));
        ShadowActivity.IntentForResult next = shadowOf(info).getNextStartedActivityForResult();
        assertTrue(next == null || !"com.android.camera.action.CROP".equals(next.intent.getAction()));

        info.findViewById(R.id.llicon).performClick();
        clickText(info.getWindow().getDecorView(), "相册");
        Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Files.copy(Paths.get(PHOTO), picked.toPath());
        shadowOf(info).receiveResult(gallery, RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        // Cancelling the crop uploads nothing: after idling, no upload message shows and the
        // server still has the seeded avatar.
        shadowOf(info).receiveResult(crop, RESULT_CANCELED, null);
        idle(500);
        assertFalse(shows(info, "正在上传"));
        assertEquals("img/avatar_teacher.png", user("1").get("photo").getAsString());
    }

    // ---- password

    @Test
    public void changedPasswordLogsInAndOldOneDoesNot() {
        ChangePasswordActivity change = openChangePassword();
        // Changing 123456 to abc789 lets the new password log in through the app, while the server
        // answers the old one with its wrong-password error.
        typePasswords(change, "123456", "abc789", "abc789");
        change.findViewById(R.id.btneditcomplete).performClick();
        // the success shows before the screen closes
        waitUntil("changed", () -> shows(change, "修改成功"));
        assertFalse(change.isFinishing());
        waitUntil("closed", change::isFinishing);

        MainActivity main = login("teacher", "abc789");
        waitUntil("home", () -> main.findViewById(R.id.btnclass) != null);
        assertTrue(call("api/user/login", "account", "teacher", "password", "123456").contains("密码错误"));
    }

    @Test
    public void passwordChangeRefusesWrongOldAndDifferingNewPasswords() {
        ChangePasswordActivity change = openChangePassword();

        // The checks run in order: an empty old password, then differing new passwords, are
        // refused on the phone with a toast.
        typePasswords(change, "", "abc789", "abc789");
        change.findViewById(R.id.btneditcomplete).performClick();
        assertEquals("请输入原密码", ShadowToast.getTextOfLatestToast());

        typePasswords(change, "123456", "abc789", "abc780");
        change.findViewById(R.id.btneditcomplete).performClick();
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());

        // A wrong old password reaches the server and is refused there. The screen stays open, and
        // the original password still logs in with error 0.
        typePasswords(change, "654321", "abc789", "abc789");
        change.findViewById(R.id.btneditcomplete).performClick();
        waitUntil("refused", () -> shows(change, "修改失败"));
        assertFalse(change.isFinishing());
        assertTrue(call("api/user/login", "account", "teacher", "password", "123456").contains("\"error\":0"));
    }

    // ---- update check

    @Test
    public void newerVersionIsDownloadedAndInstalledOnlyWhenSignedAsTheInstalledApp() throws Exception {
        MainActivity main = meTab(login("teacher", "123456"));
        // The phone's package manager: the installed app's key, and what it reads from the
        // downloaded archive, first signed with another key.
        PackageManager pm = main.getPackageManager();
        // The installed package gets the signature ours; the archive later read from the download
        // path gets either another key or ours.
        Signature ours = new Signature(new byte[] {1, 2, 3});
        shadowOf(pm).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[] {ours};
        // The download path, as a fresh process computes it from this run's external storage.
        String apk = new File(Environment.getExternalStorageDirectory(), "temp.apk").getAbsolutePath();
        // fileSavePath is private and static, so reflection sets it with a null instance.
        Field savePath = AppVersionUtil.class.getDeclaredField("fileSavePath");
        savePath.setAccessible(true);
        savePath.set(null, apk);
        shadowOf(pm).setPackageArchiveInfo(apk, archive(main.getPackageName(), new Signature(new byte[] {9})));
        // Drains activities started so far, so later checks see only what the update check starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }

        main.findViewById(R.id.llcheck).performClick();
        // The first check ends at the signature mismatch: the apk is downloaded and equals what
        // the server serves, but no installer starts.
        waitUntil("signature check", () -> logged("does not match installed package signature"));
        assertTrue(ShadowToast.showedToast("正在下载新版本..."));
        assertArrayEquals(served("apk/redflower-2.apk"), Files.readAllBytes(Paths.get(apk)));
        assertNull(shadowOf(main).getNextStartedActivity());

        // With the archive now signed like the installed app, the second check starts a view
        // intent with the package-archive MIME type.
        shadowOf(pm).setPackageArchiveInfo(apk, archive(main.getPackageName(), ours));
        main.findViewById(R.id.llcheck).performClick();
        // A one-element array lets the lambda store the intent it finds.
        Intent[] installer = new Intent[1];
        waitUntil("installer", () -> (installer[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertFalse(ShadowToast.showedToast("已是最新版本!"));
    }

    @Test
    public void noNewerVersionSaysSo() {
        MainActivity main = meTab(login("teacher", "123456"));
        // Raising the installed versionCode to 2 leads to the already-latest toast and no
        // download.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
        main.findViewById(R.id.llcheck).performClick();
        waitUntil("toast", () -> ShadowToast.showedToast("已是最新版本!"));
        assertFalse(ShadowToast.showedToast("正在下载新版本..."));
    }

    // ---- helpers

    private static MainActivity meTab(MainActivity main) {
        main.findViewById(R.id.radiobtn_me).performClick();
        idle(100);
        // Fails early if the me tab's layout was not shown.
        assertNotNull(main.findViewById(R.id.llclassculture));
        return main;
    }

    private static ChangePasswordActivity openChangePassword() {
        MainActivity main = meTab(login("teacher", "123456"));
        main.findViewById(R.id.lluser).performClick();
        UserInfoActivity info = follow(main, UserInfoActivity.class);
        info.findViewById(R.id.llchangepw).performClick();
        return follow(info, ChangePasswordActivity.class);
    }

    /**
     * Every call overwrites all three fields, so one screen can be retried with new values.
     */
    private static void typePasswords(Activity change, String old, String npw, String rnpw) {
        ((EditText) change.findViewById(R.id.edittextopw)).setText(old);
        ((EditText) change.findViewById(R.id.edittextnpw)).setText(npw);
        ((EditText) change.findViewById(R.id.edittextrnpw)).setText(rnpw);
    }

    private static JsonObject culture(String classId) {
        // Reads class culture for teacher 1 and the given class from the server; getAsJsonObject
        // throws if the reply is not a JSON object.
        return new JsonParser().parse(call("api/schoolclassTerm/getByTeacherId",
                "teacherId", "1", "schoolclassId", classId)).getAsJsonObject();
    }

    private static JsonObject user(String id) {
        return new JsonParser().parse(call("api/user/getById", "id", id)).getAsJsonObject();
    }

    /** The bytes the stand-in serves under path. */
    private static byte[] served(String path) throws Exception {
        // Appends path to the base URL of the server field and reads the whole response into
        // memory.
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Builds the package info a parsed archive would have, with a single signature.
     */
    private static PackageInfo archive(String packageName, Signature key) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {key};
        return info;
    }

    /**
     * True if any AppVersionUtil log message contains text; false when none does or nothing was
     * logged.
     */
    private static boolean logged(String text) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppVersionUtil");
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
