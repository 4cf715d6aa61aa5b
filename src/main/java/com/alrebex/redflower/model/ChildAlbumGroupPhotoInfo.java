/*
 * Groups a list of photo attachments under a single date label.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;
import java.util.List;

/**
 * 分组相册分组信息
 */
public class ChildAlbumGroupPhotoInfo implements Serializable {

    public String groupDate;     //分组日期
    public List<PhotoAttachInfo> groupPhotos;
}
