/*
 * Home screen response; since it extends BaseModel, fromJson called on an instance parses straight
 * into this type.
 */
package com.alrebex.redflower.model;

import java.util.List;

public class HomeDataInfo extends BaseModel{
    public List<SchoolclassTerm> schoolclassTerms;
    public List<UserMenu> userMenus;
    public List<UserRole> userRoles;
    public int unhandlerCheckCount;
    public int unreadMessageCount;

    public String importantMessage;
    public List<MessageInfo> homeMessages;
}
