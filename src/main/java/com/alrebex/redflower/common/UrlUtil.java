/*
 * Holds the server endpoints as static strings, each built by joining HOST_ADDRESS with a path
 * under api/, covering areas such as login and user data, classes, albums and their categories,
 * flower and score activities, teams, messages and class culture. The strings are built once, when
 * the class initializes, in the order they are written, so HOST_ADDRESS is fixed before any
 * endpoint is built. Assigning HOST_ADDRESS or isTest afterwards changes none of the URLs already
 * built. UPDATECLASSACTIVITY and UPLOADPIC_FORCLASSFLOWER hold the same path, so both names reach
 * the same endpoint.
 */
package com.alrebex.redflower.common;

/**
 * Every field is public, static and not final, so a caller can replace a single endpoint at run
 * time without affecting the others, while replacing the host alone leaves every derived endpoint
 * unchanged.
 */
public class UrlUtil
{
    /**
     * This flag is read by the initializer below during class initialization. Because it is false
     * at that moment, the second default host, the non-test one, is used. Setting it to true later
     * has no effect on the host or on any endpoint.
     */
    public static boolean isTest=false;
    /**
     * When set, a JVM system property named redflower.host replaces both defaults. The value must
     * end with a slash, because every path below is appended directly and starts without one. For
     * example, with a base ending in a slash, USER_LOGIN becomes that base followed by
     * api/user/login. Without the trailing slash, the last segment of the base and api would run
     * together into one segment.
     */
    public static String HOST_ADDRESS=System.getProperty("redflower.host", isTest?"http://203.0.113.10:11080/ecc-test/":"http://203.0.113.10:11080/ecc-RLS/");
    //检查版本
    public static String CHECKVERSION=HOST_ADDRESS+"api/baseData/checkTeachApp";
    //登录
    public static String USER_LOGIN=HOST_ADDRESS+"api/user/login";
    //查询userinfo
    public static String USER_INFO=HOST_ADDRESS+"api/user/getById";
    //上传头像
    public static String USER_UPDATEPHOTO=HOST_ADDRESS+"api/user/updatePhoto";
    //修改密码
    public static String USER_UPDATEPASSWD=HOST_ADDRESS+"api/user/updatePassword";
    //首页数据
    public static String APPHOME_DATA=HOST_ADDRESS+"api/user/getTeacherAppHomeData";
     //鲜花来源
    public static String SCHOOL_FLOWERS=HOST_ADDRESS+"api/baseData/findSchoolSafflowers";
    //拍照获得鲜花模板
    public static String SCHOOL_PHOTOTEMPLATE=HOST_ADDRESS+"api/baseData/findSchoolPhotoTmplCategoryWithTmpl";
    //获得附加内容模板
    public static String SCHOOL_CONTENTTEMPLATE=HOST_ADDRESS+"api/baseData/findAttachContent";
    //查询班级
    public static String FIND_CLASSES=HOST_ADDRESS+"api/schoolclass/findTeacherSchoolclass";
    //查询班级详情
    public static String CLASS_INFO=HOST_ADDRESS+"api/schoolclass/getById";
    //获得消息
    public static String GETUSERMESSAGE=HOST_ADDRESS+"api/message/findUserAllMessage";
    //设置message已读
    public static String SETUSERMESSAGESTATUS=HOST_ADDRESS+"api/message/updateUserMessageRead";
    //查看message
    public static String OPENUSERMESSAGE=HOST_ADDRESS+"api/message/view";
    //班级相册上传照片
    public static String ALBUMADDPHOTO=HOST_ADDRESS+"api/activity/addSchoolActivity";
    //班级相册删除照片
    public static String DELETEFLOWER=HOST_ADDRESS+"api/activity/delete";
    //班级相册删除照片
    public static String DELETEATTACH=HOST_ADDRESS+"api/activity/deleteAttach";
    //班级相册补传照片
    public static String ALBUMUPDATEPHOTO=HOST_ADDRESS+"api/activity/updatePhoto";
    //相机拍照 更新描述
    public static String ALBUMUPDATEPHOTOTEXT=HOST_ADDRESS+"api/activity/updatePhotoText";
    //查询班级相册
    public static String CLASS_ALBUM=HOST_ADDRESS+"api/activity/findSchoolclassAlbum";
    //查看班级相册详情
    public static String ALBUM_DETAIL=HOST_ADDRESS+"api/activity/findSchoolclassAlbumDetail";
    //查询分类相册
    public static String ALBUM_CLASSIFYGROUP=HOST_ADDRESS+"api/attachClassify/findSchoolclassTeacherAttachClassify";
    //相册分类详情
    public static String ALBUM_DETAILNOCLASSIFY=HOST_ADDRESS+"api/attachClassify/findSchoolclassTeacherNoClassifyAttachs";
    //保存图片到子分类相册
    public static String SAVECHILDALBUM=HOST_ADDRESS+"api/attachClassify/saveAttachClassify";
    //删除子相册
    public static String DELCHILDALBUM=HOST_ADDRESS+"api/attachClassify/delete";
    //移出子相中的图片资源
    public static String REMOVECHILDALBUMPHOTO=HOST_ADDRESS+"api/attachClassify/removeClassifyAttach";
    //查询子相册详情
    public static String CHILDALBUM_DETAIL=HOST_ADDRESS+"api/attachClassify/findAttachClassifyDetail";
    //移动未分类图片到子相册
    public static String MOVEPHOTO2CHILDALBUM=HOST_ADDRESS+"api/attachClassify/moveAttachToClassify";
    //查询最新考勤状态
    public static String Student_SIGNINSTATUS=HOST_ADDRESS+"api/studentSignin/findSchoolclassStudentSigninStatus";
    //送花-学生列表
    public static String STUDENT_FINDFLOWER=HOST_ADDRESS+"api/schoolclass/findSchoolclassStudent";
    //送花-小组列表
    public static String GROUP_FINDFLOWER=HOST_ADDRESS+"api/team/findTeacherSchoolclassTeams";
    //获得小组成员
    public static String GROUP_FINDMEMBER=HOST_ADDRESS+"api/team/findTeamStudents";
    //获得个人鲜花评语
    public static String STUDENT_FINDFLOWERACTIVITY=HOST_ADDRESS+"api/activity/findStudentActivity";
    //获取小组鲜花评语
    public static String TEAM_FINDFLOWERACTIVITY=HOST_ADDRESS+"api/activity/findTeamActivity";
    //给个人添加鲜花
    public static String STUDENT_ADDACTIVITY=HOST_ADDRESS+"api/activity/addStudentActivity";
    //给小组添加鲜花
    public static String TEAM_ADDACTIVITY=HOST_ADDRESS+"api/activity/addTeamActivity";
    //给个人添加附加图片
    public static String UPDATESTUDENTACTIVITY=HOST_ADDRESS+"api/activity/updateStudentActivityPhoto";
    //给小组添加附加图片
    public static String UPDATETEAMACTIVITY=HOST_ADDRESS+"api/activity/updateTeamActivityPhoto";
    //给班级添加附件图片
    public static String UPDATECLASSACTIVITY=HOST_ADDRESS+"api/activity/updateAdminSchoolclassActivityPhoto";
    //获得鲜花详情
    public static String GETFLOWERDEATIL=HOST_ADDRESS+"api/activity/getById";
    //找到年级
    public static String FINDSCHOOLGRADE=HOST_ADDRESS+"api/school/findGradeYear";
    //根据年级找到班级
    public static String FINDCLASSFLOWERBYGRADE=HOST_ADDRESS+"api/schoolclass/findSchoolclassByGradeYear";
    //班级鲜花管理
    public static String SCHOOL_FLOWER_MANAGER=HOST_ADDRESS+"api/baseData/findSchoolClassSafflowers";
    //班级添加鲜花
    public static String ADDFLOWER_FORCLASS=HOST_ADDRESS+"api/activity/addAdminSchoolActivity";
    //班级获得鲜花编程
    public static String FINDFLOWER_FORCLASS=HOST_ADDRESS+"api/activity/findAdminSchoolActivity";
    //上传附加图片
    public static String UPLOADPIC_FORCLASSFLOWER=HOST_ADDRESS+"api/activity/updateAdminSchoolclassActivityPhoto";
    //查找班级成绩
    public static String FINDCLASSSCOREATTACH=HOST_ADDRESS+"api/schoolclass/findSchoolclassScoreAttach";
    //班级添加成绩
    public static String ADDSCORE_FORCLASS=HOST_ADDRESS+"api/activity/addSchoolclassScoreActivity";
    //班级添加成绩附加照片
    public static String UPLOADPIC_FORCLASSSCORE=HOST_ADDRESS+"api/activity/updateSchoolclassScoreActivityPhoto";
    //班级文化
    public static String GETCLASS_CULTURE=HOST_ADDRESS+"api/schoolclassTerm/getByTeacherId";
    //设置班级文化
    public static String SETCLASS_CULTURE=HOST_ADDRESS+"api/schoolclassTerm/update";

}
