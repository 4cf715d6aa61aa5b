/*
 * Photo template record with an original image, composing template image, thumbnail and name.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

/**
 * 照片形象
 */
public class PhotoTemplate implements Serializable {

    public String id;									//照片形象ID
    public String imageOriginal;			//原图地址
    public String imagePhotograph;			//合成模板
    public String imageThumbnail;			//缩略图
    public String name;							//名称

}
