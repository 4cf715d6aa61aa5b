/*
 * Album record with owning school, cover image, name, counts, sort position and timestamps.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

public class AlbumInfo implements Serializable{

    public String id;				//ID
    public String schoolId;			//所属学校ID
    public String cover;				//封面图片
    public String name;				//名称
    public int number;
    public int photoNumber;
    public int sortIndex;
    public String createDate;		//创建时间
    public String updateDate;		//更新时间

}
