/*
 * Photo template group for a school with its template IDs as a string, the template objects and a
 * target type.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;
import java.util.List;

public class SchoolPhotoTemplate implements Serializable {

    public String id;									//照片形象组ID
    public String schoolId;								//所属学校ID
    public String name;									//照片模板组名称
    public String tmplIds;								//包含模板ID集合
    public List<PhotoTemplate> tmpls;                   //包含模板

    /**
     * Stored as a raw integer code.
     */
    public int targetType;								//适用对象

}
