// The API server replacement (not the real service): an in-memory stand-in for the app's HTTP API (/app.php/api/...),
// its statistics service (/behavior/...), the chat relay the chat SDK replacement uses (/chat/...) and stored files (GET).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers on 127.0.0.1:80 for every host name of stubs/hosts; requests are told apart by path only.
 * Replies use the envelope BaseResponse reads: {"code":0,"message":"","data":...}; a refusal has code != 0 and a message.
 * The session is the cookie PHPSESSID (domain .example, so both API hosts share it); its value is the member's token.
 */
public class ApiServer {

	static final String FILES = "http://api.appserver.example/files/";
	static final int PAGE = 10, LONG_PAGE = 20;
	static final Gson GSON = new Gson();
	static final SecureRandom RANDOM = new SecureRandom();

	/** What /behavior/method and /behavior/config received: the form fields of each post. */
	public static final List<Map<String, String>> behaviorMethod = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public static final List<Map<String, String>> behaviorConfig = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private static HttpServer sServer;
	private static JsonObject sData;
	private static final Map<Integer, Member> sMembers = new LinkedHashMap<>();
	private static final Map<String, Integer> sTokens = new HashMap<>();
	private static final Map<String, String> sCodes = new HashMap<>();
	private static final Map<String, byte[]> sFiles = new HashMap<>();
	private static final Map<Integer, Photo> sPhotos = new LinkedHashMap<>();
	private static final List<Comment> sComments = new ArrayList<>();
	private static final List<Notice> sNotices = new ArrayList<>();
	private static final List<Map<String, String>> sReports = new ArrayList<>();
	private static final Map<String, List<JsonObject>> sChat = new HashMap<>();
	private static int sSeq, sNextMember;

	static {
		System.setProperty("java.awt.headless", "true");
		ImageIO.setUseCache(false);
	}

	/** One member's state; tests may read it through member(phone). */
	public static class Member {
		public int memberId, sex = 2, firstImage, shares;
		public String telephone, password, nickname, avatar, birth, introduce, easemobPassword, voice, voiceTime;
		/** member id -> since when (ms): whom this member follows, whom it has put on its black list. */
		public final Map<Integer, Long> follows = new LinkedHashMap<>(), blacks = new LinkedHashMap<>();
		/** Who sent this member chat messages (the square's "hottest chat" count). */
		public final Set<String> chatPeers = new HashSet<>();
	}

	static class Photo {
		int id, memberId;
		String url, voice, voiceTime;
		long time;
		/** member id -> {feel 1 like / 2 dislike, time}. */
		final Map<Integer, long[]> feels = new LinkedHashMap<>();
	}

	static class Comment {
		int id, imageId, memberId;
		String text;
		long time;
	}

	/** A system message: type 1 comment, 2 like, 3 follow, 4 reply; status 1 once listed. */
	static class Notice {
		int id, to, from, type, imageId, status;
		String message;
		long time;
	}

	static class Up {
		final String name;
		final byte[] data;

		Up(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}
	}

	static class Req {
		final Map<String, String> fields = new HashMap<>();
		final Map<String, Up> files = new HashMap<>();
		String token, setToken;
		Member me;
	}

	static class Refuse extends RuntimeException {
		final int code;

		Refuse(int code, String message) {
			super(message, null, false, false);
			this.code = code;
		}
	}

	// ---------------------------------------------------------------- test hooks

