/*
 * Opens, and on first use creates, the local SQLite file that records photos taken on this device
 * as one table whose columns all hold text. SQLiteOpenHelper calls onCreate only when the file has
 * no database yet, and stores the version given below.
 */
package com.alrebex.redflower.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地拍照信息数据库
 */
public class PhotosDBOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "localphotos.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
     * framework call onUpgrade on the next open.
     */
    private static final int DB_VERSION = 1;

    public PhotosDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The ten columns are in LocalPhotoInfo's constructor order, because PhotosDBManager reads
     * SELECT * rows by position 0 to 9.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS turns a run against a file that already has this table into a no-op
        // instead of an error.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PhotosDBManager.TABLE_NAME + " ("
                + LocalPhotoInfo.ACTIVITYID + " TEXT, "
                + LocalPhotoInfo.CLASSID + " TEXT, "
                + LocalPhotoInfo.CATEGORYID + " TEXT, "
                + LocalPhotoInfo.TEMPLATEID + " TEXT, "
                + LocalPhotoInfo.CONTENT + " TEXT, "
                + LocalPhotoInfo.ORIGINALPATH + " TEXT, "
                + LocalPhotoInfo.EDITPATH + " TEXT, "
                + LocalPhotoInfo.COMPOSEPATH + " TEXT, "
                + LocalPhotoInfo.CREATEDATE + " TEXT, "
                + LocalPhotoInfo.UPDATEDATE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
