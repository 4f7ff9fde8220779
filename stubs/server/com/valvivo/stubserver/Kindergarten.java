// The stand-in backend's state: a small seeded kindergarten, kept in memory, and the calls that
// read and change it. Records are maps whose keys are the app's bean fields.
package com.valvivo.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Kindergarten {
    public static final int UID = 1001;
    public static final int KID = 1;

    public final List<Map<String, Object>> classes = new ArrayList<>();
    public final List<Map<String, Object>> teachers = new ArrayList<>();
    public final List<Map<String, Object>> children = new ArrayList<>();
    public final List<Map<String, Object>> publics = new ArrayList<>();
    public final List<Map<String, Object>> msgtypes = new ArrayList<>();
    /** Messages: "kind" 0 friend, 1 public account, 2 system; "to" the receiver; "acked" once reported. */
    public final List<Map<String, Object>> messages = new ArrayList<>();
    public final List<Map<String, Object>> topNews = new ArrayList<>();
    public final Map<String, Object> version = rec("build", 1, "version", 1.0f, "changelog", "", "force", 0);
    public final List<Map<String, String>> errorLogs = new ArrayList<>();
    /** Uploaded error log files. */
    public final List<byte[]> logFiles = new ArrayList<>();
    /** The H5 pack's version on the server; its zip is built at h5/czpg.zip. */
    public float h5Version = 1.0f;
    private int nextPmid = 1;

    public static Map<String, Object> rec(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    Kindergarten() {
        classes.add(rec("cid", 11, "cname", "大一班"));
        classes.add(rec("cid", 12, "cname", "中二班"));
        teachers.add(rec("uid", UID, "realname", "王老师", "telephone", "13800000001", "cid", 11));
        teachers.add(rec("uid", 1002, "realname", "李老师", "telephone", "13800000002", "cid", 12));
        children.add(rec("uid", 2001, "realname", "张小明", "cid", 11, "gender", 1));
        children.add(rec("uid", 2002, "realname", "陈小红", "cid", 12, "gender", 2));
        publics.add(rec("publicid", 1, "name", "园所通知", "desc", "幼儿园的通知"));
        msgtypes.add(rec("publicid", 1, "typeid", 1, "typename", "园所通知", "desc", "通知"));
        addMessage(1, UID, rec("publicid", 1, "typeid", 0, "action", 1, "name", "园所通知",
                "title", "园所通知", "content", "明天上午九点开家长会", "date", "2026-12-17 09:00:00"));
        addMessage(2, UID, rec("action", 7, "title", "通知", "content", "元旦放假安排",
                "url", "http://127.0.0.1/notice/1", "date", "2026-12-16 18:00:00"));
        topNews.add(rec("title", "冬季运动会", "content", "本周五上午在操场举行", "ischecked", 1,
                "second_title", "点击查看详情", "url", "http://127.0.0.1/news/1"));
    }

    public Map<String, Object> addMessage(int kind, int to, Map<String, Object> fields) {
        Map<String, Object> m = new LinkedHashMap<>(fields);
        m.put("pmid", nextPmid++);
        m.put("kind", kind);
        m.put("to", to);
        m.put("acked", false);
        messages.add(m);
        return m;
    }

    private static int num(Map<String, String> form, String key) {
        return Integer.parseInt(form.getOrDefault(key, "0"));
    }

    private Map<String, Object> news(int uid, boolean onlyNew) {
        List<List<Map<String, Object>>> lists = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (Map<String, Object> m : messages) {
            if ((Integer) m.get("to") == uid && (!onlyNew || !(Boolean) m.get("acked"))) {
                lists.get((Integer) m.get("kind")).add(m);
            }
        }
        return rec("friends", lists.get(0), "publics", lists.get(1), "systems", lists.get(2));
    }

    void register(StubServer s) {
        s.api("gw/message/getnewmessage", (f, up) -> news(num(f, "uid"), true));
        s.api("gw/message/getconversation", (f, up) -> news(num(f, "uid"), false));
        s.api("gw/message/updatestatus", (f, up) -> {
            Set<String> pmids = new HashSet<>(Arrays.asList(f.getOrDefault("pmids", "").split(",")));
            for (Map<String, Object> m : messages) {
                if (pmids.contains(String.valueOf(m.get("pmid"))) && String.valueOf(m.get("to")).equals(f.get("uid"))) {
                    m.put("acked", true);
                }
            }
            return null;
        });
        s.api("gw/pub/getversion", (f, up) -> version);
        s.api("gw/pub/gettopnews", (f, up) -> topNews);
        s.api("gw/contacts/getcontacts", (f, up) -> rec("teachers", teachers, "classes", classes, "publics", publics,
                "msgtypes", msgtypes, "friends", new ArrayList<>()));
        s.api("gw/pub/geth5update", (f, up) -> rec("version", h5Version, "url", s.url() + "h5/czpg.zip"));
        s.raw("h5/czpg.zip", ex -> {
            java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
                z.putNextEntry(new java.util.zip.ZipEntry("index.html"));
                z.write(("<html><body><h1>成长评估</h1><p>pack " + h5Version + "</p></body></html>")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            StubServer.send(ex, 200, "application/zip", zip.toByteArray());
        });
        s.api("gw/pub/uploadlog", (f, up) -> {
            logFiles.add(up.get("file").bytes);
            return null;
        });
        s.api("LogLaunchApi/ErrorServlet", (f, up) -> {
            errorLogs.add(f);
            return null;
        });
    }
}