	/** Starts the server once (idempotent), with the seed state. */
	public static synchronized void start() {
		// each Robolectric sandbox loads its own copy of this class: the copy started last takes the port over
		Object running = System.getProperties().get("server.ApiServer");
		if (sServer != null && running == sServer)
			return;
		if (running instanceof HttpServer)
			((HttpServer) running).stop(0);
		reset();
		try {
			HttpServer s = null;
			// it listens where the hosts file points the API names; a second JVM there waits until the port is free
			for (long end = System.currentTimeMillis() + 600000; s == null; Thread.sleep(200)) {
				try {
					s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.appserver.example"), 80), 50);
				} catch (BindException e) {
					if (System.currentTimeMillis() > end)
						throw e;
				}
			}
			s.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange x) throws IOException {
					ApiServer.handle(x);
				}
			});
			s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "api-server");
					t.setDaemon(true);
					return t;
				}
			}));
			s.start();
			sServer = s;
			System.getProperties().put("server.ApiServer", s);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Back to the seed state of the data file. */
	public static synchronized void reset() {
		sMembers.clear();
		sTokens.clear();
		sCodes.clear();
		sFiles.clear();
		sPhotos.clear();
		sComments.clear();
		sNotices.clear();
		sReports.clear();
		sChat.clear();
		behaviorMethod.clear();
		behaviorConfig.clear();
		sSeq = 0;
		try {
			sData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("server.data",
					"stubs/server/server.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (Map.Entry<String, JsonElement> e : sData.getAsJsonObject("images").entrySet())
			sFiles.put(e.getKey(), png(e.getValue().getAsString()));
		long now = System.currentTimeMillis();
		sNextMember = 1001;
		for (JsonElement je : sData.getAsJsonArray("members")) {
			JsonObject j = je.getAsJsonObject();
			Member m = GSON.fromJson(j, Member.class);
			m.easemobPassword = secret();
			String name = "seed-" + m.memberId + ".png";
			sFiles.put("/files/" + name, png(j.get("color").getAsString()));
			m.avatar = FILES + name;
			m.firstImage = photo(m, FILES + name, now - (m.memberId % 100) * 3600000L).id;
			sMembers.put(m.memberId, m);
			sNextMember = Math.max(sNextMember, m.memberId + 1);
		}
		for (JsonElement je : sData.getAsJsonArray("members")) {
			Member m = sMembers.get(je.getAsJsonObject().get("memberId").getAsInt());
			for (JsonElement id : je.getAsJsonObject().getAsJsonArray("following"))
				m.follows.put(id.getAsInt(), now - 86400000L);
		}
	}

	/** The last verification code sent to that phone. */
	public static synchronized String smsCode(String phone) {
		return sCodes.get(phone);
	}

	/** The member registered with that phone, or null. */
	public static synchronized Member member(String phone) {
		for (Member m : sMembers.values())
			if (phone.equals(m.telephone))
				return m;
		return null;
	}

	/** What report/addReport received (the form fields and the reporter's id), oldest first. */
	public static synchronized List<Map<String, String>> reports() {
		return new ArrayList<>(sReports);
	}

	/** The live settings (appVersion, activities) read from the data file; changes last until reset(). */
	public static synchronized JsonObject settings() {
		return sData;
	}

	// ---------------------------------------------------------------- transport

	static void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			byte[] file;
			synchronized (ApiServer.class) {
				file = sFiles.get(path);
			}
			if (file != null && "GET".equals(x.getRequestMethod())) {
				String type = URLConnection.guessContentTypeFromName(path);
				send(x, 200, type == null ? "application/octet-stream" : type, file);
				return;
			}
			Req r = new Req();
			byte[] body = x.getRequestBody().readAllBytes();
			String ct = x.getRequestHeaders().getFirst("Content-Type");
			form(x.getRequestURI().getRawQuery(), r.fields);
			if (ct != null && ct.startsWith("multipart/"))
				multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
			else
				form(new String(body, StandardCharsets.UTF_8), r.fields);
			JsonObject env = new JsonObject();
			JsonElement data;
			try {
				synchronized (ApiServer.class) {
					String cookie = x.getRequestHeaders().getFirst("Cookie");
					Matcher m = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
					while (r.me == null && m.find()) {
						r.token = m.group(1);
						r.me = sMembers.get(sTokens.get(r.token));
					}
					data = dispatch(path, r);
				}
				if (data == null) {
					send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				env.addProperty("code", 0);
				env.addProperty("message", "");
				env.add("data", data);
			} catch (Refuse e) {
				env.addProperty("code", e.code);
				env.addProperty("message", e.getMessage());
			} catch (RuntimeException e) {
				e.printStackTrace();
				env.addProperty("code", 1);
				env.addProperty("message", "参数错误");
			}
			if (r.setToken != null)
				x.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + r.setToken + "; Domain=.example; Path=/");
			send(x, 200, "application/json; charset=utf-8", env.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			x.close();
		}
	}

	static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}

	static void form(String s, Map<String, String> q) {
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty())
				q.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8),
						e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
		}
	}

	/** Fields go to r.fields, file parts to r.files under the part's name. */
	static void multipart(byte[] b, String boundary, Req r) {
		byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = find(b, d, 0);
		while (pos >= 0 && pos + d.length < b.length && b[pos + d.length] != '-') {
			int start = pos + d.length + 2, next = find(b, d, start), sep = find(b, crlf2, start);
			if (next < 0 || sep < 0 || sep > next)
				break;
			String head = new String(b, start, sep - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, sep + 4, next - 2);
			Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
			Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (n.find()) {
				if (fn.find())
					r.files.put(n.group(1), new Up(fn.group(1), data));
				else
					r.fields.put(n.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static int find(byte[] b, byte[] p, int from) {
		outer: for (int i = from; i <= b.length - p.length; i++) {
			for (int j = 0; j < p.length; j++)
				if (b[i + j] != p[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- requests

	static JsonElement dispatch(String path, Req r) {
		if (path.startsWith("/behavior/")) {
			(path.endsWith("/config") ? behaviorConfig : behaviorMethod).add(new LinkedHashMap<>(r.fields));
			return new JsonObject();
		}
		if (path.startsWith("/chat/"))
			return chat(path.substring(6), r);
		if (!path.startsWith("/app.php/api/"))
			return null;
		long now = System.currentTimeMillis();
		Member me = r.me;
		switch (path.substring(13)) {
		case "app/start": { // 20
			String t = r.fields.get("token");
			Integer id = t == null ? null : sTokens.get(t);
			if (id != null)
				r.setToken = t;
			return json("appVersion", sData.get("appVersion"), "logon", id != null ? 1 : 0);
		}
		case "member/getVerifyCode": { // 21: type 0 register, 1 reset
			String tel = need(r, "telephone");
			boolean known = member(tel) != null;
			if (number(r, "type", 0) == 0 && known)
				throw new Refuse(1, "该手机号已注册");
			if (number(r, "type", 0) == 1 && !known)
				throw new Refuse(1, "该手机号未注册");
			// The code only goes to standard output, where tests read it back through smsCode,
			// unlike a real verification service, which delivers it to the phone by text message.
			String code = String.valueOf(100000 + RANDOM.nextInt(900000));
			sCodes.put(tel, code);
			System.out.println("[sms] verification code for " + tel + ": " + code);
			return new JsonObject();
		}
		case "member/checkVerifyCode": // 25
			checkCode(r);
			return new JsonObject();
		case "member/registerPassword": { // 22
			String tel = need(r, "telephone"), pwd = need(r, "password");
			if (member(tel) != null)
				throw new Refuse(1, "该手机号已注册");
			checkCode(r);
			sCodes.remove(tel);
			Member m = new Member();
			m.memberId = sNextMember++;
			m.telephone = tel;
			m.password = pwd;
			m.easemobPassword = secret();
			sMembers.put(m.memberId, m);
			return self(r, m);
		}
		case "member/findPassword": { // 26
			Member m = member(need(r, "telephone"));
			if (m == null)
				throw new Refuse(1, "该手机号未注册");
			checkCode(r);
			sCodes.remove(m.telephone);
			m.password = need(r, "password");
			return new JsonObject();
		}
		case "member/login": { // 27
			Member m = member(need(r, "telephone"));
			if (m == null || !m.password.equals(r.fields.get("password")))
				throw new Refuse(1, "手机号或密码错误");
			return self(r, m);
		}
		case "member/logout": // 29
			if (r.token != null)
				sTokens.remove(r.token);
			return new JsonObject();
		case "member/modifyPassword": // 36
			me = need(r);
			if (!me.password.equals(r.fields.get("oldPassword")))
				throw new Refuse(1, "原密码错误");
			me.password = need(r, "newPassword");
			return new JsonObject();
		case "member/registerEasemob": { // 38
			JsonObject u = user(need(r), r.me);
			u.addProperty("easemobPassword", r.me.easemobPassword);
			return u;
		}
		case "member/modifyMemberInfo": // 23
		case "member/setMemberInfo": // 33
			me = need(r);
			me.avatar = r.fields.getOrDefault("avatar", me.avatar);
			me.nickname = r.fields.getOrDefault("nickname", me.nickname);
			me.birth = r.fields.getOrDefault("birth", me.birth);
			me.introduce = r.fields.getOrDefault("introduce", me.introduce);
			me.sex = number(r, "sex", me.sex);
			return new JsonObject();
		case "member/getMemberInfo": { // 8
			Member m = r.fields.containsKey("memberId") ? member(r) : need(r);
			return user(m, me);
		}
		case "member/getMemberList": { // 37: an object keyed by member id
			JsonObject out = new JsonObject();
			for (JsonElement id : JsonParser.parseString(need(r, "memberIdList")).getAsJsonArray()) {
				Member m = byId(id.getAsString());
				if (m != null)
					out.add("" + m.memberId, user(m, me));
			}
			return out;
		}
		case "member/memberShare": { // 11
			Member m = byId(r.fields.get("memberId"));
			if (m != null)
				m.shares++;
			return new JsonObject();
		}
		case "member/getNoticeInfo": // 44
			me = need(r);
			return json("totalSystemMessage", unread(me), "totalFans", "" + fans(me).size(), "totalFollower", "" + me.follows.size());
		case "upload/upload": { // 24
			Up u = r.files.get("uploadFile");
			if (u == null)
				throw new Refuse(1, "请选择图片");
			return json("url", store(u, ".jpg"));
		}
		case "image/setFirstImage": { // 19: a new photo (with or without a new voice) or one of mine by imageId
			me = need(r);
			Up img = r.files.get("image");
			Photo p;
			if (img != null) {
				if ("1".equals(r.fields.get("isNewVoice")) && r.files.containsKey("voice")) {
					me.voice = store(r.files.get("voice"), ".mp3");
					me.voiceTime = r.fields.get("voiceTime");
				}
				p = photo(me, store(img, ".jpg"), now);
			} else {
				p = mine(r, "imageId");
			}
			me.firstImage = p.id;
			return new JsonObject();
		}
		case "image/getImageList": { // 13
			Member m = r.fields.containsKey("memberId") ? member(r) : need(r);
			List<Photo> all = new ArrayList<>();
			for (Photo p : sPhotos.values())
				if (p.memberId == m.memberId)
					all.add(0, p);
			JsonArray list = new JsonArray();
			for (Photo p : page(all, number(r, "page", 1), PAGE))
				list.add(image(p, me));
			return json("list", list, "page", number(r, "page", 1));
		}
		case "image/deleteImage": { // 14
			Photo p = mine(r, "imageId");
			sPhotos.remove(p.id);
			for (Iterator<Comment> it = sComments.iterator(); it.hasNext();)
				if (it.next().imageId == p.id)
					it.remove();
			if (r.me.firstImage == p.id) {
				r.me.firstImage = 0;
				for (Photo o : sPhotos.values())
					if (o.memberId == p.memberId)
						r.me.firstImage = o.id;
			}
			return new JsonObject();
		}
		case "image/viewDetail": // 2
			return fetchItem(photo(r, "imageId"), me);
		case "find/fetchList": { // 1: type 1 newest, 2 hot (likes), 4 square hot (chat partners); sex -1 all
			final int type = number(r, "type", 1), sex = number(r, "sex", -1);
			List<Member> ms = new ArrayList<>();
			for (Member m : sMembers.values())
				if (sPhotos.containsKey(m.firstImage) && (sex == -1 || m.sex == sex) && !blocked(m, me))
					ms.add(m);
			Collections.sort(ms, new Comparator<Member>() {
				@Override
				public int compare(Member a, Member b) {
					Photo pa = sPhotos.get(a.firstImage), pb = sPhotos.get(b.firstImage);
					int by = 0;
					if (type == 2)
						by = Integer.compare(count(pb, 1), count(pa, 1));
					else if (type == 4) {
						by = Integer.compare(b.chatPeers.size(), a.chatPeers.size());
						if (by == 0)
							by = Integer.compare(likes(b), likes(a));
					}
					return by != 0 ? by : Long.compare(pb.time, pa.time);
				}
			});
			JsonArray list = new JsonArray();
			for (Member m : page(ms, number(r, "page", 1), type == 4 ? LONG_PAGE : PAGE))
				list.add(fetchItem(sPhotos.get(m.firstImage), me));
			return json("list", list);
		}
		case "feel/addFeel": { // 34: feel 1 like / 2 dislike, status 0 takes it back
			me = need(r);
			Photo p = photo(r, "toId");
			int feel = number(r, "feel", 1);
			long[] old = p.feels.remove(me.memberId);
			if (number(r, "status", 1) != 0) {
				p.feels.put(me.memberId, new long[] { feel, now });
				if (feel == 1 && (old == null || old[0] != 1))
					notice(sMembers.get(p.memberId), me, 2, "赞了你的照片", p.id);
			}
			return image(p, me);
		}
		case "feel/getFeelList": { // 43
			Photo p = photo(r, "toId");
			List<Map.Entry<Integer, long[]>> all = new ArrayList<>();
			for (Map.Entry<Integer, long[]> e : p.feels.entrySet())
				if (e.getValue()[0] == number(r, "feel", 1))
					all.add(0, e);
			JsonArray list = new JsonArray();
			for (Map.Entry<Integer, long[]> e : page(all, number(r, "page", 1), LONG_PAGE))
				list.add(json("createTime", fmt("yyyy-MM-dd", e.getValue()[1]), "createDatetime", fmt("yyyy-MM-dd HH:mm:ss", e.getValue()[1]),
						"member", user(sMembers.get(e.getKey()), me)));
			return json("list", list);
		}
		case "comment/addComment": { // 4: "回复 name：text" also tells the member replied to
			me = need(r);
			Photo p = photo(r, "toId");
			String text = need(r, "comment");
			Member owner = sMembers.get(p.memberId), replied = null;
			Matcher m = Pattern.compile("^回复 (.+?)：").matcher(text);
			if (m.find()) {
				for (Comment c : sComments)
					if (c.imageId == p.id && m.group(1).equals(sMembers.get(c.memberId).nickname))
						replied = sMembers.get(c.memberId);
				if (m.group(1).equals(owner.nickname))
					replied = owner;
			}
			Comment c = new Comment();
			c.id = ++sSeq;
			c.imageId = p.id;
			c.memberId = me.memberId;
			c.text = text;
			c.time = now;
			sComments.add(c);
			if (replied != null)
				notice(replied, me, 4, text, p.id);
			if (replied != owner)
				notice(owner, me, 1, text, p.id);
			return new JsonObject();
		}
		case "comment/getCommentList": { // 6
			Photo p = photo(r, "imageId");
			List<Comment> all = new ArrayList<>();
			for (Comment c : sComments)
				if (c.imageId == p.id)
					all.add(0, c);
			JsonArray list = new JsonArray();
			for (Comment c : page(all, number(r, "page", 1), PAGE))
				list.add(json("member", user(sMembers.get(c.memberId), me),
						"comment", json("id", c.id, "createTime", fmt("MM-dd HH:mm", c.time), "comment", c.text)));
			return json("limit", PAGE, "list", list, "maxTime", now / 1000);
		}
		case "comment/deleteComment": { // 35: the author or the photo's owner
			me = need(r);
			int id = number(r, "commentId", 0);
			for (Comment c : sComments)
				if (c.id == id) {
					Photo p = sPhotos.get(c.imageId);
					if (c.memberId != me.memberId && (p == null || p.memberId != me.memberId))
						throw new Refuse(1, "不能删除别人的评论");
					sComments.remove(c);
					return new JsonObject();
				}
			throw new Refuse(1, "评论不存在");
		}
		case "report/addReport": { // 7
			Map<String, String> rep = new LinkedHashMap<>(r.fields);
			rep.put("reporter", "" + need(r).memberId);
			sReports.add(rep);
			return new JsonObject();
		}
		case "follow/addFollow": { // 5: type 1 follow / 2 black list, status 1 add / 0 remove
			me = need(r);
			Member t = member(r);
			if (t == me)
				throw new Refuse(1, "不能关注自己");
			boolean add = number(r, "status", 1) == 1;
			if (number(r, "type", 1) == 2) {
				if (add) {
					me.blacks.put(t.memberId, now);
					me.follows.remove(t.memberId);
					t.follows.remove(me.memberId);
				} else
					me.blacks.remove(t.memberId);
			} else if (add) {
				if (t.blacks.containsKey(me.memberId))
					throw new Refuse(1, "对方已将你拉黑");
				if (me.follows.put(t.memberId, now) == null)
					notice(t, me, 3, "关注了你", 0);
			} else
				me.follows.remove(t.memberId);
			return new JsonObject();
		}
		case "follow/getFollowerList": { // 30 (and 31): type 2 my black list; type 1 objectType 1 follows, 2 fans
			me = need(r);
			Member t = r.fields.containsKey("memberId") ? member(r) : me;
			Map<Integer, Long> rel = t.follows;
			if (number(r, "type", 1) == 2)
				rel = me.blacks;
			else if (number(r, "objectType", 1) == 2) {
				rel = new HashMap<>();
				for (Member x : fans(t))
					rel.put(x.memberId, x.follows.get(t.memberId));
			}
			List<Map.Entry<Integer, Long>> all = new ArrayList<>(rel.entrySet());
			Collections.sort(all, new Comparator<Map.Entry<Integer, Long>>() {
				@Override
				public int compare(Map.Entry<Integer, Long> a, Map.Entry<Integer, Long> b) {
					return Long.compare(b.getValue(), a.getValue());
				}
			});
			JsonArray list = new JsonArray();
			for (Map.Entry<Integer, Long> e : page(all, number(r, "page", 1), LONG_PAGE))
				list.add(json("createTime", fmt("yyyy-MM-dd", e.getValue()), "createDatetime", fmt("yyyy-MM-dd HH:mm:ss", e.getValue()),
						"member", user(sMembers.get(e.getKey()), me)));
			return json("list", list);
		}
		case "follow/checkFollow": { // 39: 4 yourself, 0 no chat (black list), 1 following each other, 2 otherwise
			me = need(r);
			Member t = byId(r.fields.get("toMemberId"));
			if (t == null)
				throw new Refuse(1, "用户不存在");
			int f = t == me ? 4 : blocked(t, me) ? 0 : me.follows.containsKey(t.memberId) && t.follows.containsKey(me.memberId) ? 1 : 2;
			return json("follow", f);
		}
		case "follow/getFriendList": { // 41: members following each other with me
			me = need(r);
			JsonArray list = new JsonArray();
			for (Member x : fans(me))
				if (me.follows.containsKey(x.memberId))
					list.add(user(x, me));
			return json("list", list);
		}
		case "message/getSystemMessageList": { // 45: page 1 newest; later pages stay at or before maxTime (s)
			me = need(r);
			int page = number(r, "page", 1);
			long max = page > 1 && r.fields.containsKey("maxTime") ? Long.parseLong(r.fields.get("maxTime")) : now / 1000;
			List<Notice> all = new ArrayList<>();
			for (Notice n : sNotices)
				if (n.to == me.memberId && n.time / 1000 <= max)
					all.add(0, n);
			JsonArray list = new JsonArray();
			for (Notice n : page(all, page, LONG_PAGE)) {
				Photo p = sPhotos.get(n.imageId);
				list.add(json("id", n.id, "type", n.type, "status", n.status, "toId", n.imageId, "message", n.message,
						"createTime", fmt("MM-dd HH:mm", n.time), "createDatetime", fmt("yyyy-MM-dd HH:mm:ss", n.time),
						"member", user(sMembers.get(n.from), me), "image", p == null ? null : json("id", p.id, "image", image(p, me).get("image"))));
				n.status = 1;
			}
			return json("list", list, "maxTime", max, "currentTime", "" + now / 1000, "count", all.size(), "limit", LONG_PAGE);
		}
		case "activity/getCurrentActivity": // 42
			return sData.getAsJsonArray("activities").deepCopy();
		default:
			return null;
		}
	}

	/** The chat relay: a queue of messages and acks per member id, emptied by poll. */
	static JsonElement chat(String action, Req r) {
		switch (action) {
		case "login": {
			Member m = byId(r.fields.get("username"));
			if (m == null || !m.easemobPassword.equals(r.fields.get("password")))
				throw new Refuse(1, "wrong chat password");
			return new JsonObject();
		}
		case "send": {
			String from = need(r, "from"), to = need(r, "to");
			queue(to).add(json("kind", "msg", "from", from, "to", to, "msgid", r.fields.get("msgid"), "body", r.fields.get("body"),
					"time", Long.parseLong(r.fields.getOrDefault("time", "" + System.currentTimeMillis()))));
			Member t = byId(to);
			if (t != null)
				t.chatPeers.add(from);
			return new JsonObject();
		}
		case "poll": {
			List<JsonObject> queued = sChat.remove(need(r, "username"));
			JsonArray list = new JsonArray();
			if (queued != null)
				for (JsonObject item : queued)
					list.add(item);
			return json("list", list);
		}
		case "ack":
			queue(need(r, "to")).add(json("kind", "ack", "from", need(r, "from"), "to", r.fields.get("to"), "msgid", r.fields.get("msgid"),
					"time", System.currentTimeMillis()));
			return new JsonObject();
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	static List<JsonObject> queue(String user) {
		List<JsonObject> queued = sChat.get(user);
		if (queued == null)
			sChat.put(user, queued = new ArrayList<>());
		return queued;
	}

	static Member need(Req r) {
		if (r.me == null)
			throw new Refuse(2, "请先登录");
		return r.me;
	}

	static String need(Req r, String key) {
		String v = r.fields.get(key);
		if (v == null || v.trim().isEmpty())
			throw new Refuse(1, "不能为空");
		return v.trim();
	}

	static int number(Req r, String key, int def) {
		String v = r.fields.get(key);
		return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
	}

	static Member byId(String id) {
		try {
			return id == null ? null : sMembers.get(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The member named by the memberId field, or a refusal. */
	static Member member(Req r) {
		Member m = byId(r.fields.get("memberId"));
		if (m == null)
			throw new Refuse(1, "用户不存在");
		return m;
	}

	static Photo photo(Req r, String key) {
		Photo p = sPhotos.get(number(r, key, 0));
		if (p == null)
			throw new Refuse(1, "照片不存在");
		return p;
	}

	static Photo mine(Req r, String key) {
		Photo p = photo(r, key);
		if (p.memberId != need(r).memberId)
			throw new Refuse(1, "不是你的照片");
		return p;
	}

	static void checkCode(Req r) {
		String code = sCodes.get(need(r, "telephone"));
		if (code == null || number(r, "verifyCode", -1) != Integer.parseInt(code))
			throw new Refuse(1, "验证码错误");
	}

	/** Logs the member in: a new token, the session cookie, and the member with token and chat password. */
	static JsonObject self(Req r, Member m) {
		String t = secret();
		sTokens.put(t, m.memberId);
		r.setToken = t;
		JsonObject u = user(m, m);
		u.addProperty("token", t);
		u.addProperty("easemobPassword", m.easemobPassword);
		return json("member", u);
	}

	static String secret() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	static boolean blocked(Member m, Member v) {
		return v != null && (v.blacks.containsKey(m.memberId) || m.blacks.containsKey(v.memberId));
	}

	static List<Member> fans(Member m) {
		List<Member> out = new ArrayList<>();
		for (Member x : sMembers.values())
			if (x.follows.containsKey(m.memberId))
				out.add(x);
		return out;
	}

	static int unread(Member m) {
		int n = 0;
		for (Notice x : sNotices)
			if (x.to == m.memberId && x.status == 0)
				n++;
		return n;
	}

	static int count(Photo p, int feel) {
		int n = 0;
		for (long[] f : p.feels.values())
			if (f[0] == feel)
				n++;
		return n;
	}

	static int likes(Member m) {
		int n = 0;
		for (Photo p : sPhotos.values())
			if (p.memberId == m.memberId)
				n += count(p, 1);
		return n;
	}

	static void notice(Member to, Member from, int type, String message, int imageId) {
		if (to == null || to == from)
			return;
		Notice n = new Notice();
		n.id = ++sSeq;
		n.to = to.memberId;
		n.from = from.memberId;
		n.type = type;
		n.message = message;
		n.imageId = imageId;
		n.time = System.currentTimeMillis();
		sNotices.add(n);
	}

	static Photo photo(Member m, String url, long time) {
		Photo p = new Photo();
		p.id = ++sSeq;
		p.memberId = m.memberId;
		p.url = url;
		p.time = time;
		p.voice = m.voice;
		p.voiceTime = m.voiceTime;
		sPhotos.put(p.id, p);
		return p;
	}

	/** Keeps an upload and gives its URL. */
	static String store(Up u, String ext) {
		int dot = u.name.lastIndexOf('.');
		String name = "u" + (++sSeq) + (dot >= 0 ? u.name.substring(dot) : ext);
		sFiles.put("/files/" + name, u.data);
		return FILES + name;
	}

	/** A solid-colour PNG (#rrggbb), 240 x 240. */
	static byte[] png(String color) {
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[240 * 240];
		Arrays.fill(px, Integer.parseInt(color.substring(1), 16));
		img.setRGB(0, 0, 240, 240, px, 0, 240);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static String fmt(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
	}

	/** A JSON object from name/value pairs; null values are left out. */
	static JsonObject json(Object... kv) {
		JsonObject j = new JsonObject();
		for (int k = 0; k < kv.length; k += 2)
			if (kv[k + 1] != null)
				j.add((String) kv[k], kv[k + 1] instanceof JsonElement ? (JsonElement) kv[k + 1] : GSON.toJsonTree(kv[k + 1]));
		return j;
	}

	/** A UserBean as viewer v sees it: follow 0 no, 1 following, 3 on v's black list, 4 v himself. */
	static JsonObject user(Member m, Member v) {
		int fans = fans(m).size(), level = 1 + (likes(m) * 10 + fans * 5) / 100;
		int age = 0;
		try {
			age = Period.between(LocalDate.parse(m.birth), LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			// no or unreadable birth date
		}
		int follow = v == null ? 0 : v == m ? 4 : v.blacks.containsKey(m.memberId) ? 3 : v.follows.containsKey(m.memberId) ? 1 : 0;
		return json("memberId", m.memberId, "nickname", m.nickname == null ? "" : m.nickname,
				"avatar", m.avatar, "sex", m.sex, "age", age, "birth", m.birth, "introduce", m.introduce,
				"totalFollower", "" + m.follows.size(), "totalFans", "" + fans, "follow", follow, "exp", json("level", level));
	}

	/** An ImageItemBean as viewer v sees it (feel is v's own). */
	static JsonObject image(Photo p, Member v) {
		int like = count(p, 1), dislike = count(p, 2), votes = like + dislike;
		long[] mine = v == null ? null : p.feels.get(v.memberId);
		JsonObject info = json("url", p.url);
		Member owner = sMembers.get(p.memberId);
		int total = 0;
		for (Comment c : sComments)
			if (c.imageId == p.id)
				total++;
		return json("id", "" + p.id, "imageId", p.id, "memberId", "" + p.memberId,
				"image", json("small", info, "origin", info, "main", info, "scale", info),
				"feel", mine == null ? 0 : (int) mine[0],
				"averageFeel", votes == 0 ? "6.0" : String.format(Locale.US, "%.1f", 10.0 * like / votes),
				"status", 1, "createTime", fmt("yyyy-MM-dd HH:mm", p.time), "totalComment", "" + total,
				"isFirstImage", owner != null && owner.firstImage == p.id ? 1 : 0, "voice", p.voice, "voiceTime", p.voiceTime,
				"totalLike", like, "totalDislike", dislike);
	}

	/** A FetchListItemBean: the photo, its owner, all its likers (latest first; the detail's count badge shows their number) and the owner's chat partner count. */
	static JsonObject fetchItem(Photo p, Member v) {
		Member m = sMembers.get(p.memberId);
		List<Map.Entry<Integer, long[]>> feels = new ArrayList<>(p.feels.entrySet());
		Collections.reverse(feels);
		JsonArray likers = new JsonArray();
		for (Map.Entry<Integer, long[]> e : feels)
			if (e.getValue()[0] == 1)
				likers.add(user(sMembers.get(e.getKey()), v));
		return json("hottestChatMemberNum", "" + m.chatPeers.size(), "member", user(m, v), "likeList", likers, "image", image(p, v));
	}
}
