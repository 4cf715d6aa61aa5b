/*
 * Holds the logged-in session in static fields that every screen reads and writes directly: the
 * user, the home data, the current class or grade with their lists, the role fields, and the
 * flower, photo and content template lists. Each list setter stores the caller's list object
 * itself, so later changes to that list show here. Lookups walk those lists. IsClassTeacher
 * matches the current class and user against homeDataInfo. The URL builders read the current
 * class, grade and user, and put an empty string in place of any that is null, so a URL is still
 * returned.
 */
package com.alrebex.redflower.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.ClassInfo;
import com.alrebex.redflower.model.GradeYear;
import com.alrebex.redflower.model.HomeDataInfo;
import com.alrebex.redflower.model.SchoolContentTemplate;
import com.alrebex.redflower.model.SchoolPhotoTemplate;
import com.alrebex.redflower.model.SchoolSafflower;
import com.alrebex.redflower.model.SchoolclassTerm;
import com.alrebex.redflower.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录后的全局数据。The fields live for the process only; the role, class index and grade index
 * are also kept in SharedPreferences so they survive a restart.
 */
public class FLStorageUtil {
    /**
     * One private preferences file backs every getter and setter below; renaming it or a key loses
     * the values stored before.
     */
    private static final String PREFS_NAME = "redflower";
    private static final String KEY_ROLETYPE = "roleType";
    private static final String KEY_CLASSINDEX = "classIndex";
    private static final String KEY_GRADEINDEX = "gradeIndex";

    /**
     * Null until assigned elsewhere; IsClassTeacher and the URL helpers test it before reading it.
     */
    public static UserInfo userInfo = null;
    public static HomeDataInfo homeDataInfo = null;

    //当前班级(老师)
    public static ClassInfo classInfo = null;
    /**
     * Starts empty rather than null, so callers can iterate it before a setter runs.
     */
    public static List<ClassInfo> classInfoList = new ArrayList<>();
    //当前年级(行政)
    public static GradeYear gradeYear = null;
    public static List<GradeYear> gradeYearList = new ArrayList<>();

    //当前角色 0:老师 1:行政
    public static int roleType = 0;
    //拥有的角色 0:老师 1:行政 2:都有
    public static int roleValue = 0;
    //1:行政送班级评分(BJPFB)
    public static int userAction = 0;

    /**
     * Both safflower lists, this one and the next, must stay non-null, since findSafflower
     * iterates them without a check; pass an empty list rather than null.
     */
    public static List<SchoolSafflower> schoolSafflowerList = new ArrayList<>();
    public static List<SchoolSafflower> adminSchoolSafflowerList = new ArrayList<>();
    public static List<SchoolPhotoTemplate> schoolPhotoTemplateList = new ArrayList<>();
    public static List<SchoolContentTemplate> contentTemplateList = new ArrayList<>();

    /**
     * The application context is used, so any Context passed in reaches the same file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored role, or -1 when none has been stored yet.
     */
    public static int getRoleType(Context context) {
        // The -1 default tells a role that was never stored apart from role 0, the teacher.
        return getPreferences(context).getInt(KEY_ROLETYPE, -1);
    }

    /**
     * Stores the role and makes it the current roleType.
     */
    public static void setRoleType(Context context, int type) {
        // The field is set before the write, and apply() updates the in-memory preferences at once
        // and writes to disk later, so getRoleType returns the new value straight away.
        roleType = type;
        getPreferences(context).edit().putInt(KEY_ROLETYPE, type).apply();
    }

    public static int getClassIndex(Context context) {
        // Defaults to 0, the first entry; callers must check it against classInfoList's size,
        // which may have shrunk since the index was stored.
        return getPreferences(context).getInt(KEY_CLASSINDEX, 0);
    }

    public static void setClassIndex(Context context, int index) {
        getPreferences(context).edit().putInt(KEY_CLASSINDEX, index).apply();
    }

    public static int getGradeIndex(Context context) {
        return getPreferences(context).getInt(KEY_GRADEINDEX, 0);
    }

    public static void setGradeIndex(Context context, int index) {
        getPreferences(context).edit().putInt(KEY_GRADEINDEX, index).apply();
    }

