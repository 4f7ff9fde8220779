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
    /** The signed-in account's friends, as the contact sync hands them out. */
    public final List<Map<String, Object>> friends = new ArrayList<>();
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
    public final List<Map<String, Object>> leaveReasons = new ArrayList<>();
    /** Morning cards: cardno, uid, usest (1 normal, 0 lost), activ_time. */
    public final List<Map<String, Object>> cards = new ArrayList<>();
    /** Removed people with the reason or leave code they went with. */
    public final List<Map<String, Object>> removed = new ArrayList<>();
    public final Map<String, Object> configure = rec(
            "deptList", List.of(rec("did", 1, "dname", "教学部"), rec("did", 2, "dname", "后勤部")),
            "classList", classes,
            "jobList", List.of(rec("job_name", "班主任"), rec("job_name", "配班老师")),
            "postList", List.of(rec("post_name", "一级教师"), rec("post_name", "二级教师")),
            "roleList", List.of(rec("role_id", 1, "role_name", "老师"), rec("role_id", 2, "role_name", "园长")),
            "educationList", List.of(rec("education_name", "本科"), rec("education_name", "大专")));
    /** Web albums: albumid, albumName, parent (0 at the top), photos. */
    public final List<Map<String, Object>> albums = new ArrayList<>();
    private int nextAlbumId = 1;
    /** Class videos: cid, videoid, filename, title, imgurl, date, videotype (2 CC, 3 Qiniu). A
     *  filename or imgurl that starts with "files/" is served here and goes out as a full url. */
    public final List<Map<String, Object>> videos = new ArrayList<>();
    private int nextVideoId = 100;
    /** What upload/sync was told: each uploaded file's key and url. */
    public final List<Map<String, String>> syncs = new ArrayList<>();
    public final List<Map<String, String>> launchLogs = new ArrayList<>();
    /** What background uploads posted when their files were up. */
    public final List<Map<String, String>> backPosts = new ArrayList<>();
    /** The last SMS code sent to each phone. */
    public final Map<String, String> smsCodes = new LinkedHashMap<>();
    private int nextPmid = 1;
    private int nextUid = 3000;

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
        teachers.add(rec("uid", UID, "account", "13800000001", "realname", "王老师", "telephone", "13800000001",
                "cids", "11", "role_ids", "1", "password", "secret"));
        teachers.add(rec("uid", 1002, "account", "13800000002", "realname", "李老师", "telephone", "13800000002",
                "cids", "12", "role_ids", "1", "password", "secret"));
        children.add(rec("uid", 2001, "account", "zhangxm", "realname", "张小明", "cid", 11, "gender", "3",
                "birthday", "2021-05-01", "password", "secret"));
        children.add(rec("uid", 2002, "account", "chenxh", "realname", "陈小红", "cid", 12, "gender", "2",
                "birthday", "2020-09-12", "password", "secret"));
        addVideo(11, "files/qn1.mp4", "户外活动", 3);
        addVideo(11, "cc0001", "手工课", 2);
        leaveReasons.add(rec("leavecode", "1", "leave_reason", "毕业"));
        leaveReasons.add(rec("leavecode", "2", "leave_reason", "转园"));
        cards.add(rec("cardno", "0012345678", "uid", 2001, "usest", 1, "activ_time", "2026-09-01"));
        cards.add(rec("cardno", "0012345600", "uid", UID, "usest", 1, "activ_time", "2026-09-01"));
        friends.add(rec("uid", 2001, "realname", "张妈妈", "avatar", "", "hxid", "u2001"));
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

    public Map<String, Object> person(List<Map<String, Object>> people, int uid) {
        for (Map<String, Object> p : people) {
            if (((Number) p.get("uid")).intValue() == uid) {
                return p;
            }
        }
        return null;
    }

    /** The teacher that the form's selfid names. */
    private Map<String, Object> teacher(Map<String, String> f) throws StubServer.ApiError {
        Map<String, Object> t = person(teachers, num(f, "selfid"));
        if (t == null) {
            throw new StubServer.ApiError(404, "没有这个老师");
        }
        return t;
    }

    private Map<String, Object> anyone(int uid) throws StubServer.ApiError {
        Map<String, Object> p = person(children, uid);
        p = p != null ? p : person(teachers, uid);
        if (p == null) {
            throw new StubServer.ApiError(404, "没有这个人");
        }
        return p;
    }

    private boolean accountTaken(String account) {
        for (List<Map<String, Object>> people : List.of(children, teachers)) {
            for (Map<String, Object> p : people) {
                if (account.equals(p.get("account"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void copy(Map<String, String> form, Map<String, Object> to, String... keys) {
        for (String key : keys) {
            to.put(key, form.get(key));
        }
    }

    private Map<String, Object> addPerson(List<Map<String, Object>> people, Map<String, String> f) throws StubServer.ApiError {
        if (accountTaken(f.get("account"))) {
            throw new StubServer.ApiError(2, "此帐号已被注册");
        }
        Map<String, Object> p = rec("uid", nextUid++, "password", "123456");
        people.add(p);
        return p;
    }

    private void remove(List<Map<String, Object>> people, Map<String, String> f, String why) throws StubServer.ApiError {
        Map<String, Object> p = person(people, num(f, "selfid"));
        if (p == null) {
            throw new StubServer.ApiError(404, "没有这个人");
        }
        people.remove(p);
        removed.add(rec("uid", p.get("uid"), "why", f.get(why)));
    }

    private void checkCode(Map<String, String> f) throws StubServer.ApiError {
        if (!f.getOrDefault("code", "").equals(smsCodes.get(f.get("phone")))) {
            throw new StubServer.ApiError(3, "验证码不正确");
        }
    }

    private Map<String, Object> card(Map<String, String> f) throws StubServer.ApiError {
        checkCode(f);
        for (Map<String, Object> c : cards) {
            if (c.get("cardno").equals(f.get("cardno")) && c.get("uid").equals(num(f, "uid"))) {
                return c;
            }
        }
        throw new StubServer.ApiError(404, "没有这张卡");
    }

    /** The leave-school answers: each child as userid, username and its class. */
    private List<Map<String, Object>> mcChildren(boolean onlyLeftSince, String lastdate) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : children) {
            String out = (String) c.get("outtime");
            if (onlyLeftSince && (out == null || out.compareTo(lastdate) <= 0)) {
                continue;
            }
            Map<String, Object> cls = classes.stream().filter(k -> k.get("cid").equals(c.get("cid"))).findFirst().orElse(rec());
            list.add(rec("cid", c.get("cid"), "userid", c.get("uid"), "username", c.get("realname"),
                    "avater", c.get("avatar"), "outtime", out, "cname", cls.get("cname")));
        }
        return list;
    }

    /** Marks a child as having left school at a time, "yyyy-MM-dd HH:mm:ss". */
    public void leave(int uid, String outtime) {
        person(children, uid).put("outtime", outtime);
    }

    private static Map<String, Object> event(String method, String title, String api, int module) {
        return rec("method", method, "title", title, "api", api, "module", module);
    }

    public Map<String, Object> album(int albumid) throws StubServer.ApiError {
        for (Map<String, Object> a : albums) {
            if (a.get("albumid").equals(albumid)) {
                return a;
            }
        }
        throw new StubServer.ApiError(404, "没有这个相册");
    }

    /** A page of albums under a parent, ten at a time after the cursor, with each one's events. */
    private Map<String, Object> albumPage(String base, Map<String, String> f) {
        int parent = num(f, "parent");
        int module = num(f, "module");
        int cursor = num(f, "cursor");
        List<Map<String, Object>> page = new ArrayList<>();
        boolean more = false;
        for (Map<String, Object> a : albums) {
            int id = (Integer) a.get("albumid");
            if (!a.get("parent").equals(parent) || id <= cursor) {
                continue;
            }
            if (page.size() == 10) {
                more = true;
                break;
            }
            String name = (String) a.get("albumName");
            page.add(rec("albumid", id, "albumName", name, "events", List.of(
                    module == 2 ? event("show", name, base + "album/list?parent=" + id + "&module=1", 1)
                            : event("show", name, base + "album/photos?albumid=" + id, 1),
                    event("update", name, base + "album/update?albumid=" + id, module),
                    event("del", name, base + "album/del", module))));
        }
        int nextid = more ? (Integer) page.get(page.size() - 1).get("albumid") : 0;
        return rec("albums", page, "nextid", nextid,
                "events", List.of(event("add", "创建相册", base + "album/add?parent=" + parent, module)));
    }

    public Map<String, Object> addVideo(int cid, String filename, String title, int videotype) {
        Map<String, Object> v = rec("cid", cid, "videoid", "" + nextVideoId++, "filename", filename, "title", title,
                "imgurl", "", "date", java.time.LocalDate.now().toString(), "videotype", videotype);
        videos.add(v);
        return v;
    }

    public Map<String, Object> video(String videoid) throws StubServer.ApiError {
        for (Map<String, Object> v : videos) {
            if (v.get("videoid").equals(videoid)) {
                return v;
            }
        }
        throw new StubServer.ApiError(404, "没有这个视频");
    }

    /** Newest first, ten at a time below the cursor (-1 for the first page). */
    private Map<String, Object> videoPage(String base, Map<String, String> f) {
        int cid = num(f, "cid");
        int cursor = num(f, "nextid");
        List<Map<String, Object>> page = new ArrayList<>();
        boolean more = false;
        for (int i = videos.size() - 1; i >= 0; i--) {
            Map<String, Object> v = videos.get(i);
            int id = Integer.parseInt((String) v.get("videoid"));
            if (!v.get("cid").equals(cid) || (cursor > 0 && id >= cursor)) {
                continue;
            }
            if (page.size() == 10) {
                more = true;
                break;
            }
            Map<String, Object> out = new LinkedHashMap<>(v);
            for (String key : new String[]{"filename", "imgurl"}) {
                if (((String) out.get(key)).startsWith("files/")) {
                    out.put(key, base + out.get(key));
                }
            }
            page.add(out);
        }
        int nextid = more ? Integer.parseInt((String) page.get(page.size() - 1).get("videoid")) : 0;
        return rec("videos", page, "nextid", nextid);
    }

    void register(StubServer s) {
        for (Map<String, Object> v : videos) { // the seeded videos' bytes, and the CC one's cover
            byte[] bytes = new byte[64 * 1024];
            new java.util.Random(videos.indexOf(v)).nextBytes(bytes);
            s.files.put(((String) v.get("filename")).replaceFirst("^files/", ""), bytes);
            if (v.get("videotype").equals(2)) {
                s.files.put(v.get("filename") + ".jpg", StubServer.art("cover.jpg"));
            }
        }
        for (int i = 1; i <= 4; i++) {
            s.files.put("art/menu" + i + ".png", StubServer.art("menu" + i + ".png"));
        }
        s.api("upload/sync", (f, up) -> {
            syncs.add(f);
            return null;
        });
        s.api("backupload/post", (f, up) -> {
            backPosts.add(f);
            return null;
        });
        s.api("gw/pub/qiniutoken", (f, up) -> ObjectStores.token());
        s.api("gw/pub/launchlog", (f, up) -> {
            launchLogs.add(f);
            return null;
        });
        s.api("gw/video/list", (f, up) -> videoPage(s.url(), f));
        s.api("gw/video/updatetitle", (f, up) -> video(f.get("videoid")).put("title", f.get("title")));
        s.api("gw/video/delete", (f, up) -> videos.remove(video(f.get("videoid"))));
        s.api("gw/video/ccthumbnail", (f, up) -> s.url() + "files/" + f.get("videoid") + ".jpg");
        s.raw("cc/upload", ex -> {
            Map<String, String> form = new LinkedHashMap<>();
            Map<String, StubServer.Upload> files = new LinkedHashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            StubServer.parseMultipart(StubServer.readAll(ex.getRequestBody()), type.substring(type.indexOf("boundary=") + 9),
                    form, files);
            String ccid;
            synchronized (this) {
                ccid = "cc" + nextVideoId;
                Map<String, Object> teacher = person(teachers, Integer.parseInt(form.getOrDefault("userid", "0")));
                String cids = teacher == null ? "" : (String) teacher.getOrDefault("cids", "");
                for (String cid : cids.split(",")) {
                    if (!cid.isEmpty()) {
                        addVideo(Integer.parseInt(cid), ccid, form.get("title"), 2);
                    }
                }
            }
            s.files.put(ccid, files.get("file").bytes);
            s.files.put(ccid + ".jpg", StubServer.art("cover.jpg"));
            StubServer.send(ex, 200, "application/json", ("{\"videoid\":\"" + ccid + "\"}").getBytes());
        });
        s.api("album/list", (f, up) -> albumPage(s.url(), f));
        s.api("album/add", (f, up) -> {
            if (f.getOrDefault("title", "").trim().isEmpty()) {
                throw new StubServer.ApiError(2, "相册名称不能为空");
            }
            Map<String, Object> a = rec("albumid", nextAlbumId++, "albumName", f.get("title"), "parent", num(f, "parent"),
                    "photos", new ArrayList<>());
            albums.add(a);
            return a.get("albumid");
        });
        s.api("album/update", (f, up) -> album(num(f, "albumid")).put("albumName", f.get("title")));
        s.api("album/del", (f, up) -> albums.remove(album(num(f, "albumid"))));
        s.api("album/photos", (f, up) -> { // an album without photos answers no result
            List<?> photos = (List<?>) album(num(f, "albumid")).get("photos");
            return photos.isEmpty() ? null : photos;
        });
        s.api("mc/getClasses", (f, up) -> classes);
        s.api("mc/GetChildren", (f, up) -> mcChildren(false, null));
        s.api("mc/getLeaveSchoolChildren", (f, up) -> mcChildren(true, f.get("lastdate")));
        s.api("gw/mccard/list", (f, up) -> cards.stream().filter(c -> c.get("uid").equals(num(f, "uid"))).toList());
        s.api("gw/mccard/phonecode", (f, up) -> {
            String code = String.format("%06d", new java.util.Random().nextInt(1000000));
            smsCodes.put(f.get("phone"), code); // the code goes to the phone alone; bind, loss and reactive check it
            return null;
        });
        s.api("gw/mccard/bind", (f, up) -> {
            checkCode(f);
            if (cards.stream().anyMatch(c -> c.get("cardno").equals(f.get("cardno")))) {
                throw new StubServer.ApiError(4, "该卡已被绑定");
            }
            Map<String, Object> c = rec("cardno", f.get("cardno"), "uid", num(f, "uid"), "usest", 1,
                    "activ_time", java.time.LocalDate.now().toString());
            cards.add(c);
            return c;
        });
        s.api("gw/mccard/loss", (f, up) -> card(f).put("usest", 0));
        s.api("gw/mccard/reactive", (f, up) -> card(f).put("usest", 1));
        s.api("gw/user/checkaccount", (f, up) -> rec("exist", accountTaken(f.get("account")) ? 1 : 0));
        s.api("gw/user/initpwd", (f, up) -> anyone(num(f, "selfid")).put("password", "123456"));
        s.api("gw/child/add", (f, up) -> {
            Map<String, Object> c = addPerson(children, f);
            copy(f, c, "account", "realname", "mobile", "birthday", "gender");
            c.put("cid", num(f, "cid"));
            return c.get("uid");
        });
        s.api("gw/child/update", (f, up) -> {
            Map<String, Object> c = person(children, num(f, "uid"));
            if (c == null) {
                throw new StubServer.ApiError(404, "没有这个小朋友");
            }
            copy(f, c, "account", "realname", "mobile", "birthday", "gender");
            c.put("cid", num(f, "cid"));
            return null;
        });
        s.api("gw/child/leavereasons", (f, up) -> leaveReasons);
        s.api("gw/mccard/exist", (f, up) -> cards.stream().anyMatch(c -> c.get("uid").equals(num(f, "uid"))) ? 1 : 0);
        s.api("gw/child/delete", (f, up) -> {
            remove(children, f, "leavecode");
            return null;
        });
        s.api("gw/teacher/configure", (f, up) -> configure);
        s.api("gw/teacher/add", (f, up) -> {
            Map<String, Object> t = addPerson(teachers, f);
            copy(f, t, "account", "realname", "mobile", "birthday", "gender", "departmentId", "job_name", "post_name",
                    "education_name", "cids", "role_ids");
            return t.get("uid");
        });
        s.api("gw/teacher/update", (f, up) -> {
            Map<String, Object> t = teacher(f);
            copy(f, t, "account", "realname", "mobile", "birthday", "gender", "departmentId", "job_name", "post_name",
                    "education_name");
            return null;
        });
        s.api("gw/teacher/delete", (f, up) -> {
            remove(teachers, f, "reason");
            return null;
        });
        s.api("gw/teacher/updateclasses", (f, up) -> teacher(f).put("cids", f.get("cids")));
        s.api("gw/teacher/updateroles", (f, up) -> teacher(f).put("role_ids", f.get("role_ids")));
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
                "msgtypes", msgtypes, "friends", friends));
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
