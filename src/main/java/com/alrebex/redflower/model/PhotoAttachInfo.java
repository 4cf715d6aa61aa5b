/*
 * Photo attachment record linking one uploaded photo to its flower, activity, category and
 * template category, with its upload text and timestamps.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

/**
 * 照片附件信息
 */
public class PhotoAttachInfo implements Serializable {
    public String attachId;				  //ID

    public String safflowerId;            //附件所属活动的红花ID
    public String activityId;             //附件所属活动ID
    public String classifyId;             //附件所属分类ID
    public String tmplCategoryId;         //附件照片模板栏目ID
    public String title;                  //活动名称
    public String content;                //上传的内容

    /**
     * Three addresses are kept per photo: the original, the composed image and a thumbnail of the
     * composed image.
     */
    public String imageOriginal;            //照片原图地址
    public String imageCompose;				//照片合成地址
    public String imageCut;          		//合成照片缩略图地址

    public String createDate;		      //创建时间
    public String updateDate;		      //更新时间

    /**
     * Defaults to false.
     */
    public boolean checked;
}
