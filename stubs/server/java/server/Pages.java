// A small working replacement for the school's backend, written for this app:
// the web pages the app opens in a WebView (h5/ranking, h5/classMember, h5/teacherUse, h5/medal,
// api/message/view), plain HTML computed from the current data.
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Pages {
    private Pages() {
    }

    /** Teacher: ?schoolclassId= (students by flowers received); administrator: ?gradeYear=&schoolId= (classes by class flowers). */
    static Store.Reply ranking(Store s, Form f) {
        List<List<String>> rows = new ArrayList<>();
        if (f.get("schoolclassId") != null) {
            Store.Clazz c = s.clazz(f.get("schoolclassId"));
            if (c == null) return notFound();
            List<Store.Student> list = new ArrayList<>(s.studentsOf(c.id));
            list.sort(Comparator.comparing((Store.Student st) -> -s.flowerCount(st)).thenComparing(st -> st.sortCode));
            for (Store.Student st : list) rows.add(row(rows.size() + 1, st.name, s.flowerCount(st)));
            return page(c.name + " 红花排行", row("名次", "姓名", "红花"), rows);
        }
        String grade = s.gradeName(f.get("gradeYear"));
        if (grade == null) return notFound();
        List<Store.Clazz> list = new ArrayList<>(s.classesOfGrade(f.get("gradeYear")));
        list.sort(Comparator.comparing((Store.Clazz c) -> -s.classFlowerCount(c)).thenComparing(c -> c.name));
        for (Store.Clazz c : list) rows.add(row(rows.size() + 1, c.name, s.classFlowerCount(c), s.weekScoreText(c)));
        return page(grade + " 班级红花排行", row("名次", "班级", "红花", "本周评分"), rows);
    }

    /** ?schoolclassId=: the class's students with team, flowers and photos. */
    static Store.Reply classMember(Store s, Form f) {
        Store.Clazz c = s.clazz(f.get("schoolclassId"));
        if (c == null) return notFound();
        List<List<String>> rows = new ArrayList<>();
        List<Store.Student> list = new ArrayList<>(s.studentsOf(c.id));
        list.sort(Comparator.comparing((Store.Student st) -> st.sortCode));
        for (Store.Student st : list) rows.add(row(st.name, s.teamNames(st), s.flowerCount(st), s.photoCount(st)));
        return page(c.name + " 班级成员", row("姓名", "小组", "红花", "照片"), rows);
    }

    /** ?gradeYear=&schoolId=: per teacher of the grade's classes, flowers given and photos uploaded there. */
    static Store.Reply teacherUse(Store s, Form f) {
        String grade = s.gradeName(f.get("gradeYear"));
        if (grade == null) return notFound();
        List<Store.Clazz> gradeClasses = s.classesOfGrade(f.get("gradeYear"));
        List<List<String>> rows = new ArrayList<>();
        for (Store.User u : s.teachersOf(gradeClasses)) {
            List<String> names = new ArrayList<>();
            for (Store.Clazz c : s.classesOf(u)) if (gradeClasses.contains(c)) names.add(c.name);
            int[] n = s.teacherUse(u, gradeClasses);
            rows.add(row(u.name, String.join("、", names), n[0], n[1]));
        }
        return page(grade + " 使用情况", row("老师", "任教班级", "送出红花", "上传照片"), rows);
    }

    /** ?teacherId=&schoolclassId=: flowers given and photos uploaded by this teacher in this class. */
    static Store.Reply medal(Store s, Form f) {
        Store.User u = s.user(f.get("teacherId"));
        Store.Clazz c = s.clazz(f.get("schoolclassId"));
        if (u == null || c == null) return notFound();
        List<Store.Clazz> one = new ArrayList<>();
        one.add(c);
        int[] n = s.teacherUse(u, one);
        List<List<String>> rows = new ArrayList<>();
        rows.add(row("送出红花", n[0]));
        rows.add(row("上传照片", n[1]));
        return page(u.name + " 的勋章（" + c.name + "）", row("勋章", "数量"), rows);
    }

    /** api/message/view?id=&userId=: the message; marks it read for that user. */
    static Store.Reply message(Store s, Form f) {
        Store.Message msg = s.message(f.get("id"));
        if (msg == null) return notFound();
        s.markRead(msg, f.get("userId"));
        StringBuilder b = new StringBuilder();
        b.append("<p class=\"date\">").append(esc(msg.createDate)).append("</p>\n");
        if (msg.cover != null && !msg.cover.isEmpty()) {
            b.append("<p><img src=\"/ecc-RLS/").append(esc(msg.cover)).append("\" alt=\"\" style=\"max-width:100%\"></p>\n");
        }
        b.append("<p>").append(esc(msg.content)).append("</p>\n");
        return Store.html(200, doc(msg.title, b.toString()));
    }

    private static Store.Reply page(String title, List<String> head, List<List<String>> rows) {
        StringBuilder b = new StringBuilder("<table border=\"1\" cellspacing=\"0\" cellpadding=\"6\">\n<tr>");
        for (String h : head) b.append("<th>").append(esc(h)).append("</th>");
        b.append("</tr>\n");
        for (List<String> r : rows) {
            b.append("<tr>");
            for (String cell : r) b.append("<td>").append(esc(cell)).append("</td>");
            b.append("</tr>\n");
        }
        b.append("</table>\n");
        if (rows.isEmpty()) b.append("<p>暂无数据</p>\n");
        return Store.html(200, doc(title, b.toString()));
    }

    private static Store.Reply notFound() {
        return Store.html(404, doc("未找到", "<p>没有找到对应的数据。</p>\n"));
    }

    private static String doc(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n<h3>" + esc(title) + "</h3>\n" + body + "</body></html>\n";
    }

    private static List<String> row(Object... cells) {
        List<String> out = new ArrayList<>();
        for (Object c : cells) out.add(String.valueOf(c));
        return out;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
