/*
 * Wraps one writable SQLite database for the localphoto table, with insert, delete and update
 * keyed by activity and class, and reads that return LocalPhotoInfo objects newest first. The
 * database is opened in the constructor and stays open until closeDB is called.
 */
package com.alrebex.redflower.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片拍摄信息DB管理工具
 */

public class PhotosDBManager {
    public static final String TABLE_NAME = "localphoto";

    private SQLiteDatabase db;

    /**
     * Opening happens here, so each instance holds a live database handle until closeDB.
     */
    public PhotosDBManager(Context context) {
        PhotosDBOpenHelper helper = new PhotosDBOpenHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * 添加照片
     */
    public boolean addLocalPhoto(LocalPhotoInfo info) {
        // SQLiteDatabase.insert returns -1 when the row could not be inserted.
        long result = db.insert(TABLE_NAME, null, info.toContentValues());
        return (result != -1);
    }

    /**
     * 删除照片
     */

    public boolean removeLocalPhoto(String activityId, String classId) {
        // Deletes every row whose activity and class both match, so the result is true when one or
        // more rows went.
        int count = db.delete(TABLE_NAME, "activityid=? and classid=?", new String[] { activityId, classId});
        return (count > 0);
    }

    /**
     * 更新照片
     */

    public boolean updateLocalPhoto(LocalPhotoInfo info) {
        // The row is found by the info's own activityid and classid; zero matches leaves the table
        // unchanged and returns false rather than inserting.
        int count = db.update(TABLE_NAME, info.toContentValues(), "activityid=? and classid=?", new String[] { info.getActivityid(), info.getClassid()});
        return (count > 0);
    }

    /**
     * 获取指定本地拍照图片列表
     */

    public List<LocalPhotoInfo> getLocalPhotoInfoList(String classId) {
        // createdate is sorted as text, so the newest-first order holds only when dates are stored
        // in a format whose text order matches time order.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE classid=? ORDER BY CREATEDATE DESC";
        Cursor cursor = db.rawQuery(sql, new String[] { classId });
        List<LocalPhotoInfo> list = new ArrayList<>();
        while (cursor.moveToNext()) {

            // Columns are read by index from SELECT *, so this relies on the table's column order
            // matching the constructor's argument order.
            LocalPhotoInfo info = new LocalPhotoInfo(
                    cursor.getString(0),
                    cursor.getString(1),

                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),

                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),

                    cursor.getString(8),
                    cursor.getString(9)
                    );

            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * 获取最新的本地拍摄图片信息
     */
    public LocalPhotoInfo getLastLocalPhotoInfo() {
        // No class filter is applied, so this returns the newest row across all classes, or null
        // when the table is empty.
        String sql = "SELECT * FROM " + TABLE_NAME + " ORDER BY CREATEDATE DESC";
        Cursor cursor = db.rawQuery(sql, null);
        LocalPhotoInfo info = null;

        if (cursor.moveToNext()) {

            info = new LocalPhotoInfo(
                    cursor.getString(0),
                    cursor.getString(1),

                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),

                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),

                    cursor.getString(8),
                    cursor.getString(9)
                    );

        }
        cursor.close();
        return info;
    }

    public void closeDB() {
        db.close();
    }

}
