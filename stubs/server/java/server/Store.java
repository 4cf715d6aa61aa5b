// A small working replacement for the school's backend, written for this app:
// the state in memory (loaded from data/seed.json) and every call the app makes.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    /** busiType of an activity. */
    static final int ALBUM = 0, STUDENT = 1, TEAM = 2, CLASS = 3, SCORE = 4;

    static final class School { String id, name, logo, termId; }
    static final class Version { int versionCode; String apk; }
    static final class Role { String id; int powerBusiType, powerBusiId; }
    static final class Menu { String id, parentCode, code, name, href, icon; int menuType; String menuTypeName, enName; }
    static final class User {
        String id, account, password, name, phone, email, photo, remarks;
        int userType;
        boolean admin;
        List<String> classIds = new ArrayList<>();
        List<Role> roles = new ArrayList<>();
        List<Menu> menus = new ArrayList<>();
    }
    static final class Grade { int gradeYear; String gradeName; }
    static final class Clazz { String id, name, fullName, gradeYearName; int gradeYear; }
    static final class Student { String id, classId, name, sortCode, portrait; }
    static final class Team { String id, classId, name, termId; List<String> memberIds = new ArrayList<>(); }
    static final class Flower { String id, name, logo, defaultIco, photoIco, noPhotoIco; }
    static final class Tmpl { String id, name, imageOriginal, imagePhotograph, imageThumbnail; }
    static final class Category { String id, name; int targetType; List<Tmpl> tmpls = new ArrayList<>(); }
    static final class Caption { String id, content; }
    static final class Message {
        String id, title, content, cover, importantLevelText, showLocationText, createDate;
        int importantLevel, showLocation;
    }
    static final class Term {
        String id, schoolClassId, schoolClassTeacherId, termId;
        String schoolClassConvention, schoolClassTeacherWord, schoolClassPhoto;
    }
    static final class Attach {
        String attachId, tmplCategoryId, classifyId, content, imageOriginal, imageCut, imageCompose, createDate, updateDate;
    }
    /** A flower (student, team or class), a weekly class score, or an album photo; at most one photo each. */
    static final class Activity {
        String id, classId, teacherId, busiId, safflowerId, createDate, updateDate;
        int busiType;
        Integer score;
        Attach attach;
    }
    /** A child album of one teacher, class and photo-template category. */
    static final class Classify { String id, name, tmplCategoryId, schoolclassId, teacherId, createDate, updateDate; }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    // ---- the seed (field names are the keys of data/seed.json)
    School school;
    Version version;
    List<User> users = new ArrayList<>();
    List<Grade> grades = new ArrayList<>();
    List<Clazz> classes = new ArrayList<>();
    List<Student> students = new ArrayList<>();
    List<Team> teams = new ArrayList<>();
    List<Flower> safflowers = new ArrayList<>();
    List<Flower> classSafflowers = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    List<Caption> captions = new ArrayList<>();
    List<Message> messages = new ArrayList<>();
    /** "messageId:userId" of the messages a user has read. */
    List<String> readMessages = new ArrayList<>();
    List<Term> terms = new ArrayList<>();
    List<Activity> activities = new ArrayList<>();
    List<Classify> classifies = new ArrayList<>();

    private transient long nextId = 10001;
    private transient Path uploadDir;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static Store load(Path seed, Path uploadDir) throws IOException {
        Store s = GSON.fromJson(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8), Store.class);
        s.uploadDir = uploadDir;
        for (Message m : s.messages) {
            m.createDate = date(m.createDate);
        }
        for (Activity a : s.activities) {
            a.createDate = date(a.createDate);
            a.updateDate = a.updateDate == null ? a.createDate : date(a.updateDate);
            if (a.attach != null) {
                a.attach.createDate = a.attach.createDate == null ? a.createDate : date(a.attach.createDate);
                a.attach.updateDate = a.attach.updateDate == null ? a.attach.createDate : date(a.attach.updateDate);
            }
        }
        for (Classify c : s.classifies) {
            c.createDate = date(c.createDate);
            c.updateDate = c.updateDate == null ? c.createDate : date(c.updateDate);
        }
        return s;
    }

    /**
     * "today-3 08:30:00" becomes that time 3 days ago. "today 08:30:00" becomes a time of today
     * that has already passed: the time of day is scaled into the part of today before now, which
     * keeps the seeded order and keeps seeded items out of the future. Other text is kept.
     */
    private static String date(String s) {
        if (s == null || !s.startsWith("today")) {
            return s;
        }
        String[] parts = s.split(" ");
        long back = parts[0].length() > 5 ? Long.parseLong(parts[0].substring(6)) : 0;
        LocalTime time = parts.length > 1 ? LocalTime.parse(parts[1]) : LocalTime.MIDNIGHT;
        if (back == 0) {
            time = LocalTime.ofSecondOfDay((long) time.toSecondOfDay() * LocalTime.now().toSecondOfDay() / 86400);
        }
        return LocalDateTime.of(LocalDate.now().minusDays(back), time).format(TIME);
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static boolean isToday(String d) {
        return d.startsWith(LocalDate.now().toString());
    }

    private static boolean isThisWeek(String d) {
        LocalDate day = LocalDate.parse(d.substring(0, 10));
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        return !day.isBefore(monday) && day.isBefore(monday.plusDays(7));
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    // ---- replies

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object o) {
        return json(200, o);
    }

    private static Reply ok(String tag) {
        return json(m("error", 0, "tag", tag));
    }

    private static Reply fail(String msg) {
        return json(m("error", 1, "errorMsg", msg));
    }

    private static Reply status(int status, String msg) {
        return json(status, m("error", 1, "errorMsg", msg));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String s(String v) {
        return v == null ? "" : v;
    }

    private static List<String> split(String ids) {
        List<String> out = new ArrayList<>();
        for (String id : s(ids).split(",")) {
            if (!id.trim().isEmpty()) {
                out.add(id.trim());
            }
        }
        return out;
    }

    // ---- lookups

    User user(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    private User userByAccount(String account) {
        for (User u : users) if (u.account.equals(account)) return u;
        return null;
    }

    Clazz clazz(String id) {
        for (Clazz c : classes) if (c.id.equals(id)) return c;
        return null;
    }

    private Student student(String id) {
        for (Student st : students) if (st.id.equals(id)) return st;
        return null;
    }

    private Team team(String id) {
        for (Team t : teams) if (t.id.equals(id)) return t;
        return null;
    }

    private static Flower kind(List<Flower> set, String id) {
        for (Flower k : set) if (k.id.equals(id)) return k;
        return null;
    }

    Message message(String id) {
        for (Message msg : messages) if (msg.id.equals(id)) return msg;
        return null;
    }

    private Term termOfClass(String classId) {
        for (Term t : terms) if (t.schoolClassId.equals(classId)) return t;
        return null;
    }

    private Activity activity(String id) {
        for (Activity a : activities) if (a.id.equals(id)) return a;
        return null;
    }

    private Activity activityOfAttach(String attachId) {
        for (Activity a : activities) if (a.attach != null && a.attach.attachId.equals(attachId)) return a;
        return null;
    }

    private Classify classify(String id) {
        for (Classify c : classifies) if (c.id.equals(id)) return c;
        return null;
    }

    // ---- queries shared by several calls

    private static final Comparator<Activity> OLDEST_FIRST =
            Comparator.comparing((Activity a) -> a.createDate).thenComparing(a -> Long.parseLong(a.id));
    private static final Comparator<Activity> NEWEST_PHOTO_FIRST =
            Comparator.comparing((Activity a) -> a.attach.createDate).thenComparing(a -> Long.parseLong(a.attach.attachId)).reversed();

    /** The flowers in a student's list: the student's own and those of the student's teams. */
    private List<Activity> studentFlowers(Student st, boolean todayOnly) {
        List<Activity> out = new ArrayList<>();
        for (Activity a : activities) {
            boolean mine = a.busiType == STUDENT && a.busiId.equals(st.id)
                    || a.busiType == TEAM && team(a.busiId) != null && team(a.busiId).memberIds.contains(st.id);
            if (mine && (!todayOnly || isToday(a.createDate))) out.add(a);
        }
        out.sort(OLDEST_FIRST);
        return out;
    }

    private List<Activity> flowersOf(int busiType, String busiId, int period) {
        List<Activity> out = new ArrayList<>();
        for (Activity a : activities) {
            if (a.busiType == busiType && a.busiId.equals(busiId)
                    && (period == 0 || period == 1 && isToday(a.createDate) || period == 2 && isThisWeek(a.createDate))) {
                out.add(a);
            }
        }
        out.sort(OLDEST_FIRST);
        return out;
    }

    private Activity weekScore(String classId) {
        for (Activity a : activities) {
            if (a.busiType == SCORE && a.busiId.equals(classId) && isThisWeek(a.createDate)) return a;
        }
        return null;
    }

    /** Photos of a class (any activity), optionally of one category, newest first. */
    private List<Activity> classPhotos(String classId, String categoryId) {
        List<Activity> out = new ArrayList<>();
        for (Activity a : activities) {
            if (a.attach != null && a.classId.equals(classId) && (empty(categoryId) || categoryId.equals(a.attach.tmplCategoryId))) {
                out.add(a);
            }
        }
        out.sort(NEWEST_PHOTO_FIRST);
        return out;
    }

    private List<Activity> members(String classifyId) {
        List<Activity> out = new ArrayList<>();
        for (Activity a : activities) {
            if (a.attach != null && classifyId.equals(a.attach.classifyId)) out.add(a);
        }
        out.sort(NEWEST_PHOTO_FIRST);
        return out;
    }

    private static int photos(List<Activity> list) {
        int n = 0;
        for (Activity a : list) if (a.attach != null) n++;
        return n;
    }

    private static String thumb(Attach t) {
        return !empty(t.imageCompose) ? t.imageCompose : !empty(t.imageCut) ? t.imageCut : s(t.imageOriginal);
    }

    // ---- wire shapes

    private Map<String, Object> userJson(User u) {
        return m("error", 0, "id", u.id, "schoolId", school.id, "account", u.account, "name", u.name, "phone", u.phone,
                "email", u.email, "photo", s(u.photo), "schoolName", school.name, "schoolLogo", school.logo,
                "userType", u.userType, "admin", u.admin, "isNewRecord", false, "remarks", s(u.remarks));
    }

    private Map<String, Object> classJson(Clazz c) {
        return m("id", c.id, "schoolId", school.id, "name", c.name, "fullName", c.fullName,
                "gradeYearName", c.gradeYearName, "gradeYear", c.gradeYear);
    }

    private Map<String, Object> classFlowerJson(Clazz c) {
        Map<String, Object> map = classJson(c);
        map.put("safflowerNums", m("weekNum", flowersOf(CLASS, c.id, 2).size()));
        Activity score = weekScore(c.id);
        if (score != null) {
            map.put("currWeekScore", String.valueOf(score.score));
            map.put("currWeekScoreActivityId", score.id);
            map.put("currWeekScoreActivityAttach", score.attach == null ? null : attachJson(score));
        }
        return map;
    }

    private Map<String, Object> kindJson(Flower k) {
        return m("id", k.id, "schoolId", school.id, "name", k.name, "logo", k.logo, "defaultIco", k.defaultIco,
                "photoIco", k.photoIco, "noPhotoIco", k.noPhotoIco);
    }

    private static Map<String, Object> studentJson(Student st) {
        return m("id", st.id, "name", st.name, "portrait", st.portrait, "sortCode", st.sortCode);
    }

    private String title(Activity a) {
        Flower k = kind(a.busiType == CLASS ? classSafflowers : safflowers, s(a.safflowerId));
        return k != null ? k.name : a.busiType == SCORE ? "班级评分" : "班级相册";
    }

    /** PhotoAttachInfo of an activity that has a photo. */
    private Map<String, Object> attachJson(Activity a) {
        Attach t = a.attach;
        return m("attachId", t.attachId, "safflowerId", s(a.safflowerId), "activityId", a.id, "classifyId", s(t.classifyId),
                "tmplCategoryId", s(t.tmplCategoryId), "title", title(a), "content", s(t.content),
                "imageOriginal", s(t.imageOriginal), "imageCompose", s(t.imageCompose), "imageCut", s(t.imageCut),
                "createDate", t.createDate, "updateDate", t.updateDate);
    }

    /** FlowerDetailInfo: the flower, with its photo's fields when it has one (attachId "" otherwise). */
    private Map<String, Object> flowerJson(Activity a) {
        Map<String, Object> map = a.attach != null ? attachJson(a)
                : m("attachId", "", "safflowerId", s(a.safflowerId), "activityId", a.id, "title", title(a));
        map.put("createDate", a.createDate);
        map.put("updateDate", a.updateDate);
        map.put("safflowerDate", a.createDate);
        map.put("busiType", a.busiType);
        map.put("busiId", a.busiId);
        return map;
    }

    private List<Object> flowerList(List<Activity> list) {
        List<Object> out = new ArrayList<>();
        for (Activity a : list) out.add(flowerJson(a));
        return out;
    }

    private List<Object> attachList(List<Activity> list) {
        List<Object> out = new ArrayList<>();
        for (Activity a : list) out.add(attachJson(a));
        return out;
    }

    private Map<String, Object> childJson(Classify c) {
        List<Activity> in = members(c.id);
        return m("id", c.id, "name", c.name, "cover", in.isEmpty() ? "" : thumb(in.get(0).attach),
                "tmplCategoryId", c.tmplCategoryId, "number", in.size(), "createDate", c.createDate, "updateDate", c.updateDate);
    }

    private boolean isRead(Message msg, User u) {
        return u != null && readMessages.contains(msg.id + ":" + u.id);
    }

    private Map<String, Object> messageJson(Message msg, User u) {
        return m("id", msg.id, "schoolId", school.id, "cover", s(msg.cover), "title", msg.title, "content", msg.content,
                "isNewRecord", false, "importantLevel", msg.importantLevel, "importantLevelText", msg.importantLevelText,
                "showLocation", msg.showLocation, "showLocationText", msg.showLocationText, "createDate", msg.createDate,
                "updateDate", msg.createDate, "publishDate", msg.createDate, "isRead", isRead(msg, u));
    }

    private List<Message> messagesNewestFirst() {
        List<Message> out = new ArrayList<>(messages);
        out.sort(Comparator.comparing((Message msg) -> msg.createDate).reversed());
        return out;
    }

    private Map<String, Object> cultureJson(Term t) {
        return m("id", t.id, "schoolClassId", t.schoolClassId, "schoolClassConvention", s(t.schoolClassConvention),
                "schoolClassPhoto", s(t.schoolClassPhoto), "schoolClassTeacherWord", s(t.schoolClassTeacherWord));
    }

    // ---- uploads

    /** Keeps an uploaded file and returns its path relative to the base URL ("upload/<name>"). */
    private String save(Form.Part p, String what) throws IOException {
        byte[] d = p.data;
        String ext = d.length > 3 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8 ? "jpg"
                : d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G' ? "png"
                : p.filename.contains(".") ? p.filename.substring(p.filename.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "") : "bin";
        String name = newId() + "_" + what + "." + ext;
        Files.write(uploadDir.resolve(name), d);
        return "upload/" + name;
    }

    private static boolean hasPhoto(Form f) {
        return f.files.containsKey("imageOriginal") || f.files.containsKey("imageCut") || f.files.containsKey("imageCompose");
    }

    /** Creates or replaces the photo of an activity from the three image parts of an upload. */
    private void setAttach(Activity a, Form f) throws IOException {
        Attach t = a.attach;
        String time = now();
        if (t == null) {
            t = new Attach();
            t.attachId = newId();
            t.classifyId = "";
            t.createDate = time;
            a.attach = t;
        }
        t.tmplCategoryId = !empty(f.get("tmplCategoryId")) ? f.get("tmplCategoryId")
                : !empty(t.tmplCategoryId) ? t.tmplCategoryId : categories.get(0).id;
        t.content = s(f.get("content"));
        Form.Part p;
        if ((p = f.files.get("imageOriginal")) != null) t.imageOriginal = save(p, "original");
        if ((p = f.files.get("imageCut")) != null) t.imageCut = save(p, "cut");
        if ((p = f.files.get("imageCompose")) != null) t.imageCompose = save(p, "compose");
        t.updateDate = time;
    }

    private Activity newActivity(int busiType, String busiId, String classId, String teacherId, String safflowerId) {
        Activity a = new Activity();
        a.id = newId();
        a.busiType = busiType;
        a.busiId = busiId;
        a.classId = classId;
        a.teacherId = teacherId;
        a.safflowerId = safflowerId;
        a.createDate = a.updateDate = now();
        activities.add(a);
        return a;
    }

    // ---- the calls

    /** Answers one call (path relative to the base URL), or null when the path is no call. */
    Reply call(String path, Form f) throws IOException {
        switch (path) {
            case "api/baseData/checkTeachApp": {
                int installed;
                try {
                    installed = Integer.parseInt(s(f.get("apkVersion")).trim());
                } catch (NumberFormatException e) {
                    installed = 0;
                }
                return ok(installed < version.versionCode ? version.apk : "");
            }
            case "api/user/login": {
                if (empty(f.get("account")) || empty(f.get("password"))) return fail("请输入账号和密码");
                User u = userByAccount(f.get("account"));
                if (u == null) return fail("账号不存在");
                if (!u.password.equals(f.get("password"))) return fail("密码错误");
                return ok(u.id);
            }
            case "api/user/getById": {
                User u = user(f.get("id"));
                return u == null ? status(404, "用户不存在") : json(userJson(u));
            }
            case "api/user/updatePhoto": {
                User u = userByAccount(f.get("account"));
                if (u == null) return fail("用户不存在");
                if (!f.files.containsKey("photo")) return fail("没有上传照片");
                u.photo = save(f.files.get("photo"), "photo");
                return ok(u.photo);
            }
            case "api/user/updatePassword": {
                User u = userByAccount(f.get("account"));
                if (u == null) return fail("用户不存在");
                if (!u.password.equals(f.get("password"))) return fail("原密码错误");
                if (empty(f.get("newPassword"))) return fail("新密码不能为空");
                u.password = f.get("newPassword");
                return ok(null);
            }
            case "api/user/getTeacherAppHomeData": {
                User u = user(f.get("userId"));
                if (u == null) return status(404, "用户不存在");
                List<Object> termList = new ArrayList<>();
                for (Term t : terms) {
                    if (u.classIds.contains(t.schoolClassId) || u.id.equals(t.schoolClassTeacherId)) {
                        Clazz c = clazz(t.schoolClassId);
                        termList.add(m("schoolClassName", c == null ? "" : c.name, "schoolClassId", t.schoolClassId,
                                "schoolClassTeacherId", s(t.schoolClassTeacherId), "schoolId", school.id, "termId", t.termId));
                    }
                }
                List<Object> banner = new ArrayList<>();
                int unread = 0;
                for (Message msg : messagesNewestFirst()) {
                    if (msg.showLocation == 1) banner.add(messageJson(msg, u));
                    if (!isRead(msg, u)) unread++;
                }
                return json(m("error", 0, "schoolclassTerms", termList, "userMenus", u.menus, "userRoles", u.roles,
                        "unhandlerCheckCount", 0, "unreadMessageCount", unread, "importantMessage", "", "homeMessages", banner));
            }
            case "api/baseData/findSchoolSafflowers":
            case "api/baseData/findSchoolClassSafflowers": {
                List<Object> out = new ArrayList<>();
                for (Flower k : path.endsWith("ClassSafflowers") ? classSafflowers : safflowers) out.add(kindJson(k));
                return json(out);
            }
            case "api/baseData/findSchoolPhotoTmplCategoryWithTmpl": {
                List<Object> out = new ArrayList<>();
                for (Category c : categories) {
                    List<String> ids = new ArrayList<>();
                    for (Tmpl t : c.tmpls) ids.add(t.id);
                    out.add(m("id", c.id, "schoolId", school.id, "name", c.name, "tmplIds", String.join(",", ids),
                            "tmpls", c.tmpls, "targetType", c.targetType));
                }
                return json(out);
            }
            case "api/baseData/findAttachContent":
                return json(captions);
            case "api/schoolclass/findTeacherSchoolclass": {
                User u = user(f.get("userId"));
                List<Object> out = new ArrayList<>();
                if (u != null) {
                    for (String id : u.classIds) if (clazz(id) != null) out.add(classJson(clazz(id)));
                }
                return json(out);
            }
            case "api/school/findGradeYear":
                return json(grades);
            case "api/message/findUserAllMessage": {
                User u = user(f.get("userId"));
                List<Object> out = new ArrayList<>();
                for (Message msg : messagesNewestFirst()) out.add(messageJson(msg, u));
                return json(out);
            }
            case "api/message/updateUserMessageRead": {
                Message msg = message(f.get("id"));
                User u = user(f.get("userId"));
                if (msg == null || u == null) return fail("消息不存在");
                markRead(msg, u.id);
                return ok(null);
            }
            case "api/message/view":
                return Pages.message(this, f);
            case "api/activity/addSchoolActivity": {
                Clazz c = clazz(f.get("schoolclassId"));
                User u = user(f.get("teacherId"));
                if (c == null || u == null) return fail("班级或老师不存在");
                if (!hasPhoto(f)) return fail("没有上传照片");
                Activity a = newActivity(ALBUM, c.id, c.id, u.id, null);
                setAttach(a, f);
                return ok(a.id);
            }
            case "api/activity/updateStudentActivityPhoto":
                return photoForActivity(f, STUDENT);
            case "api/activity/updateTeamActivityPhoto":
                return photoForActivity(f, TEAM);
            case "api/activity/updateAdminSchoolclassActivityPhoto":
                return photoForActivity(f, CLASS);
            case "api/activity/updateSchoolclassScoreActivityPhoto":
                return photoForActivity(f, SCORE);
            case "api/activity/delete": {
                Activity a = activity(f.get("activityId"));
                if (a == null) return status(404, "红花不存在");
                activities.remove(a);
                return ok(a.id);
            }
            case "api/activity/deleteAttach": {
                Activity a = activity(f.get("activityId"));
                if (a == null) return status(404, "照片不存在");
                if (a.busiType == ALBUM) activities.remove(a);
                else a.attach = null;
                return ok(a.id);
            }
            case "api/activity/updatePhoto": {
                Activity a = activity(f.get("activityId"));
                if (a == null || a.attach == null) return fail("照片不存在");
                if (!empty(f.get("tmplCategoryId"))) a.attach.tmplCategoryId = f.get("tmplCategoryId");
                if (f.get("content") != null) a.attach.content = f.get("content");
                a.attach.updateDate = now();
                return ok(a.id);
            }
            case "api/activity/updatePhotoText": {
                Activity a = activityOfAttach(f.get("attachId"));
                if (a == null) return fail("照片不存在");
                a.attach.content = s(f.get("content"));
                a.attach.updateDate = now();
                return ok(a.attach.attachId);
            }
            case "api/activity/findSchoolclassAlbum": {
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < categories.size(); i++) {
                    Category cat = categories.get(i);
                    List<Activity> photos = classPhotos(s(f.get("schoolclassId")), cat.id);
                    int number = 0;
                    for (Classify c : classifies) {
                        if (c.teacherId.equals(f.get("teacherId")) && c.schoolclassId.equals(f.get("schoolclassId"))
                                && c.tmplCategoryId.equals(cat.id)) number++;
                    }
                    out.add(m("id", cat.id, "schoolId", school.id, "name", cat.name,
                            "cover", photos.isEmpty() ? "" : thumb(photos.get(0).attach),
                            "number", number, "photoNumber", photos.size(), "sortIndex", i));
                }
                return json(out);
            }
            case "api/attachClassify/findSchoolclassTeacherAttachClassify": {
                List<Object> out = new ArrayList<>();
                for (Classify c : classifies) {
                    if (c.teacherId.equals(f.get("teacherId")) && c.schoolclassId.equals(f.get("schoolclassId"))
                            && (empty(f.get("tmplCategoryId")) || c.tmplCategoryId.equals(f.get("tmplCategoryId")))) {
                        out.add(childJson(c));
                    }
                }
                return json(out);
            }
            case "api/attachClassify/findSchoolclassTeacherNoClassifyAttachs": {
                List<Activity> out = new ArrayList<>();
                for (Activity a : classPhotos(s(f.get("schoolclassId")), f.get("tmplCategoryId"))) {
                    if (empty(a.attach.classifyId)) out.add(a);
                }
                return json(attachList(out));
            }
            case "api/attachClassify/saveAttachClassify": {
                Classify c;
                if (empty(f.get("id"))) {
                    if (empty(f.get("name")) || empty(f.get("tmplCategoryId")) || empty(f.get("schoolclassId")) || empty(f.get("teacherId"))) {
                        return status(400, "缺少相册名称、栏目、班级或老师");
                    }
                    c = new Classify();
                    c.id = newId();
                    c.createDate = now();
                    classifies.add(c);
                } else if ((c = classify(f.get("id"))) == null) {
                    return status(404, "相册不存在");
                }
                if (!empty(f.get("name"))) c.name = f.get("name");
                if (!empty(f.get("tmplCategoryId"))) c.tmplCategoryId = f.get("tmplCategoryId");
                if (!empty(f.get("schoolclassId"))) c.schoolclassId = f.get("schoolclassId");
                if (!empty(f.get("teacherId"))) c.teacherId = f.get("teacherId");
                if (f.get("attachId") != null) {
                    Set<String> keep = new HashSet<>(split(f.get("attachId")));
                    for (Activity a : activities) {
                        if (a.attach == null) continue;
                        if (keep.contains(a.attach.attachId)) a.attach.classifyId = c.id;
                        else if (c.id.equals(a.attach.classifyId)) a.attach.classifyId = "";
                    }
                }
                c.updateDate = now();
                return ok(c.id);
            }
            case "api/attachClassify/delete": {
                Classify c = classify(f.get("id"));
                if (c == null) return fail("相册不存在");
                for (Activity a : members(c.id)) a.attach.classifyId = "";
                classifies.remove(c);
                return ok(c.id);
            }
            case "api/attachClassify/removeClassifyAttach": {
                Activity a = activityOfAttach(f.get("attachId"));
                if (a == null) return status(404, "照片不存在");
                a.attach.classifyId = "";
                return ok(a.attach.attachId);
            }
            case "api/attachClassify/findAttachClassifyDetail":
                return json(attachList(members(s(f.get("id")))));
            case "api/attachClassify/moveAttachToClassify": {
                Classify c = classify(f.get("id"));
                if (c == null) return fail("相册不存在");
                for (String id : split(f.get("attachId"))) {
                    Activity a = activityOfAttach(id);
                    if (a != null) a.attach.classifyId = c.id;
                }
                c.updateDate = now();
                return ok(c.id);
            }
            case "api/schoolclass/findSchoolclassStudent":
                return findStudents(f);
            case "api/team/findTeacherSchoolclassTeams": {
                List<Object> out = new ArrayList<>();
                for (Team t : teams) {
                    if (t.classId.equals(f.get("schoolclassId"))) {
                        out.add(m("id", t.id, "name", t.name, "termId", t.termId, "safflowerTotal", flowersOf(TEAM, t.id, 1).size()));
                    }
                }
                return json(out);
            }
            case "api/team/findTeamStudents": {
                List<Object> out = new ArrayList<>();
                Team t = team(f.get("id"));
                if (t != null) {
                    for (String id : t.memberIds) if (student(id) != null) out.add(studentJson(student(id)));
                }
                return json(out);
            }
            case "api/activity/findStudentActivity": {
                Student st = student(f.get("studentId"));
                return json(st == null ? new ArrayList<>() : flowerList(studentFlowers(st, true)));
            }
            case "api/activity/findTeamActivity":
                return json(flowerList(flowersOf(TEAM, s(f.get("teamId")), 1)));
            case "api/activity/addStudentActivity": {
                User u = user(f.get("teacherId"));
                Flower k = kind(safflowers, s(f.get("safflowerId")));
                List<Student> to = new ArrayList<>();
                for (String id : split(f.get("studentId"))) {
                    if (student(id) == null) return fail("学生不存在");
                    to.add(student(id));
                }
                if (u == null || k == null || to.isEmpty()) return fail("缺少老师、红花或学生");
                List<String> ids = new ArrayList<>();
                for (Student st : to) ids.add(newActivity(STUDENT, st.id, st.classId, u.id, k.id).id);
                return ok(String.join(",", ids));
            }
            case "api/activity/addTeamActivity": {
                User u = user(f.get("teacherId"));
                Flower k = kind(safflowers, s(f.get("safflowerId")));
                Team t = team(f.get("teamId"));
                if (u == null || k == null || t == null) return fail("缺少老师、红花或小组");
                return ok(newActivity(TEAM, t.id, t.classId, u.id, k.id).id);
            }
            case "api/activity/addAdminSchoolActivity": {
                User u = user(f.get("teacherId"));
                Flower k = kind(classSafflowers, s(f.get("safflowerId")));
                Clazz c = clazz(f.get("schoolclassId"));
                if (u == null || k == null || c == null) return fail("缺少老师、红花或班级");
                return ok(newActivity(CLASS, c.id, c.id, u.id, k.id).id);
            }
            case "api/activity/findAdminSchoolActivity":
                return json(flowerList(flowersOf(CLASS, s(f.get("schoolclassId")), "0".equals(f.get("queryPeriodType")) ? 2 : 0)));
            case "api/activity/getById": {
                Activity a = activity(f.get("activityId"));
                return a == null || a.attach == null ? status(404, "照片不存在") : json(attachJson(a));
            }
            case "api/schoolclass/findSchoolclassByGradeYear": {
                List<Object> out = new ArrayList<>();
                for (Clazz c : classes) {
                    if (String.valueOf(c.gradeYear).equals(s(f.get("gradeYear")).trim())) out.add(classFlowerJson(c));
                }
                return json(out);
            }
            case "api/schoolclass/findSchoolclassScoreAttach": {
                Clazz c = clazz(f.get("schoolclassId"));
                return c == null ? status(404, "班级不存在") : json(classFlowerJson(c));
            }
            case "api/activity/addSchoolclassScoreActivity": {
                Clazz c = clazz(f.get("schoolclassId"));
                User u = user(f.get("teacherId"));
                int score;
                try {
                    score = Math.max(0, Math.min(100, Integer.parseInt(s(f.get("score")).trim())));
                } catch (NumberFormatException e) {
                    return fail("分数不是整数");
                }
                if (c == null || u == null) return fail("班级或老师不存在");
                Activity a = weekScore(c.id);
                if (a == null) a = newActivity(SCORE, c.id, c.id, u.id, null);
                a.score = score;
                a.teacherId = u.id;
                a.updateDate = now();
                return ok(a.id);
            }
            case "api/schoolclassTerm/getByTeacherId": {
                Clazz c = clazz(f.get("schoolclassId"));
                if (c == null) return status(404, "班级不存在");
                Term t = termOfClass(c.id);
                if (t == null) {
                    t = new Term();
                    t.id = newId();
                    t.schoolClassId = c.id;
                    t.schoolClassTeacherId = "";
                    t.termId = school.termId;
                    terms.add(t);
                }
                return json(cultureJson(t));
            }
            case "api/schoolclassTerm/update": {
                Term t = null;
                for (Term x : terms) if (x.id.equals(f.get("id"))) t = x;
                if (t == null) return fail("班级不存在");
                if (f.get("schoolClassTeacherWord") != null) t.schoolClassTeacherWord = f.get("schoolClassTeacherWord");
                if (f.get("schoolClassConvention") != null) t.schoolClassConvention = f.get("schoolClassConvention");
                if (f.files.containsKey("schoolClassPhoto")) t.schoolClassPhoto = save(f.files.get("schoolClassPhoto"), "class");
                return ok(t.id);
            }
            case "h5/ranking":
                return Pages.ranking(this, f);
            case "h5/classMember":
                return Pages.classMember(this, f);
            case "h5/teacherUse":
                return Pages.teacherUse(this, f);
            case "h5/medal":
                return Pages.medal(this, f);
            default:
                return path.startsWith("api/") || path.startsWith("h5/") ? status(404, "没有这个接口: " + path) : null;
        }
    }

    /** The photo of an activity of the kind the endpoint serves. */
    private Reply photoForActivity(Form f, int busiType) throws IOException {
        Activity a = activity(f.get("activityId"));
        if (a == null || a.busiType != busiType) return fail("活动不存在");
        if (!hasPhoto(f)) return fail("没有上传照片");
        setAttach(a, f);
        return ok(a.id);
    }

    /** #30: students of a class with their flower count (timeType 1 = today, else all), sorted. */
    private Reply findStudents(Form f) {
        final boolean todayOnly = "1".equals(f.get("timeType"));
        String sortType = s(f.get("sortType"));
        final boolean desc = "1".equals(f.get("sortDirection"));
        final Map<Student, List<Activity>> flowers = new LinkedHashMap<>();
        for (Student st : students) {
            if (st.classId.equals(f.get("schoolclassId"))) flowers.put(st, studentFlowers(st, todayOnly));
        }
        Comparator<Student> by;
        switch (sortType) {
            case "1":
                by = Comparator.comparing(st -> {
                    List<Activity> l = flowers.get(st);
                    return l.isEmpty() ? "" : l.get(l.size() - 1).createDate;
                });
                break;
            case "2":
                by = Comparator.comparing(st -> flowers.get(st).size());
                break;
            case "3":
                by = Comparator.comparing(st -> photos(flowers.get(st)));
                break;
            default:
                by = null;
        }
        Comparator<Student> bySortCode = Comparator.comparing((Student st) -> st.sortCode).thenComparing(st -> st.name);
        List<Student> list = new ArrayList<>(flowers.keySet());
        list.sort(by == null ? bySortCode : (desc ? by.reversed() : by).thenComparing(bySortCode));
        List<Object> out = new ArrayList<>();
        for (Student st : list) {
            Map<String, Object> row = studentJson(st);
            row.put("safflowerTotal", flowers.get(st).size());
            out.add(row);
        }
        return json(out);
    }

    // ---- read by Pages (the h5 pages)

    List<Student> studentsOf(String classId) {
        List<Student> out = new ArrayList<>();
        for (Student st : students) if (st.classId.equals(classId)) out.add(st);
        return out;
    }

    List<Clazz> classesOfGrade(String gradeYear) {
        List<Clazz> out = new ArrayList<>();
        for (Clazz c : classes) if (String.valueOf(c.gradeYear).equals(s(gradeYear).trim())) out.add(c);
        return out;
    }

    String gradeName(String gradeYear) {
        for (Grade g : grades) if (String.valueOf(g.gradeYear).equals(s(gradeYear).trim())) return g.gradeName;
        return null;
    }

    int flowerCount(Student st) {
        return studentFlowers(st, false).size();
    }

    int photoCount(Student st) {
        return photos(studentFlowers(st, false));
    }

    int classFlowerCount(Clazz c) {
        return flowersOf(CLASS, c.id, 0).size();
    }

    String weekScoreText(Clazz c) {
        Activity a = weekScore(c.id);
        return a == null ? "—" : String.valueOf(a.score);
    }

    String teamNames(Student st) {
        List<String> names = new ArrayList<>();
        for (Team t : teams) if (t.memberIds.contains(st.id)) names.add(t.name);
        return names.isEmpty() ? "—" : String.join("、", names);
    }

    /** Teachers (users with classes) teaching one of these classes. */
    List<User> teachersOf(List<Clazz> list) {
        List<User> out = new ArrayList<>();
        for (User u : users) {
            for (Clazz c : list) {
                if (u.classIds.contains(c.id)) {
                    out.add(u);
                    break;
                }
            }
        }
        return out;
    }

    /** {flowers given to students and teams, photos uploaded} by a teacher in these classes. */
    int[] teacherUse(User u, List<Clazz> list) {
        Set<String> ids = new HashSet<>();
        for (Clazz c : list) ids.add(c.id);
        int[] n = new int[2];
        for (Activity a : activities) {
            if (!a.teacherId.equals(u.id) || !ids.contains(a.classId)) continue;
            if (a.busiType == STUDENT || a.busiType == TEAM) n[0]++;
            if (a.attach != null) n[1]++;
        }
        return n;
    }

    List<Clazz> classesOf(User u) {
        List<Clazz> out = new ArrayList<>();
        for (String id : u.classIds) if (clazz(id) != null) out.add(clazz(id));
        return out;
    }

    /** Opening a message page marks it read for that user. */
    void markRead(Message msg, String userId) {
        User u = user(userId);
        if (u != null && !isRead(msg, u)) readMessages.add(msg.id + ":" + u.id);
    }

    static Reply html(int status, String html) {
        return new Reply(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