    public static void setClassList(List<ClassInfo> list) {
        classInfoList = list;
    }

    public static void setGradeYearList(List<GradeYear> list) {
        gradeYearList = list;
    }

    public static void setSchoolSafflowerList(List<SchoolSafflower> list) {
        schoolSafflowerList = list;
    }

    public static void setAdminSchoolSafflowerList(List<SchoolSafflower> list) {
        adminSchoolSafflowerList = list;
    }

    public static void setSchoolPhotoTemplateList(List<SchoolPhotoTemplate> list) {
        schoolPhotoTemplateList = list;
    }

    public static void setContentTemplateList(List<SchoolContentTemplate> list) {
        contentTemplateList = list;
    }

    /**
     * 按ID查找学校的红花, null when not found.
     */
    public static SchoolSafflower getSafflower(String safflowerId) {
        return findSafflower(schoolSafflowerList, safflowerId);
    }

    /**
     * 按ID查找行政的红花, null when not found.
     */
    public static SchoolSafflower getAdminSafflower(String safflowerId) {
        return findSafflower(adminSchoolSafflowerList, safflowerId);
    }

    /**
     * Returns the first element whose id equals safflowerId, so with duplicate ids the earlier one
     * wins. A null safflowerId matches nothing, but an element with a null id throws.
     */
    private static SchoolSafflower findSafflower(List<SchoolSafflower> list, String safflowerId) {
        for (SchoolSafflower safflower : list) {
            if (safflower.id.equals(safflowerId)) {
                return safflower;
            }
        }
        return null;
    }

    /**
     * 是否是当前班级的班主任: homeDataInfo.schoolclassTerms holds this class with this user as its
     * teacher.
     */
    public static boolean IsClassTeacher() {
        // Any missing piece of session data gives false rather than an exception.
        if (homeDataInfo == null || homeDataInfo.schoolclassTerms == null || userInfo == null || classInfo == null) {
            return false;
        }
        for (SchoolclassTerm term : homeDataInfo.schoolclassTerms) {
            // Class and teacher must match on the same term; a term for this class with another
            // teacher, or this user's term in another class, does not count.
            if (classInfo.id != null && classInfo.id.equals(term.schoolClassId)
                    && userInfo.id != null && userInfo.id.equals(term.schoolClassTeacherId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 排行榜: the class's students for a teacher, the grade's classes for an administrator.
     */
    public static String getRankingUrl() {
        // Any roleType other than 0, not only 1, takes the administrator branch. With class id 101
        // the result is HOST_ADDRESS + "h5/ranking?schoolclassId=101"; values are inserted without
        // URL encoding.
        if (roleType == 0) {
            return UrlUtil.HOST_ADDRESS + "h5/ranking?schoolclassId=" + classId();
        }
        return UrlUtil.HOST_ADDRESS + "h5/ranking?gradeYear=" + gradeYearValue() + "&schoolId=" + schoolId();
    }

    /**
     * 班级成员 for a teacher, 使用情况 for an administrator.
     */
    public static String getClassMemberORTeacherUseUrl() {
        if (roleType == 0) {
            return UrlUtil.HOST_ADDRESS + "h5/classMember?schoolclassId=" + classId();
        }
        return UrlUtil.HOST_ADDRESS + "h5/teacherUse?gradeYear=" + gradeYearValue() + "&schoolId=" + schoolId();
    }

    /**
     * 我的勋章 of the class teacher in the current class.
     */
    public static String getMedalUrl() {
        // With no user, the teacherId parameter is left empty, but the URL is still built.
        return UrlUtil.HOST_ADDRESS + "h5/medal?teacherId=" + (userInfo != null ? userInfo.id : "")
                + "&schoolclassId=" + classId();
    }

    private static String classId() {
        return classInfo != null ? classInfo.id : "";
    }

    private static String gradeYearValue() {
        return gradeYear != null ? String.valueOf(gradeYear.gradeYear) : "";
    }

    private static String schoolId() {
        return userInfo != null ? userInfo.schoolId : "";
    }
}
