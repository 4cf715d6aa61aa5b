/*
 * Checks the home screen and the bottom tabs after logging in as a teacher or an administrator.
 * Each test logs in, then drives MainActivity by clicking views and polling with waitUntil,
 * because the data loads asynchronously. Web-backed tabs are checked in two ways: by the last URL
 * the WebView loaded, and by fetching that page from the server again through call. tab pauses
 * briefly after each click so the chosen page can load. shownBannerItem finds the banner page that
 * is actually on screen, because the pager also holds its neighbours.
 */
package com.alrebex.redflower;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alrebex.redflower.ui.BrowserActivity;
import com.alrebex.redflower.ui.MainActivity;
import com.alrebex.redflower.util.FLStorageUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import cn.bingoogolapple.bgabanner.BGABanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen and the bottom tabs. */
public class HomeTest extends AppTestBase {

    @Test
    public void homeOpensBannerMessagePicksClassAndLoadsSchoolData() {
        MainActivity main = login("teacher", "123456");

        // the banner holds the two messages shown on the home page, newest first
        BGABanner banner = main.findViewById(R.id.banner);
        // Two messages are shown, and the current item starts at 0, the newest.
        assertEquals(2, banner.getItemCount());
        assertEquals(0, banner.getCurrentItem());
        // Only the page on screen carries the current message; tapping a neighbour would open a
        // different one.
        shownBannerItem(banner).performClick();
        Intent open = waitForStart(main, BrowserActivity.class);
        BrowserActivity browser = launch(BrowserActivity.class, open);
        assertTrue(shows(browser, "春季运动会报名"));
        // The browser loads the message view for message 602 as user 1.
        assertEquals(server.baseUrl() + "api/message/view?id=602&userId=1",
                shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());

        // These four lists load asynchronously after login and are polled until all are filled.
        waitUntil("school data", () -> !FLStorageUtil.schoolSafflowerList.isEmpty()
                && !FLStorageUtil.adminSchoolSafflowerList.isEmpty()
                && !FLStorageUtil.schoolPhotoTemplateList.isEmpty()
                && !FLStorageUtil.contentTemplateList.isEmpty());
        assertEquals("认真听讲", FLStorageUtil.schoolSafflowerList.get(0).name);
        assertEquals("纪律之星", FLStorageUtil.adminSchoolSafflowerList.get(0).name);
        assertEquals("班级活动", FLStorageUtil.schoolPhotoTemplateList.get(0).name);
        assertEquals(3, FLStorageUtil.contentTemplateList.size());

        main.findViewById(R.id.btnclass).performClick();
        // Picking the second class updates the button and the stored index, 1, which the me tab
        // reads back.
        pick("三年级2班");
        assertEquals("三年级2班", ((TextView) main.findViewById(R.id.btnclass)).getText().toString());
        assertEquals(1, FLStorageUtil.getClassIndex(main));
        tab(main, R.id.radiobtn_me);
        assertTrue(shows(main, "当前班级：三年级2班"));
    }

    @Test
    public void tabsShowRankingMembersAlbumAndMeAndBackTwiceLeaves() {
        MainActivity main = login("teacher", "123456");

        tab(main, R.id.radiobtn_ranking);
        // The loaded page is fetched again from the server to check it is the ranking page for the
        // current class.
        assertTrue(page(shownUrl(main)).contains("<title>三年级1班 红花排行</title>"));

        tab(main, R.id.radiobtn_member);
        assertTrue(page(shownUrl(main)).contains("<title>三年级1班 班级成员</title>"));

        tab(main, R.id.radiobtn_album);
        RecyclerView albums = main.findViewById(R.id.recycleview);
        // The album tab lists two albums, the first being the 班级活动 category.
        waitUntil("albums", () -> count(albums) == 2);
        assertTrue(shows(item(albums, 0), "班级活动"));

        tab(main, R.id.radiobtn_me);
        assertTrue(shows(main, "王老师"));

        // The first back press only shows a toast. A second one soon after finishes the activity.
        main.onBackPressed();
        assertEquals("按两次返回键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void secondBackAfterThePauseDoesNotLeave() {
        MainActivity main = login("teacher", "123456");
        main.onBackPressed();
        // After a 1000 ms pause, the next press counts as a first press again, so the app stays
        // open.
        idle(1000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    @Test
    public void administratorPicksGradeAndPagesFollowIt() {
        MainActivity main = login("admin", "123456");
        main.findViewById(R.id.btnclass).performClick();
        // An administrator picks a grade instead of a class.
        pick("二年级");
        assertEquals("二年级", ((TextView) main.findViewById(R.id.btnclass)).getText().toString());

        tab(main, R.id.radiobtn_ranking);
        // The ranking and member tabs switch to grade-wide pages keyed by gradeYear and schoolId.
        assertEquals(server.baseUrl() + "h5/ranking?gradeYear=2023&schoolId=1", shownUrl(main));
        assertTrue(page(shownUrl(main)).contains("<title>二年级 班级红花排行</title>"));

        tab(main, R.id.radiobtn_member);
        assertEquals(server.baseUrl() + "h5/teacherUse?gradeYear=2023&schoolId=1", shownUrl(main));
        assertTrue(page(shownUrl(main)).contains("<title>二年级 使用情况</title>"));
    }

    @Test
    public void storedClassIndexBeyondTheShorterClassListFallsBackToTheFirstClass() {
        // the stored choice was the third class; the teacher now has two
        FLStorageUtil.setClassIndex(RuntimeEnvironment.getApplication(), 2);
        MainActivity main = login("teacher", "123456");
        waitUntil("home", () -> main.findViewById(R.id.btnclass) != null);
        // The out-of-range index falls back to the first class, id 101, and the stored index is
        // reset to 0.
        assertEquals("三年级1班", ((TextView) main.findViewById(R.id.btnclass)).getText().toString());
        assertEquals("101", FLStorageUtil.classInfo.id);
        assertEquals(0, FLStorageUtil.getClassIndex(main));
    }

    private static void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // The short pause lets the tab's page or list start loading before the checks.
        idle(100);
    }

    private static String shownUrl(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The page at a URL the app shows, as the stand-in serves it. */
    private static String page(String url) {
        // call takes a path relative to the server, so the base URL is stripped from the front.
        return call(url.substring(server.baseUrl().length()));
    }

    /** The banner page that is on screen (the pager keeps its neighbours beside it). */
    private static View shownBannerItem(BGABanner banner) {
        ViewGroup pager = banner.getViewPager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one in view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no banner page on screen");
    }
}
