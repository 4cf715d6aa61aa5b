package com.alrebex.redflower.model;

import java.io.Serializable;

public class SchoolSafflower implements Serializable {

    /**
     * Every image field is held as a string, unparsed.
     */
    public String id;    //红花ID
    public String schoolId;//所属学校ID

    public String name;//名称
    public String logo;//LOGO图片
    public String defaultIco;//默认图片
    public String photoIco;//红花图标
    public String noPhotoIco;//灰色花图标
}
