/*
 * Message record with titles, content, importance, display location and dates.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

public class MessageInfo implements Serializable {

    public String id;
    public String schoolId;
    public String cover;

    public String title;
    public String content;

    /**
     * Several fields are package-private with no accessors; Gson still fills them from JSON by
     * reflection, but code outside this package cannot read them.
     */
    boolean isNewRecord;
    int importantLevel;
    public String importantLevelText;
    int showLocation;
    public String showLocationText;

    public String createDate;
    public String updateDate;
    public String publishDate;

    boolean isRead;
}
