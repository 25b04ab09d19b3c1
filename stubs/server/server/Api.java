// Stand-in for the app's backend HTTP API (the calls shared/API.md lists, under R.string.prefix):
// data seeded from stubs/server/seed.json and kept in memory, with every change, for the run.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

final class Api {
	static final String SEED = "stubs/server/seed.json";
	static final String[] EMPTY = { "friends", "collections", "courseLikes", "buys", "chapterEvaluateLikes", "reports",
			"noticeLikes", "noticeEvaluateLikes", "replyLikes", "feedbacks" };
	final String base;
	JsonObject db;
	String seedText, version;
	final Map<String, byte[]> files = new HashMap<>();
	private Map<String, String> q;

	Api(String base) throws IOException {
		this.base = base;
		load();
	}

	synchronized void load() throws IOException {
		seedText = Files.readString(Path.of(SEED));
		db = JsonParser.parseString(seedText).getAsJsonObject();
		for (String t : EMPTY)
			db.add(t, new JsonArray());
		files.clear();
		version = "1.0";
	}

	synchronized void setBalance(String userId, String money) {
		find("users", userId).addProperty("money", money);
	}

	synchronized void setPackageEnd(String userId, String field, String date) {
		find("users", userId).addProperty(field, date);
	}

	// ---- helpers ----

