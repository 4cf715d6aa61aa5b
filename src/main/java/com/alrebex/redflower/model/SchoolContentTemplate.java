/*
 * Reusable upload text template with its ID.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

/**
 * 学校上传内容模板
 */
public class SchoolContentTemplate implements Serializable {
    public String id;                   //ID
    public String content;              //模板内容
}
