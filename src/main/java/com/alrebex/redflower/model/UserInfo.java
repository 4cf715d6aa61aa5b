package com.alrebex.redflower.model;

public class UserInfo extends BaseModel {
    /**
     * A fixed name, unlike SafflowerGroupInfo.key, which varies with its argument.
     */
    public static final String key = "UserInfo.key";

    /**
     * Extends BaseModel, so fromJson on a UserInfo returns a UserInfo on success, with these
     * fields matched by name.
     */
    public String id;                      // 编号
    public String schoolId;						// 所属学校ID
    public String account;					 // 登录名
    public String name;							// 姓名
    public String password;						// 密码
    public String phone;							// 手机
    public String email;							// 邮箱
    public String photo;							// 照片
    public String schoolName;							//学校名称
    public String schoolLogo;							//学校LOGO
    public int userType;						    //用户类型
    public boolean admin;                       // 是否管理员
    public boolean isNewRecord;
    public String remarks;						// 备注信息
}