	String v(String k) {
		return q.getOrDefault(k, "");
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static int n(String v) {
		try {
			return (int) Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean eq(JsonObject o, String k, String v) {
		return s(o, k).equals(v);
	}

	static boolean any(String v) {
		return v.isEmpty() || v.equals("0");
	}

	static JsonElement json(Object v) {
		if (v == null)
			return JsonNull.INSTANCE;
		if (v instanceof JsonElement e)
			return e;
		if (v instanceof Number x)
			return new JsonPrimitive(x);
		return new JsonPrimitive(v.toString());
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			o.add((String) kv[i], json(kv[i + 1]));
		return o;
	}

	static JsonObject msg(int code, String m) {
		return obj("errcode", code, "errmsg", m);
	}

	static JsonObject with(JsonObject o, String k, Object v) {
		o.add(k, json(v));
		return o;
	}

	static JsonArray arr(Stream<? extends JsonElement> s) {
		JsonArray a = new JsonArray();
		s.forEach(a::add);
		return a;
	}

	static <T> Stream<T> page(List<T> l, String page, String size) {
		int p = Math.max(1, n(page)), z = n(size) > 0 ? n(size) : 10;
		return l.stream().skip((long) (p - 1) * z).limit(z);
	}

	// Descending by a column: numbers by value, other text (dates) as text.
	static Comparator<JsonObject> desc(String k) {
		return (a, b) -> {
			String x = s(b, k), y = s(a, k);
			try {
				return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
			} catch (NumberFormatException e) {
				return x.compareTo(y);
			}
		};
	}

	static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static String now() {
		return date(System.currentTimeMillis());
	}

	Stream<JsonObject> rows(String t) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : db.getAsJsonArray(t))
			l.add(e.getAsJsonObject());
		return l.stream();
	}

	JsonObject find(String t, String id) {
		return rows(t).filter(o -> eq(o, "id", id)).findFirst().orElse(null);
	}

	JsonObject add(String t, JsonObject o) {
		o.addProperty("id", rows(t).mapToInt(r -> n(s(r, "id"))).max().orElse(0) + 1);
		db.getAsJsonArray(t).add(o);
		return o;
	}

	boolean remove(String t, Predicate<JsonObject> p) {
		boolean r = false;
		for (Iterator<JsonElement> it = db.getAsJsonArray(t).iterator(); it.hasNext();)
			if (p.test(it.next().getAsJsonObject())) {
				it.remove();
				r = true;
			}
		return r;
	}

	static void inc(JsonObject o, String k, int d) {
		o.addProperty(k, Math.max(0, n(s(o, k)) + d));
	}

	String abs(String rel) {
		return rel.isEmpty() ? "" : base + rel;
	}

	JsonObject byName(String username) {
		return rows("users").filter(u -> eq(u, "username", username)).findFirst().orElse(null);
	}

	Stream<JsonObject> teachers() {
		return rows("users").filter(u -> eq(u, "role", "3"));
	}

	// phase row and, for a grade or subject id, the matching grade or subject row in it
	JsonObject[] within(String list, String id) {
		for (JsonObject ph : rows("phases").toList())
			for (JsonElement e : ph.getAsJsonArray(list))
				if (eq(e.getAsJsonObject(), "id", id))
					return new JsonObject[] { ph, e.getAsJsonObject() };
		return null;
	}

	// {course, chapter} for a chapter id
	JsonObject[] chapter(String id) {
		for (JsonObject c : rows("courses").toList())
			for (JsonElement e : c.getAsJsonArray("curriculumChilds"))
				if (eq(e.getAsJsonObject(), "id", id))
					return new JsonObject[] { c, e.getAsJsonObject() };
		return null;
	}

	JsonArray grades() {
		return arr(rows("phases").map(ph -> obj("id", s(ph, "id"), "name", s(ph, "name"), "grades", ph.get("grades"))));
	}

	void setGrade(JsonObject u, String phaseId, String gradeId) {
		JsonObject[] g = within("grades", gradeId);
		if (g != null) {
			u.addProperty("gradeId", gradeId);
			u.addProperty("phaseId", s(g[0], "id"));
		} else if (find("phases", phaseId) != null)
			u.addProperty("phaseId", phaseId);
	}

	byte[] b64(String text) {
		try {
			byte[] b = Base64.getMimeDecoder().decode(text);
			return b.length == 0 ? null : b;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// keeps an uploaded image; its path under the prefix
	String store(String kind, byte[] img) {
		String name = "upLoadImg/" + kind + "_" + (files.size() + 1) + (img[0] == (byte) 0x89 ? ".png" : ".jpg");
		files.put(name, img);
		return name;
	}

	// an uploaded image, or a plain solid-colour PNG for an image path the seed names
	synchronized byte[] image(String name) throws IOException {
		if (files.containsKey(name))
			return files.get(name);
		if (!seedText.contains("\"" + name + "\""))
			return null;
		BufferedImage im = new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB);
		int c = 0x303030 | name.hashCode() & 0xcfcfcf;
		for (int x = 0; x < 96; x++)
			for (int y = 0; y < 72; y++)
				im.setRGB(x, y, c);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	synchronized boolean names(String path) {
		return seedText.contains("\"" + path + "\"");
	}

	// ---- views ----

	JsonObject mini(JsonObject u) {
		return obj("id", s(u, "id"), "uname", s(u, "uname"), "headUrl", s(u, "headUrl"));
	}

	String score(String tid) {
		double[] sc = rows("answers").filter(a -> eq(a, "tid", tid) && !s(a, "score").isEmpty())
				.mapToDouble(a -> Double.parseDouble(s(a, "score"))).toArray();
		return sc.length == 0 ? "0" : String.format(Locale.ROOT, "%.1f", Arrays.stream(sc).average().orElse(0));
	}

	JsonObject user(JsonObject u) {
		if (u == null)
			return new JsonObject();
		String id = s(u, "id");
		JsonObject ph = find("phases", s(u, "phaseId")), pr = find("provinces", s(u, "provinceId"));
		JsonObject[] g = within("grades", s(u, "gradeId")), sub = within("subjects", s(u, "subjectId"));
		String pid = ph == null ? "0" : s(ph, "id"), pname = s(ph, "name");
		JsonObject o = obj("id", n(id), "uname", s(u, "uname"), "money", s(u, "money"), "vipDate", u.get("vipDate"),
				"packageMonthEndDate", u.get("packageMonthEndDate"), "juniorPackageMonthEndDate", u.get("juniorPackageMonthEndDate"),
				"seniorPackageMonthEndDate", u.get("seniorPackageMonthEndDate"), "allNotice", s(db, "allNotice"),
				"evaluateInfo", s(u, "evaluateInfo"), "jurisdiction", n(s(u, "role")), "headUrl", s(u, "headUrl"),
				"brief", s(u, "brief"), "onLineStatus", s(u, "onLineStatus").isEmpty() ? "0" : s(u, "onLineStatus"),
				"combinedScore", score(id), "totalDuration", s(u, "totalDuration").isEmpty() ? "0" : s(u, "totalDuration"),
				"answerTotal", rows("answers").filter(a -> eq(a, "tid", id)).count(),
				"friendTotal", rows("friends").filter(f -> eq(f, "friendId", id)).count());
		o.add("province", pr == null ? obj("id", "0", "name", "") : obj("id", s(pr, "id"), "name", s(pr, "name")));
		o.add("curriculum", obj("id", pid, "name", pname));
		o.add("phase", obj("id", pid, "name", pname));
		o.add("curriculumPhase", sub == null ? obj("id", "0", "courseId", pid, "name", "", "price", "0")
				: obj("id", s(sub[1], "id"), "courseId", s(sub[0], "id"), "name", s(sub[1], "name"), "price", s(sub[1], "price")));
		o.add("classGrade", g == null ? obj("id", "0", "name", "") : obj("id", s(g[1], "id"), "name", s(g[1], "name")));
		return o;
	}

	JsonObject course(JsonObject c) {
		if (c == null)
			return new JsonObject();
		JsonObject o = c.deepCopy(), t = user(find("users", s(c, "teacherId")));
		o.addProperty("thumbnails", abs(s(c, "thumbnails")));
		for (JsonElement e : o.getAsJsonArray("curriculumChilds")) {
			JsonObject ch = e.getAsJsonObject();
			ch.add("user", t);
			ch.addProperty("evaluateTotal", rows("chapterEvaluates").filter(x -> eq(x, "cid", s(ch, "id"))).count());
		}
		return o;
	}

	JsonObject group(JsonObject g) {
		JsonObject o = g.deepCopy(), t = find("users", s(g, "createrId"));
		o.addProperty("createrName", s(t, "uname"));
		o.addProperty("name", s(g, "title"));
		o.add("user", mini(t));
		return o;
	}

	JsonObject notice(JsonObject n) {
		JsonObject o = n.deepCopy();
		o.addProperty("previewImg", abs(s(n, "previewImg")));
		o.add("noticeImgs", arr(n.getAsJsonArray("noticeImgs").asList().stream().map(i -> obj("imgurl", abs(i.getAsString())))));
		o.add("noticeEvaluates", noticeEvaluates(s(n, "id")));
		return o;
	}

	JsonArray noticeEvaluates(String nid) {
		return arr(rows("noticeEvaluates").filter(e -> eq(e, "nid", nid)).sorted(desc("id"))
				.map(e -> with(obj("id", e.get("id"), "createDate", s(e, "createDate"), "likeNum", e.get("likeNum"),
						"content", s(e, "content")), "user", mini(find("users", s(e, "userId"))))));
	}

	JsonObject problem(JsonObject p) {
		JsonObject o = obj("id", p.get("id"), "grade", s(p, "grade"), "createDate", s(p, "createDate"), "classId", s(p, "classId"),
				"courseId", s(p, "courseId"), "problemImg", abs(s(p, "problemImg")), "describe", s(p, "describe"),
				"state", p.get("state"), "user", mini(find("users", s(p, "userId"))));
		o.add("problemReplys", arr(rows("replies").filter(r -> eq(r, "pid", s(p, "id")))
				.map(r -> obj("id", r.get("id"), "content", s(r, "content"), "like", r.get("like"), "replyDate", s(r, "replyDate"),
						"url", abs(s(r, "url")), "accept", r.get("accept"), "user", mini(find("users", s(r, "userId")))))));
		return o;
	}

	JsonObject answer(JsonObject a) {
		return obj("id", a.get("id"), "score", a.get("score"), "beginDate", s(a, "beginDate"), "endDate", s(a, "endDate"),
				"evaluateContent", s(a, "evaluateContent"), "url", s(a, "url"), "suser", mini(find("users", s(a, "sid"))),
				"tuser", mini(find("users", s(a, "tid"))));
	}

	Stream<JsonObject> answers(String tid, String page, String size) {
		return page(rows("answers").filter(a -> eq(a, "tid", tid) && !s(a, "score").isEmpty()).sorted(desc("endDate")).toList(),
				page, size).map(this::answer);
	}

	JsonArray mine(String table, String uid) {
		return arr(rows(table).filter(l -> eq(l, "uid", uid)));
	}

	JsonObject listed(JsonObject r, String key, Stream<? extends JsonElement> s) {
		r.add(key, arr(s));
		return r;
	}

	// Adds (delId null) or removes uid's row in a like/collection table; target[count] follows.
	JsonObject toggle(String table, JsonObject target, String count, JsonObject row, String delId) {
		Predicate<JsonObject> same = l -> row.entrySet().stream().allMatch(e -> eq(l, e.getKey(), e.getValue().getAsString()));
		if (target == null)
			return msg(0, "记录不存在");
		if (delId == null) {
			if (rows(table).anyMatch(same))
				return msg(0, "重复操作");
			add(table, row);
			inc(target, count, 1);
		} else {
			if (!remove(table, l -> (delId.isEmpty() || eq(l, "id", delId)) && same.test(l)))
				return msg(0, "记录不存在");
			inc(target, count, -1);
		}
		return msg(1, "操作成功");
	}

	JsonObject addFriend(String uid, String fid) {
		if (find("users", uid) == null || find("users", fid) == null)
			return msg(0, "用户不存在");
		if (rows("friends").anyMatch(f -> eq(f, "userId", uid) && eq(f, "friendId", fid)))
			return msg(2, "已经是好友");
		add("friends", obj("userId", uid, "friendId", fid));
		return msg(1, "收藏成功");
	}

	Stream<JsonObject> groups(String type) {
		return rows("groups").filter(g -> type.isEmpty() || eq(g, "type", type)).sorted(desc("id")).map(this::group);
	}

	JsonObject groupEvaluates(String gid) {
		return listed(msg(1, "操作成功"), "groupInfoEvaluates", rows("groupEvaluates").filter(e -> eq(e, "gid", gid))
				.map(e -> obj("id", e.get("id"), "content", s(e, "content"), "flag", e.get("flag"),
						"user", obj("id", s(e, "userId"), "uname", s(find("users", s(e, "userId")), "uname")))));
	}

	JsonObject chapterEvaluates(String cid) {
		return listed(msg(1, "操作成功"), "curriculumChildEvaluates", rows("chapterEvaluates").filter(e -> eq(e, "cid", cid))
				.map(e -> obj("id", e.get("id"), "createDate", s(e, "createDate"), "likeNum", e.get("likeNum"), "content",
						s(e, "content"), "nowSecond", e.get("nowSecond"), "user", mini(find("users", s(e, "userId"))))));
	}

	// ---- the relay's part: live class state and answer sessions ----

	synchronized JsonObject group(long gid) {
		return find("groups", String.valueOf(gid));
	}

	synchronized void setLessonState(long gid, int state) {
		JsonObject g = group(gid);
		if (g != null)
			g.addProperty("lessonstate", state);
	}

	synchronized boolean isTeacher(long id) {
		return eq(find("users", String.valueOf(id)), "role", "3");
	}

	synchronized void answerStart(long sid, long tid) {
		add("answers", obj("sid", sid, "tid", tid, "beginDate", now(), "endDate", "", "url", "", "score", null, "evaluateContent", ""));
		JsonObject t = find("users", String.valueOf(tid));
		if (t != null)
			t.addProperty("onLineStatus", "2");
	}

	synchronized void answerEnd(long a, long b) {
		rows("answers").filter(x -> s(x, "endDate").isEmpty() && (eq(x, "sid", "" + a) && eq(x, "tid", "" + b) || eq(x, "sid", "" + b) && eq(x, "tid", "" + a)))
				.forEach(x -> {
					x.addProperty("endDate", now());
					JsonObject t = find("users", s(x, "tid"));
					if (eq(t, "onLineStatus", "2"))
						t.addProperty("onLineStatus", "1");
				});
	}

	// ---- the calls ----

	synchronized JsonElement handle(String path, Map<String, String> params) {
		q = params;
		JsonObject u, x, r;
		JsonObject[] cc;
		switch (path) {
		// account
		case "user/login":
			u = byName(v("username"));
			if (u == null || !eq(u, "password", v("password")))
				return msg(0, "用户名或密码错误");
			u.addProperty("onLineStatus", "1");
			r = msg(1, "登录成功");
			r.addProperty("id", n(s(u, "id")));
			r.add("grades", grades());
			r.add("user", user(u));
			return r;
		case "user/findUserById":
			u = find("users", v("id"));
			return u == null ? msg(0, "用户不存在") : user(u);
		case "user/updateOnLineStatus":
			u = find("users", v("userId"));
			if (u == null)
				return msg(0, "用户不存在");
			u.addProperty("onLineStatus", v("onLineStatusNum"));
			return msg(1, "修改成功");
		case "user/updateUser":
			u = find("users", v("userId"));
			if (u == null)
				return msg(0, "用户不存在");
			if (!v("uname").isBlank())
				u.addProperty("uname", v("uname"));
			if (find("provinces", v("provinceId")) != null)
				u.addProperty("provinceId", v("provinceId"));
			setGrade(u, v("phaseId"), v("classGradeId"));
			return msg(1, "修改成功");
		case "user/upLoadImg": {
			u = find("users", v("id"));
			byte[] img = b64(v("base64"));
			if (u == null || img == null)
				return msg(0, "上传失败");
			u.addProperty("headUrl", store("head" + v("id"), img));
			return msg(1, "上传成功");
		}
		case "user/register":
			if (v("username").isBlank() || v("password").isEmpty())
				return msg(0, "用户名和密码不能为空");
			if (byName(v("username")) != null)
				return msg(0, "用户名已存在");
			u = add("users", obj("username", v("username"), "password", v("password"), "uname",
					v("uname").isBlank() ? v("username") : v("uname"), "role", 1, "money", "0", "headUrl", s(db, "defaultHead"),
					"provinceId", v("provinceId"), "phaseId", "0", "gradeId", "0", "onLineStatus", "0"));
			setGrade(u, v("phaseId"), v("classGradeId"));
			return msg(1, "注册成功");
		case "user/updatePassword":
			u = find("users", v("userId"));
			if (u == null || !eq(u, "password", v("oldPassword")))
				return msg(0, "原密码错误");
			if (v("newPassword").isEmpty())
				return msg(0, "新密码不能为空");
			u.addProperty("password", v("newPassword"));
			return msg(1, "修改成功");
		case "user/forgetPassword":
			u = byName(v("username"));
			if (u == null)
				return msg(0, "用户不存在");
			if (v("newPassword").isEmpty())
				return msg(0, "新密码不能为空");
			u.addProperty("password", v("newPassword"));
			return msg(1, "密码已重置");
		case "user/evaluate":
			x = rows("answers").filter(a -> eq(a, "sid", v("id")) && s(a, "score").isEmpty()).min(desc("beginDate")).orElse(null);
			if (x == null)
				return msg(0, "没有待评价的答疑");
			x.addProperty("score", v("evaluateNum"));
			x.addProperty("evaluateContent", v("evaluateInfo"));
			return msg(1, "评价成功");
		case "feedback/addFeedback":
			if (v("content").isBlank())
				return msg(0, "反馈内容不能为空");
			add("feedbacks", obj("userId", v("userId"), "content", v("content"), "createDate", now()));
			return msg(1, "提交成功");
		case "recharge/pay", "recharge/payment":
			return msg(0, "支付未完成");
		case "province/getProvinceAll":
			return db.get("provinces");
		case "grade/getGradeAll":
			return grades();
		case "course/courseAll":
			return arr(rows("phases").map(ph -> obj("id", s(ph, "id"), "name", s(ph, "name"), "phases", ph.get("subjects"))));
		case "version/checkUpdate":
			return obj("versionNumber", version, "url", base + "apk/tutor.apk");

		// teachers and friends
		case "user/findTeacher": {
			JsonArray out = new JsonArray();
			String name = v("teacherName");
			boolean byId = v("flag").equals("1");
			for (JsonObject ph : rows("phases").filter(ph -> any(v("phaseId")) || eq(ph, "id", v("phaseId"))).toList())
				for (JsonElement e : ph.getAsJsonArray("subjects")) {
					JsonObject sub = e.getAsJsonObject();
					if (!any(v("coursePhaseId")) && !eq(sub, "id", v("coursePhaseId")))
						continue;
					List<JsonObject> ts = teachers().filter(t -> eq(t, "subjectId", s(sub, "id")) && (name.isEmpty()
							|| (byId ? eq(t, "id", name) : s(t, "uname").contains(name)))).toList();
					JsonArray pg = arr((n(v("page")) > 0 ? page(ts, v("page"), v("pageSize")) : ts.stream()).map(this::user));
					if (pg.size() > 0)
						out.add(obj("id", s(sub, "id"), "name", s(sub, "name"), "price", s(sub, "price"), "courseId", s(ph, "id"),
								"total", ts.size(), "itemTotal", pg.size(), "userTeacher", pg));
				}
			return out;
		}
		case "user/findTeacherByPage":
			return arr(page(teachers().filter(t -> s(t, "uname").contains(v("name"))).toList(), v("page"), v("pageSize")).map(this::user));
		case "user/findCourseOnLineTeacher":
			return arr(page(teachers().filter(t -> !eq(t, "onLineStatus", "0") && (any(v("phaseId")) || eq(t, "phaseId", v("phaseId")))).toList(),
					v("pageNumber"), v("pageSize")).map(this::user));
		case "friend/findFriendByUserId":
			return arr(rows("friends").filter(f -> eq(f, "userId", v("userId")))
					.map(f -> obj("id", f.get("id"), "user", user(find("users", s(f, "friendId"))))));
		case "friend/deleteFriend":
			return remove("friends", f -> eq(f, "userId", v("userId")) && eq(f, "friendId", v("friendId"))) ? msg(1, "删除成功")
					: msg(0, "不是好友");
		case "friend/findisFriend":
			return rows("friends").anyMatch(f -> eq(f, "userId", v("userId")) && eq(f, "friendId", v("friendId")))
					? msg(1, "已经是好友") : msg(0, "不是好友");
		case "friend/addFriend":
			return addFriend(v("userId"), v("friendId"));
		case "user/collect":
			return addFriend(v("userId"), v("collectUserId"));
		case "answer/findTeacherAnswerByType":
			u = find("users", v("tid"));
			if (u == null)
				return msg(0, "没有该老师");
			r = listed(msg(1, "查询成功"), "answers", answers(v("tid"), "1", "4"));
			x = user(u);
			for (String k : new String[] { "combinedScore", "answerTotal", "totalDuration", "friendTotal" })
				r.add(k, x.get(k));
			return r;
		case "answer/findAnswerByPage":
			return listed(msg(1, "查询成功"), "answers", answers(v("tid"), v("pageNumber"), v("pageSize")));
		case "answer/findAnswerAll":
			return arr(page(rows("answers").filter(a -> !s(a, "url").isEmpty()).sorted(desc("beginDate")).toList(),
					v("pageNumber"), v("pageSize")).map(this::answer));

		// questions
		case "problem/findProblem":
			return arr(page(rows("problems").filter(p -> (any(v("classId")) || eq(p, "classId", v("classId")))
					&& (any(v("courseId")) || eq(p, "courseId", v("courseId")))).sorted(desc("createDate")).toList(),
					v("page"), v("pageSize")).map(this::problem));
		case "problem/saveProblem": {
			u = find("users", v("userId"));
			byte[] img = b64(v("base64"));
			if (u == null || v("describe").isBlank() && img == null)
				return msg(0, "提交失败");
			cc = within("grades", s(u, "gradeId"));
			add("problems", obj("userId", v("userId"), "classId", v("classId"), "courseId", v("courseId"), "grade",
					cc == null ? "" : s(cc[1], "name"), "describe", v("describe"), "problemImg", img == null ? "" : store("problem", img),
					"createDate", v("createDate").isEmpty() ? "" + System.currentTimeMillis() : v("createDate"), "state", 0));
			return msg(1, "提交成功");
		}
		case "problemReply/saveProblemReply": {
			byte[] img = b64(v("base64"));
			if (find("problems", v("problemId")) == null || find("users", v("userId")) == null)
				return msg(0, "问题不存在");
			add("replies", obj("pid", v("problemId"), "userId", v("userId"), "content", v("content"), "like", 0, "replyDate",
					v("replyDate").isEmpty() ? now() : v("replyDate"), "url", img == null ? "" : store("reply", img), "accept", 0));
			return msg(1, "回答成功");
		}
		case "problemReplyLike/findProblemReplyLikeAll":
			return with(msg(1, "查询成功"), "problemReplyLikes", mine("replyLikes", v("uid")));
		case "problemReply/clickLike":
			r = toggle("replyLikes", find("replies", v("id")), "like", obj("rid", v("id"), "uid", v("uid")), null);
			return with(r, "problemReplyLikes", mine("replyLikes", v("uid")));
		case "problemReplyLike/delProblemReplyLike":
			r = toggle("replyLikes", find("replies", v("rid")), "like", obj("rid", v("rid"), "uid", v("uid")), v("id"));
			return with(r, "problemReplyLikes", mine("replyLikes", v("uid")));
		case "problemReply/updateProblemAccept":
			x = find("replies", v("id"));
			if (x == null)
				return msg(0, "回答不存在");
			x.addProperty("accept", 1);
			return msg(1, "采纳成功");
		case "problem/updateProblemState":
			x = find("problems", v("id"));
			if (x == null && find("replies", v("id")) != null)
				x = find("problems", s(find("replies", v("id")), "pid"));
			if (x == null)
				return msg(0, "问题不存在");
			x.addProperty("state", 1);
			return msg(1, "修改成功");

		// recorded courses
		case "curriculum/findHotCurriculum":
			r = msg(1, "查询成功");
			String[][] types = { { "eliteProduction", "名校出品" }, { "vip", "VIP专区" }, { "animation", "动画主题" } };
			for (String[] t : types)
				r.add(t[0], arr(rows("courses").filter(c -> eq(c, "type", t[1])).sorted(desc("frequency")).limit(2).map(this::course)));
			return r;
		case "curriculum/findCurriculum":
			return listed(msg(1, "查询成功"), "curriculums", page(rows("courses").filter(c -> (v("type").isEmpty() || eq(c, "type", v("type")))
					&& (v("grade").isEmpty() || eq(c, "grade", v("grade"))) && (v("subject").isEmpty() || eq(c, "subject", v("subject")))
					&& s(c, "name").contains(v("name"))).sorted(desc(v("orderColumn").isEmpty() ? "id" : v("orderColumn"))).toList(),
					v("page"), v("pageSize")).map(this::course));
		case "curriculumBuy/findCurriculumBuyByCidAndUid":
			return rows("buys").anyMatch(b -> eq(b, "uid", v("uid")) && eq(b, "cid", v("cid"))) ? msg(1, "已购买") : msg(0, "未购买");
		case "curriculumBuy/addCurriculumBuy": {
			u = find("users", v("uid"));
			x = find("courses", v("cid"));
			if (u == null || x == null)
				return msg(0, "课程不存在");
			if (rows("buys").anyMatch(b -> eq(b, "uid", v("uid")) && eq(b, "cid", v("cid"))))
				return msg(1, "已购买");
			BigDecimal money = new BigDecimal(s(u, "money")), price = new BigDecimal(s(x, "price"));
			if (money.compareTo(price) < 0)
				return msg(0, "余额不足");
			u.addProperty("money", money.subtract(price).stripTrailingZeros().toPlainString());
			add("buys", obj("uid", v("uid"), "cid", v("cid"), "price", s(x, "price"), "createDate", now()));
			return msg(1, "购买成功");
		}
		case "curriculumChildEvaluate/findCurriculumChildEvaluates":
			return with(chapterEvaluates(v("cid")), "curriculumChildEvaluateLikes", mine("chapterEvaluateLikes", v("uid")));
		case "curriculumChildEvaluate/addCurriculumChildEvaluate":
			if (chapter(v("cid")) == null || find("users", v("user.id")) == null)
				return msg(0, "评论失败");
			add("chapterEvaluates", obj("cid", v("cid"), "userId", v("user.id"), "createDate", now(), "likeNum", 0,
					"content", v("content"), "nowSecond", n(v("nowSecond"))));
			return chapterEvaluates(v("cid"));
		case "curriculumChildEvaluateLike/addCurriculumChildEvaluateLike":
		case "curriculumChildEvaluateLike/delCurriculumChildEvaluateLike":
			r = toggle("chapterEvaluateLikes", find("chapterEvaluates", v("ccid")), "likeNum",
					obj("cid", v("cid"), "ccid", v("ccid"), "uid", v("uid")), path.contains("/del") ? v("id") : null);
			return with(r, "curriculumChildEvaluateLikes", mine("chapterEvaluateLikes", v("uid")));
		case "report/addReport":
			if (rows("reports").anyMatch(p -> eq(p, "reportId", v("reportId")) && eq(p, "evaluateId", v("evaluateId"))))
				return msg(3, "已经举报过");
			add("reports", obj("reportId", v("reportId"), "beReportId", v("beReportId"), "evaluateId", v("evaluateId"), "content", v("content")));
			return msg(1, "举报成功");
		case "curriculumCollection/isCollection":
			r = msg(1, "查询成功");
			r.addProperty("collection", rows("collections").anyMatch(c -> eq(c, "uid", v("uid")) && eq(c, "cid", v("cid"))) ? 1 : 0);
			r.addProperty("curriculumLike", rows("courseLikes").anyMatch(c -> eq(c, "uid", v("uid")) && eq(c, "cid", v("cid"))) ? 1 : 0);
			return r;
		case "curriculumCollection/addCurriculumCollection":
			return toggle("collections", find("courses", v("curriculum.id")), "collectionTotal",
					obj("cid", v("curriculum.id"), "uid", v("uid")), null);
		case "curriculumCollection/delCurriculumCollection":
			return toggle("collections", find("courses", v("cid")), "collectionTotal", obj("cid", v("cid"), "uid", v("uid")), "");
		case "curriculumCollection/findCurriculumCollectionByUid":
			return listed(msg(1, "查询成功"), "curriculumCollections", rows("collections").filter(c -> eq(c, "uid", v("uid")))
					.map(c -> obj("id", c.get("id"), "curriculum", course(find("courses", s(c, "cid"))))));
		case "curriculumChildLike/addCurriculumChildLike":
			cc = chapter(v("cid"));
			if (cc == null)
				return msg(0, "课程不存在");
			inc(cc[0], "frequency", 1);
			inc(cc[1], "frequency", 1);
			return msg(1, "操作成功");
		case "curriculumLike/addCurriculumLike":
			return toggle("courseLikes", find("courses", v("cid")), "likeNum", obj("cid", v("cid"), "uid", v("uid")), null);
		case "curriculumLike/delCurriculumLike": {
			// the player sends its chapter id here, the course id when adding
			cc = chapter(v("cid"));
			String cid = cc == null ? v("cid") : s(cc[0], "id");
			return toggle("courseLikes", find("courses", cid), "likeNum", obj("cid", cid, "uid", v("uid")), "");
		}

		// live classes
		case "group/findGroupInfoByType":
			r = msg(1, "查询成功");
			// the famous teachers: the latest seven lives (the app adds a "more" cell to seven)
			r.add("teachGroupInfos", arr(groups("").limit(7)));
			r.add("classroomGroupInfos", arr(groups("课堂实况").limit(2)));
			r.add("wonderfulGroupInfos", arr(groups("精彩直播").limit(2)));
			return r;
		case "group/findHotGroupInfoByPage":
			r = listed(msg(1, "查询成功"), "groupInfos", page(groups("").sorted(desc("joinNum")).toList(), v("page"), v("pageSize")));
			return listed(r, "curriculums", page(rows("courses").sorted(desc("frequency")).toList(), v("page"), v("pageSize")).map(this::course));
		case "group/findGroupInfoByPage":
			return listed(msg(1, "查询成功"), "groupInfos", page(groups(v("type")).filter(g -> (v("stage").isEmpty() || eq(g, "stage", v("stage")))
					&& (v("subject").isEmpty() || eq(g, "subject", v("subject"))) && s(g, "title").contains(v("title")))
					.sorted(desc(v("orderColumn").isEmpty() ? "id" : v("orderColumn"))).toList(), v("page"), v("pageSize")));
		case "group/getCountById":
			return arr(rows("groups").filter(g -> eq(g, "id", v("groupId"))).map(this::group));
		case "group/getGroupListByTeacherId":
			return arr(rows("groups").filter(g -> eq(g, "createrId", v("teacherId"))).map(this::group));
		case "groupInfoEvaluate/findGroupInfoEvaluateByGid":
			x = find("groups", v("gid"));
			u = find("users", v("tid"));
			if (u == null && x != null)
				u = find("users", s(x, "createrId"));
			if (x == null || u == null)
				return msg(0, "课程不存在");
			r = groupEvaluates(v("gid"));
			r.add("user", user(u));
			r.add("friendTotal", json(s(user(u), "friendTotal")));
			return r;
		case "groupInfoEvaluate/addGroupInfoEvaluate":
			u = find("users", v("user.id"));
			if (u == null || find("groups", v("gid")) == null)
				return msg(0, "评论失败");
			if (s(u, "gagDate").compareTo(now()) > 0)
				return with(msg(3, "您已被禁言"), "gagDate", s(u, "gagDate"));
			add("groupEvaluates", obj("gid", v("gid"), "userId", v("user.id"), "content", v("content"), "flag", n(v("flag"))));
			return groupEvaluates(v("gid"));
		case "user/gagDate":
			u = find("users", v("uid"));
			if (u == null)
				return msg(0, "用户不存在");
			u.addProperty("gagDate", date(System.currentTimeMillis() + n(v("minute")) * 60000L));
			return msg(1, "操作成功");

		// library
		case "notice/noticeByHotAndNew":
			r = listed(msg(1, "查询成功"), "hotNotices", page(rows("notices").sorted(desc("likeNum")).toList(), v("pageNumber"), v("pageSize")).map(this::notice));
			r = listed(r, "newNotices", page(rows("notices").sorted(desc("noticeDate")).toList(), v("pageNumber"), v("pageSize")).map(this::notice));
			return with(r, "noticeLikes", mine("noticeLikes", v("uid")));
		case "notice/noticeAll":
			r = listed(msg(1, "查询成功"), "notices", page(rows("notices").filter(nt -> s(nt, "title").contains(v("title")))
					.sorted(desc(v("orderColumn").isEmpty() ? "id" : v("orderColumn"))).toList(), v("pageNumber"), v("pageSize")).map(this::notice));
			return with(r, "noticeLikes", mine("noticeLikes", v("uid")));
		case "noticeLike/addNoticeLike":
		case "noticeLike/delNoticeLike":
			r = toggle("noticeLikes", find("notices", v("nid")), "likeNum", obj("nid", v("nid"), "uid", v("uid")),
					path.contains("/del") ? v("id") : null);
			return with(r, "noticeLikes", mine("noticeLikes", v("uid")));
		case "noticeLike/findNoticeLikeAll":
			return with(msg(1, "查询成功"), "noticeLikes", mine("noticeLikes", v("uid")));
		case "noticeEvaluateLike/findNoticeEvaluateLike":
			return with(msg(1, "查询成功"), "noticeEvaluateLikes", mine("noticeEvaluateLikes", v("uid")));
		case "noticeEvaluateLike/addNoticeEvaluateLike":
		case "noticeEvaluateLike/delNoticeEvaluateLike":
			r = toggle("noticeEvaluateLikes", find("noticeEvaluates", v("eid")), "likeNum",
					obj("nid", v("nid"), "eid", v("eid"), "uid", v("uid")), path.contains("/del") ? v("id") : null);
			return with(r, "noticeEvaluateLikes", mine("noticeEvaluateLikes", v("uid")));
		case "noticeEvaluate/addNoticeEvaluate":
			if (find("notices", v("nid")) == null || find("users", v("user.id")) == null)
				return msg(0, "评论失败");
			add("noticeEvaluates", obj("nid", v("nid"), "userId", v("user.id"), "createDate", now(), "likeNum", 0, "content", v("content")));
			return with(msg(1, "评论成功"), "noticeEvaluates", noticeEvaluates(v("nid")));
		default:
			return null;
		}
	}
}
