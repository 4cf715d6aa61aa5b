/*
 * Holds one locally cached photo record as plain strings and turns it into ContentValues keyed by
 * the column-name constants, which PhotosDBManager uses for inserts and updates. Reads in
 * PhotosDBManager rebuild instances through the ten-argument constructor by column position, so
 * that argument order must follow the table's column order.
 */
package com.alrebex.redflower.db;

import android.content.ContentValues;

/**
 * 本地拍照信息缓存
 */
public class LocalPhotoInfo {
    /**
     * These constants are the exact keys written by toContentValues and must match the table's
     * column names; activityid and classid together also form the match condition used for deletes
     * and updates.
     */
    public static final String ACTIVITYID = "activityid";
    public static final String CLASSID = "classid";
    public static final String CATEGORYID = "categoryid";
    public static final String TEMPLATEID = "templateid";
    public static final String CONTENT = "content";
    public static final String ORIGINALPATH = "originalpath";
    public static final String EDITPATH = "editpath";
    public static final String COMPOSEPATH = "composepath";
    public static final String CREATEDATE = "createdate";
    public static final String UPDATEDATE = "updatedate";

    private String activityid;       //活动ID
    private String classid;       //班级ID

    private String categoryid;         //照片的相册栏目ID

    private String templateid;        //使用的照片形象ID
    private String content;           //上传的内容

    private String originalpath;      //原图的本地存储路径
    private String editpath;          //编辑图的本地存储路径
    private String composepath;       //合成图的本地存储路径

    private String createdate;      //创建日期
    private String updatedate;      //本地数据更新的日期

    /**
     * Only activityid and content have setters; every other field is fixed once the constructor
     * runs.
     */
    public String getActivityid() {
        return activityid;
    }

    public void setActivityid(String activityid) {
        this.activityid = activityid;
    }

    public String getClassid() {
        return classid;
    }

    public String getCategoryid() {
        return categoryid;
    }

    public String getTemplateid() {
        return templateid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOriginalpath() {
        return originalpath;
    }

    public String getEditpath() {
        return editpath;
    }

    public String getComposepath() {
        return composepath;
    }

    public String getCreatedate() {
        return createdate;
    }

    public String getUpdatedate() {
        return updatedate;
    }

    /**
     * Argument order is activityid, classid, categoryid, templateid, content, the three paths,
     * createdate, updatedate; database reads pass cursor columns 0 to 9 in this same order.
     */
    public LocalPhotoInfo(String activityid, String classid, String categoryid, String templateid, String content,
                          String originalpath, String editpath, String composepath, String createdate, String updatedate) {
        this.activityid = activityid;
        this.classid = classid;

        this.categoryid = categoryid;
        this.templateid = templateid;
        this.content = content;
        this.originalpath = originalpath;
        this.editpath = editpath;
        this.composepath = composepath;

        this.createdate = createdate;
        this.updatedate = updatedate;
    }

    /**
     * Every field is put, null ones included, so an update through this map also overwrites
     * columns with null and rewrites the activityid and classid keys themselves.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put(ACTIVITYID, activityid);
        values.put(CLASSID, classid);
        values.put(CATEGORYID, categoryid);
        values.put(TEMPLATEID, templateid);
        values.put(CONTENT, content);
        values.put(ORIGINALPATH, originalpath);
        values.put(EDITPATH, editpath);
        values.put(COMPOSEPATH, composepath);
        values.put(CREATEDATE, createdate);
        values.put(UPDATEDATE, updatedate);

        return values;
    }

}
