/*
 * Menu item with parent code, own code, name, link target, icon, type and English name.
 */
package com.alrebex.redflower.model;

import java.io.Serializable;

public class UserMenu implements Serializable {
    public String id;//			栏目ID
    public String parentCode;//			所属父栏目
    public String code;//			栏目编码
    public String name;//			栏目名称
    public String href;//			跳转链接
    public String icon;
    public int menuType;
    public String menuTypeName;
    public String enName;
}
