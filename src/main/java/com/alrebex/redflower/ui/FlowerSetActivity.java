/*
 * Lets the user choose which school flowers appear in their frequently used group. The screen
 * shows two groups in a five-column grouped grid: group 0 holds the chosen flowers and group 1
 * holds the rest. Tapping a flower moves it to the other group, and at least one flower must stay
 * in group 0. After each move, group 0 is written to ACache under a per-user key. On the next
 * load, group 1 is rebuilt from the school's full flower list.
 */
package com.alrebex.redflower.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.GroupFlowersAdapter;
import com.alrebex.redflower.model.SafflowerGroupInfo;
import com.alrebex.redflower.model.SchoolSafflower;
import com.alrebex.redflower.util.ACache;
import com.alrebex.redflower.util.FLStorageUtil;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.donkingliang.groupedadapter.layoutmanger.GroupedGridLayoutManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xutils.x;

public class FlowerSetActivity extends BaseActivity {

    ImageView btnBack;

    RecyclerView recyclerView;

    GroupFlowersAdapter groupFlowersAdapter;

    /**
     * Group 0 holds the selected flowers and group 1 the available ones. LoadFlowerInfo refills
     * this same list object in place, and the click handler indexes it directly, so the list must
     * always hold both groups before any click is handled.
     */
    List<SafflowerGroupInfo> safflowerGroupInfoList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setflower);

        btnBack = (ImageView)findViewById(R.id.btnback);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        groupFlowersAdapter = new GroupFlowersAdapter(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycleview);
        GroupedGridLayoutManager gridLayoutManager = new GroupedGridLayoutManager(this, 5, groupFlowersAdapter);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(groupFlowersAdapter);
        // The adapter is given the list before it holds any data. LoadFlowerInfo fills the list
        // afterwards and then calls notifyDataChanged.
        groupFlowersAdapter.setData(safflowerGroupInfoList);

        groupFlowersAdapter.setOnChildClickListener(new GroupedRecyclerViewAdapter.OnChildClickListener() {
            @Override
            public void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition) {
                if (groupPosition == 0) {//已选用区域
                    // This keeps group 0 from becoming empty. For example, if group 0 holds one
                    // flower and the user taps it, a toast is shown and nothing moves.
                    if (safflowerGroupInfoList.get(0).schoolSafflowerList.size()<=1) {
                        Toast.makeText(FlowerSetActivity.this, "亲！至少要有一个常用小红花哦！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The flower is read by position before it is removed. remove(int) removes by
                    // index, so the tapped position is deleted from group 0 after the flower has
                    // been appended to the end of group 1.
                    SchoolSafflower schoolSafflower = safflowerGroupInfoList.get(0).schoolSafflowerList.get(childPosition);
                    safflowerGroupInfoList.get(1).schoolSafflowerList.add(schoolSafflower);
                    safflowerGroupInfoList.get(0).schoolSafflowerList.remove(childPosition);
                }
                else if (groupPosition == 1) {//可用区域
                    SchoolSafflower schoolSafflower = safflowerGroupInfoList.get(1).schoolSafflowerList.get(childPosition);
                    safflowerGroupInfoList.get(0).schoolSafflowerList.add(schoolSafflower);
                    safflowerGroupInfoList.get(1).schoolSafflowerList.remove(childPosition);
                }
                // The save runs 50 ms after the grid refresh, through the xUtils task handler.
                // Only group 0 is stored.
                groupFlowersAdapter.notifyDataChanged();
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveFlowerInfo();
                    }
                }, 50);

            }
        });

        LoadFlowerInfo();
    }

    /**
     * Builds both groups from the cache and FLStorageUtil. It clears the list first, so repeated
     * calls never stack extra groups.
     */
    private void LoadFlowerInfo() {

        safflowerGroupInfoList.clear();

        ACache aCache = ACache.get(this);
        // The cache key is derived from the current user's id, so each user keeps their own
        // selection.
        SafflowerGroupInfo safflowerGroupInfo = (SafflowerGroupInfo) aCache.getAsObject(SafflowerGroupInfo.key(FLStorageUtil.userInfo.id));
        // When no selection is cached, or the cached selection is empty, every school flower
        // starts as selected and the available group is empty.
        if (safflowerGroupInfo == null || safflowerGroupInfo.schoolSafflowerList == null || safflowerGroupInfo.schoolSafflowerList.size() == 0) {
            safflowerGroupInfo = new SafflowerGroupInfo();
            safflowerGroupInfo.groupName = "常用小红花";
            safflowerGroupInfo.schoolSafflowerList = new ArrayList<>();
            // The flowers are copied into a new list, so later moves never change
            // FLStorageUtil.schoolSafflowerList itself.
            safflowerGroupInfo.schoolSafflowerList.addAll(FLStorageUtil.schoolSafflowerList);
            safflowerGroupInfoList.add(safflowerGroupInfo);


            safflowerGroupInfo = new SafflowerGroupInfo();
            safflowerGroupInfo.groupName = "可用小红花";
            safflowerGroupInfo.schoolSafflowerList = new ArrayList<>();
            safflowerGroupInfoList.add(safflowerGroupInfo);
        }
        else {
            safflowerGroupInfoList.add(safflowerGroupInfo);

            // Available flowers are the school flowers whose ids are not in the cached selection.
            // For example, a cached selection {a, b} and a school list a, b, c give an available
            // group of c alone. Cached flowers that are missing from the school list still stay in
            // group 0.
            HashSet<String> selectIdSet = new HashSet<>();
            for (SchoolSafflower schoolSafflower : safflowerGroupInfo.schoolSafflowerList) {
                selectIdSet.add(schoolSafflower.id);
            }

            safflowerGroupInfo = new SafflowerGroupInfo();
            safflowerGroupInfo.groupName = "可用小红花";
            safflowerGroupInfo.schoolSafflowerList = new ArrayList<>();
            for (SchoolSafflower schoolSafflower : FLStorageUtil.schoolSafflowerList) {
                if (!selectIdSet.contains(schoolSafflower.id)) {
                    safflowerGroupInfo.schoolSafflowerList.add(schoolSafflower);
                }
            }
            safflowerGroupInfoList.add(safflowerGroupInfo);
        }
        groupFlowersAdapter.notifyDataChanged();
    }

    /**
     * Only group 0 is persisted. Group 1 is always recomputed from the school list by
     * LoadFlowerInfo.
     */
    private void saveFlowerInfo() {
        ACache aCache = ACache.get(FlowerSetActivity.this);
        aCache.put(SafflowerGroupInfo.key(FLStorageUtil.userInfo.id), safflowerGroupInfoList.get(0));
    }
}
