/*
 * Checks the common-flower settings and where they are used. openFlowerSet waits for the school
 * flowers the home screen loads, switches to the me tab and opens FlowerSetActivity. rows reads
 * every title in the grid, including the two group headers, so each list shows where the common
 * group ends. Tapping a common flower moves it to the end of the available group. Tapping an
 * available one moves it to the end of the common group, and the last common flower stays put with
 * a toast. The choice is read again on a later visit and by the send-flower dialog.
 */
package com.alrebex.redflower;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alrebex.redflower.ui.FlowerSetActivity;
import com.alrebex.redflower.ui.MainActivity;
import com.alrebex.redflower.ui.SendFlowerActivity;
import com.alrebex.redflower.util.FLStorageUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The teacher's common flowers (常用小红花), chosen on FlowerSetActivity and kept on the
 * phone; the send dialogs offer only those. The school has 认真听讲, 积极发言, 乐于助人, 讲卫生.
 */
public class FlowerSetTest extends AppTestBase {

    @Test
    public void j12_teacherKeepsThreeCommonFlowersAndTheSendDialogOffersOnlyThose() {
        MainActivity main = login("teacher", "123456");
        FlowerSetActivity set = openFlowerSet(main);
        RecyclerView grid = set.findViewById(R.id.recycleview);
        // Row 0 and the 可用小红花 row are group headers, and the school's four flowers all start as
        // common.
        assertEquals(Arrays.asList("常用小红花", "认真听讲", "积极发言", "乐于助人", "讲卫生", "可用小红花"), rows(grid));

        // Row 1 is the first common flower. Tapping it sends it to the end of the available group.
        item(grid, 1).performClick();
        assertEquals(Arrays.asList("常用小红花", "积极发言", "乐于助人", "讲卫生", "可用小红花", "认真听讲"), rows(grid));
        // Running pending work before leaving lets the choice be stored first.
        idle(100);
        set.findViewById(R.id.btnback).performClick();

        main.findViewById(R.id.radiobtn_home).performClick();
        waitUntil("home", () -> main.findViewById(R.id.btnflower) != null);
        main.findViewById(R.id.btnflower).performClick();
        SendFlowerActivity sf = follow(main, SendFlowerActivity.class);
        RecyclerView list = sf.findViewById(R.id.recycleviewlist);
        waitUntil("students", () -> count(list) == 6);
        // The first student's send button opens a dialog listing the flowers that can be sent.
        item(list, 0).findViewById(R.id.btn_sendflower).performClick();
        RecyclerView offered = dialogView().findViewById(R.id.recycleview);
        assertEquals(Arrays.asList("积极发言", "乐于助人", "讲卫生"), rows(offered));
    }

    @Test
    public void atLeastOneStaysCommonAndTheChoiceIsKeptAcrossVisits() {
        MainActivity main = login("teacher", "123456");
        FlowerSetActivity set = openFlowerSet(main);
        RecyclerView grid = set.findViewById(R.id.recycleview);
        // Each tap takes whichever flower is at row 1 at that moment, so three taps leave only 讲卫生
        // common.
        item(grid, 1).performClick();
        item(grid, 1).performClick();
        item(grid, 1).performClick();
        assertEquals(Arrays.asList("常用小红花", "讲卫生", "可用小红花", "认真听讲", "积极发言", "乐于助人"), rows(grid));

        item(grid, 1).performClick();
        assertEquals("亲！至少要有一个常用小红花哦！", ShadowToast.getTextOfLatestToast());
        assertEquals("讲卫生", ((TextView) item(grid, 1).findViewById(R.id.tvtitle)).getText().toString());

        // An available flower goes back to the end of the common ones.
        item(grid, 4).performClick();
        assertEquals(Arrays.asList("常用小红花", "讲卫生", "积极发言", "可用小红花", "认真听讲", "乐于助人"), rows(grid));
        idle(100);
        set.findViewById(R.id.btnback).performClick();

        // A second visit rebuilds the grid from the stored choice.
        RecyclerView again = openFlowerSet(main).findViewById(R.id.recycleview);
        assertEquals(Arrays.asList("常用小红花", "讲卫生", "积极发言", "可用小红花", "认真听讲", "乐于助人"), rows(again));
    }

    private static FlowerSetActivity openFlowerSet(MainActivity main) {
        // The screen splits the school's flowers the home screen loads.
        waitUntil("school flowers", () -> !FLStorageUtil.schoolSafflowerList.isEmpty());
        main.findViewById(R.id.radiobtn_me).performClick();
        waitUntil("me tab", () -> main.findViewById(R.id.llsetflower) != null);
        main.findViewById(R.id.llsetflower).performClick();
        return follow(main, FlowerSetActivity.class);
    }

    /** The title of every row (group headers and flowers), in order. */
    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            View row = item(list, i);
            // Headers and flowers both use tvtitle, so one lookup serves every row.
            out.add(((TextView) row.findViewById(R.id.tvtitle)).getText().toString());
        }
        return out;
    }
}
