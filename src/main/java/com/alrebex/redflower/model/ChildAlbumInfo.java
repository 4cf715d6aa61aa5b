package com.alrebex.redflower.model;

import java.io.Serializable;

/**
 * 子相册
 */
public class ChildAlbumInfo implements Serializable {
    public String id;				//ID
    public String cover;				//封面图片
    public String name;				//名称

    /**
     * Same name as the tmplCategoryId field in PhotoAttachInfo.
     */
    public String tmplCategoryId;     //照片模板栏目ID

    public int number;
    public String createDate;		//创建时间
    public String updateDate;		//更新时间

}
