// Stands in for the social server behind the client library: one in-memory store per process
// (users, circles, walls, photos, posts, comments, likes and custom objects) with a dispatcher per
// endpoint family, seeded from seed.json, and a small HTTP server on this machine for the photos
// (address in server.properties; port 0 means any free port).
package com.arrownock.social;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All records live in these static maps only for the life of the process, and each run starts
 * again from seed.json, whereas the hosted social service keeps its users, walls, posts and photos
 * between sessions.
 */
class SocialServer {
	// table name -> id -> entity; keys starting with "_" are internal and never sent
	private static final Map<String, Map<String, JSONObject>> sTables = new HashMap<String, Map<String, JSONObject>>();
	private static final Map<String, byte[]> sPhotoBytes = new HashMap<String, byte[]>();
	private static long sSeq;
	private static HttpServer sHttp;
	private static String sPhotoUrl;

	/** A refused request; code and message go into the failure JSON. */
	private static class Fail extends Exception {
		final int mCode;

		Fail(int code, String message) {
			super(message);
			mCode = code;
		}
	}

	static {
		seed();
	}

	/** Answers {"meta":{status "ok"...},"response":{...}} or {"meta":{status "fail", code, message}}. */
	static synchronized JSONObject request(String path, Map<String, Object> params) {
		JSONObject result = new JSONObject();
		JSONObject meta = new JSONObject();
		try {
			try {
				String[] p = path.replace(".json", "").split("/");
				String action = p[p.length - 1];
				String type = p[0].equals("objects") ? p[1] : p[0].substring(0, p[0].length() - 1);
				meta.put("methodName", action + Character.toUpperCase(type.charAt(0)) + type.substring(1));
				JSONObject response = new JSONObject();
				switch (p[0]) {
				case "users": users(action, params, meta, response); break;
				case "circles": circles(action, params, meta, response); break;
				case "walls": walls(action, params, meta, response); break;
				case "photos": photos(action, params, meta, response); break;
				case "posts": posts(action, params, meta, response); break;
				case "comments": comments(action, params, meta, response); break;
				case "likes": likes(action, params, meta, response); break;
				case "objects": objects(type, action, params, meta, response); break;
				default: throw new Fail(404, "Unknown method: " + path);
				}
				meta.put("status", "ok").put("code", 200);
				result.put("meta", meta).put("response", response);
			} catch (JSONException e) {
				throw new Fail(500, "Server error: " + e.getMessage());
			}
		} catch (Fail f) {
			try {
				meta.put("status", "fail").put("code", f.mCode).put("message", f.getMessage());
				result.put("meta", meta);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static void users(String action, Map<String, Object> params, JSONObject meta, JSONObject response)
			throws Fail, JSONException {
		JSONObject u = null;
		switch (action) {
		case "create":
			if (findUser(str(params, "username")) != null) throw new Fail(409, "Already existing username.");
			checkPassword(params);
			u = entity("users", null, params);
			u.put("username", str(params, "username")).put("_password", str(params, "password"));
			u.put("clientId", newId());
			break;
		case "auth":
			u = findUser(str(params, "username"));
			if (u == null) throw new Fail(401, "User does not exist.");
			if (!u.optString("_password").equals(str(params, "password"))) throw new Fail(401, "Incorrect password.");
			break;
		case "update":
			u = find("users", params.get("user_id"));
			if (params.containsKey("password")) {
				checkPassword(params);
				u.put("_password", str(params, "password"));
			}
			merge(u, params);
			touch(u);
			break;
		case "get":
			response.put("users", array(byIds("users", params.get("user_ids")), false));
			return;
		default: throw new Fail(404, "Unknown method: users/" + action);
		}
		response.put("user", out(u, false));
	}

	private static void circles(String action, Map<String, Object> params, JSONObject meta, JSONObject response)
			throws Fail, JSONException {
		boolean detail = Boolean.TRUE.equals(params.get("need_user_detail"));
		JSONObject c;
		switch (action) {
		case "create":
			c = entity("circles", null, params, "user_id");
			c.put("name", str(params, "name")).put("users", new JSONArray());
			members(c, params.get("user_ids"), true);
			break;
		case "get":
			List<JSONObject> found = byIds("circles", params.get("circle_ids"));
			if (found.isEmpty()) throw new Fail(404, "Circle not found.");
			response.put("circles", array(found, detail));
			return;
		case "query":
			List<JSONObject> list = new ArrayList<JSONObject>();
			List<String> userIds = ids(params.get("user_ids"));
			for (JSONObject e : table("circles").values()) {
				boolean member = userIds.isEmpty();
				for (String id : userIds) member |= contains(e.getJSONArray("users"), id);
				if (member && matches(e, params)) list.add(e);
			}
			response.put("circles", page(list, params, meta, 20, detail));
			return;
		case "update":
			c = find("circles", params.get("circle_id"));
			members(c, params.get("add_user_ids"), true);
			members(c, params.get("del_user_ids"), false);
			copy(c, params, "name");
			merge(c, params);
			touch(c);
			break;
		default: throw new Fail(404, "Unknown method: circles/" + action);
		}
		response.put("circle", out(c, detail));
	}

	private static void walls(String action, Map<String, Object> params, JSONObject meta, JSONObject response)
			throws Fail, JSONException {
		JSONObject w;
		switch (action) {
		case "create":
			w = entity("walls", null, params, "user_id", "photo_id");
			w.put("name", params.containsKey("name") ? str(params, "name") : "");
			break;
		case "get":
			List<JSONObject> found = byIds("walls", params.get("wall_ids"));
			if (found.isEmpty()) throw new Fail(404, "Wall not found.");
			response.put("walls", array(found, false));
			return;
		case "update":
			w = find("walls", params.get("wall_id"));
			copy(w, params, "name");
			if (params.containsKey("photo_id")) w.put("_photo_id", str(params, "photo_id"));
			merge(w, params);
			touch(w);
			break;
		default: throw new Fail(404, "Unknown method: walls/" + action);
		}
		response.put("wall", out(w, false));
	}

	private static void photos(String action, Map<String, Object> params, JSONObject meta, JSONObject response)
			throws Fail, JSONException {
		if (!action.equals("create")) throw new Fail(404, "Unknown method: photos/" + action);
		if (!(params.get("photo") instanceof AnSocialFile)) throw new Fail(400, "No photo given.");
		byte[] data = ((AnSocialFile) params.get("photo")).getData();
		JSONObject ph = entity("photos", null, params, "user_id");
		String mime = str(params, "mime_type");
		try {
			if (mime == null) mime = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
			ph.put("url", photoUrl() + ph.getString("id"));
		} catch (IOException e) {
			throw new Fail(500, "Photo server: " + e);
		}
		ph.put("_mime", mime != null ? mime : "application/octet-stream");
		sPhotoBytes.put(ph.getString("id"), data);
		response.put("photo", out(ph, false));
	}

	private static void posts(String action, Map<String, Object> params, JSONObject meta, JSONObject response)
			throws Fail, JSONException {
		JSONObject p;
		switch (action) {
		case "create":
			p = entity("posts", null, params, "wall_id", "user_id", "photo_ids");
			copy(p, params, "title", "content");
			p.put("likeCount", 0).put("commentCount", 0);
			break;
		case "get":
			response.put("posts", array(byIds("posts", params.get("post_ids")), false));
			return;
		case "query":
			response.put("posts", page(filter("posts", params, "wall_id", "user_id"), params, meta, 20, false));
			return;
		case "update":
			p = find("posts", params.get("post_id"));
			copy(p, params, "title", "content");
			merge(p, params);
			touch(p);
			break;
		default: throw new Fail(404, "Unknown method: posts/" + action);
		}
		response.put("post", out(p, false));
	}

	private static void comments(String action, Map<String, Object> params, JSONObject meta, JSONObject response)
			throws Fail, JSONException {
		JSONObject c;
		switch (action) {
		case "create":
			c = entity("comments", null, params, "object_type", "object_id", "user_id");
			copy(c, params, "content");
			count(c, "commentCount", 1);
			break;
		case "get":
			response.put("comments", array(byIds("comments", params.get("comment_ids")), false));
			return;
		case "query":
			List<JSONObject> list = filter("comments", params, "object_type", "object_id", "user_id");
			response.put("comments", page(list, params, meta, 10, false));
			return;
		case "update":
			c = find("comments", params.get("comment_id"));
			copy(c, params, "content");
			merge(c, params);
			touch(c);
			break;
		default: throw new Fail(404, "Unknown method: comments/" + action);
		}
		response.put("comment", out(c, false));
	}

	private static void likes(String action, Map<String, Object> params, JSONObject meta, JSONObject response)
			throws Fail, JSONException {
		JSONObject l;
		switch (action) {
		case "create":
			l = entity("likes", null, params, "object_type", "object_id", "user_id");
			count(l, "likeCount", 1);
			break;
		case "query":
			List<JSONObject> list = filter("likes", params, "object_type", "object_id", "user_id");
			response.put("likes", page(list, params, meta, 20, false));
			return;
		case "delete":
			l = find("likes", params.get("like_id"));
			table("likes").remove(l.getString("id"));
			count(l, "likeCount", -1);
			break;
		default: throw new Fail(404, "Unknown method: likes/" + action);
		}
		response.put("like", out(l, false));
	}

	/** Custom objects keep their parameters as top-level fields; search matches array fields by element. */
	private static void objects(String type, String action, Map<String, Object> params, JSONObject meta,
			JSONObject response) throws Fail, JSONException {
		String table = "objects/" + type;
		JSONObject o;
		switch (action) {
		case "create":
			o = base(table, null);
			for (Map.Entry<String, Object> en : params.entrySet()) o.put(en.getKey(), json(en.getValue()));
			break;
		case "update":
			o = find(table, params.get("object_id"));
			for (Map.Entry<String, Object> en : params.entrySet()) {
				if (!en.getKey().equals("object_id")) o.put(en.getKey(), json(en.getValue()));
			}
			touch(o);
			break;
		case "query":
		case "search":
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject e : table(table).values()) {
				boolean match = true;
				for (Map.Entry<String, Object> en : params.entrySet()) {
					String k = en.getKey();
					if (k.equals("sort") || k.equals("page") || k.equals("limit")) continue;
					Object v = e.opt(k);
					String want = String.valueOf(en.getValue());
					match &= v instanceof JSONArray ? contains((JSONArray) v, want) : v != null && String.valueOf(v).equals(want);
				}
				if (match) list.add(e);
			}
			response.put(type + "s", page(list, params, meta, 20, false));
			return;
		default: throw new Fail(404, "Unknown method: " + table + "/" + action);
		}
		response.put(type, out(o, false));
	}

	// ---- store helpers

	private static Map<String, JSONObject> table(String name) {
		Map<String, JSONObject> t = sTables.get(name);
		if (t == null) {
			t = new LinkedHashMap<String, JSONObject>();
			sTables.put(name, t);
		}
		return t;
	}

	/** A new stored record with id, created_at, updated_at and its creation order. */
	private static JSONObject base(String table, String id) throws JSONException {
		JSONObject e = new JSONObject();
		String now = date(System.currentTimeMillis());
		e.put("id", id != null ? id : newId()).put("created_at", now).put("updated_at", now);
		e.put("_seq", ++sSeq).put("_useq", sSeq);
		table(table).put(e.getString("id"), e);
		return e;
	}

	/** A built-in entity: customFields from custom_fields, and the given reference params kept as "_"+name. */
	private static JSONObject entity(String table, String id, Map<String, Object> params, String... refs)
			throws JSONException {
		JSONObject e = base(table, id).put("customFields", new JSONObject());
		for (String r : refs) {
			if (params.get(r) != null) e.put("_" + r, str(params, r));
		}
		merge(e, params);
		return e;
	}

	private static void touch(JSONObject e) throws JSONException {
		e.put("updated_at", date(System.currentTimeMillis())).put("_useq", ++sSeq);
	}

	/** custom_fields are merged key by key into customFields. */
	private static void merge(JSONObject e, Map<String, Object> params) throws JSONException {
		if (params.get("custom_fields") instanceof Map) {
			JSONObject fields = e.getJSONObject("customFields");
			for (Map.Entry<?, ?> en : ((Map<?, ?>) params.get("custom_fields")).entrySet()) {
				fields.put(String.valueOf(en.getKey()), json(en.getValue()));
			}
		}
	}

	private static void copy(JSONObject e, Map<String, Object> params, String... keys) throws JSONException {
		for (String k : keys) {
			if (params.containsKey(k)) e.put(k, json(params.get(k)));
		}
	}

	/** A param value as stored JSON: maps become objects, JSON values are copied, the rest kept. */
	private static Object json(Object v) throws JSONException {
		if (v instanceof Map) {
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> en : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(en.getKey()), json(en.getValue()));
			return o;
		}
		if (v instanceof JSONObject) return new JSONObject(v.toString());
		if (v instanceof JSONArray) return new JSONArray(v.toString());
		return v;
	}

	private static JSONObject find(String table, Object id) throws Fail {
		JSONObject e = id == null ? null : table(table).get(String.valueOf(id));
		if (e == null) throw new Fail(404, "Object not found: " + table + " " + id);
		return e;
	}

	private static JSONObject findUser(String username) {
		for (JSONObject u : table("users").values()) {
			if (u.optString("username").equals(username)) return u;
		}
		return null;
	}

	private static void checkPassword(Map<String, Object> params) throws Fail {
		if (!String.valueOf(params.get("password")).equals(String.valueOf(params.get("password_confirmation")))) {
			throw new Fail(400, "Password confirmation doesn't match password.");
		}
	}

	private static List<String> ids(Object csv) {
		List<String> ids = new ArrayList<String>();
		if (csv != null) {
			for (String id : String.valueOf(csv).split(",")) {
				if (id.trim().length() > 0) ids.add(id.trim());
			}
		}
		return ids;
	}

	private static List<JSONObject> byIds(String table, Object csv) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String id : ids(csv)) {
			if (table(table).containsKey(id)) list.add(table(table).get(id));
		}
		return list;
	}

	/** Entities whose customFields hold every custom_fields pair and whose refs equal the given params. */
	private static List<JSONObject> filter(String table, Map<String, Object> params, String... refs)
			throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject e : table(table).values()) {
			boolean match = matches(e, params);
			for (String r : refs) {
				match &= !params.containsKey(r) || String.valueOf(params.get(r)).equals(e.optString("_" + r, null));
			}
			if (match) list.add(e);
		}
		return list;
	}

	private static boolean matches(JSONObject e, Map<String, Object> params) throws JSONException {
		if (params.get("custom_fields") instanceof Map) {
			JSONObject fields = e.getJSONObject("customFields");
			for (Map.Entry<?, ?> en : ((Map<?, ?>) params.get("custom_fields")).entrySet()) {
				Object v = fields.opt(String.valueOf(en.getKey()));
				if (v == null || !String.valueOf(v).equals(String.valueOf(en.getValue()))) return false;
			}
		}
		return true;
	}

	private static boolean contains(JSONArray a, String value) {
		for (int i = 0; i < a.length(); i++) {
			if (a.optString(i).equals(value)) return true;
		}
		return false;
	}

	/** Adds or removes the comma-separated user ids in a circle's users. */
	private static void members(JSONObject c, Object csv, boolean add) throws JSONException {
		JSONArray users = c.getJSONArray("users");
		JSONArray next = new JSONArray();
		for (int i = 0; i < users.length(); i++) {
			if (add || !ids(csv).contains(users.getString(i))) next.put(users.getString(i));
		}
		for (String id : ids(csv)) {
			if (add && !contains(next, id)) next.put(id);
		}
		c.put("users", next);
	}

	/** Keeps a post's likeCount/commentCount when a like or comment on it comes or goes. */
	private static void count(JSONObject e, String field, int delta) throws JSONException {
		JSONObject post = table("posts").get(e.optString("_object_id"));
		if (post != null && "Post".equals(e.optString("_object_type"))) post.put(field, post.getInt(field) + delta);
	}

	/** Sorts by sort ("-created_at" by default; "-" newest first), sets meta.total and returns one page. */
	private static JSONArray page(List<JSONObject> list, Map<String, Object> params, JSONObject meta,
			int defaultLimit, boolean detail) throws JSONException {
		String sort = params.get("sort") != null ? str(params, "sort") : "-created_at";
		final String key = sort.endsWith("updated_at") ? "_useq" : "_seq";
		final int dir = sort.startsWith("-") ? -1 : 1;
		Collections.sort(list, (a, b) -> dir * Long.compare(a.optLong(key), b.optLong(key)));
		int limit = params.get("limit") != null ? Integer.parseInt(str(params, "limit")) : defaultLimit;
		int page = params.get("page") != null ? Integer.parseInt(str(params, "page")) : 1;
		meta.put("total", list.size());
		int from = Math.max(0, (page - 1) * limit);
		return array(list.subList(Math.min(from, list.size()), Math.min(from + limit, list.size())), detail);
	}

	private static JSONArray array(List<JSONObject> list, boolean detail) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject e : list) a.put(out(e, detail));
		return a;
	}

	/** A copy without the internal keys, with user, image, imageIds (and user details) resolved. */
	private static JSONObject out(JSONObject e, boolean detail) throws JSONException {
		JSONObject o = new JSONObject(e.toString());
		for (Iterator<String> it = e.keys(); it.hasNext();) {
			String k = it.next();
			if (k.startsWith("_")) o.remove(k);
		}
		if (e.has("_user_id")) o.put("user", user(e.getString("_user_id")));
		if (e.has("_photo_id") && table("photos").containsKey(e.getString("_photo_id"))) {
			o.put("image", out(table("photos").get(e.getString("_photo_id")), false));
		}
		if (e.has("_photo_ids")) o.put("imageIds", array(byIds("photos", e.getString("_photo_ids")), false));
		if (detail && e.has("users")) {
			JSONArray users = new JSONArray();
			for (int i = 0; i < e.getJSONArray("users").length(); i++) users.put(user(e.getJSONArray("users").getString(i)));
			o.put("users", users);
		}
		return o;
	}

	private static JSONObject user(String id) throws JSONException {
		JSONObject u = table("users").get(id);
		return u != null ? out(u, false) : new JSONObject().put("id", id).put("customFields", new JSONObject());
	}

	private static String str(Map<String, Object> params, String key) {
		return params.get(key) == null ? null : String.valueOf(params.get(key));
	}

	private static String newId() {
		return String.format("%012x%012x", System.currentTimeMillis(), ++sSeq);
	}

	private static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	// ---- photos over HTTP

	/** Starts the photo server on first use and returns the url prefix of the photos. */
	private static String photoUrl() throws IOException {
		if (sHttp == null) {
			Properties p = new Properties();
			InputStream in = SocialServer.class.getResourceAsStream("server.properties");
			if (in != null) {
				p.load(in);
				in.close();
			}
			String host = p.getProperty("host", "127.0.0.1");
			sHttp = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(p.getProperty("port", "0"))), 0);
			sHttp.createContext("/photos/", SocialServer::servePhoto);
			sHttp.start();
			// Photo urls handed out here name the configured host and the port of an HTTP server
			// running inside this process, so they resolve only while this process runs, unlike
			// photo urls from the hosted service.
			sPhotoUrl = "http://" + host + ":" + sHttp.getAddress().getPort() + "/photos/";
		}
		return sPhotoUrl;
	}

	private static void servePhoto(HttpExchange ex) throws IOException {
		String id = ex.getRequestURI().getPath().substring("/photos/".length());
		byte[] data;
		String mime;
		synchronized (SocialServer.class) {
			data = sPhotoBytes.get(id);
			mime = data != null ? table("photos").get(id).optString("_mime") : null;
		}
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", mime);
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
		}
		ex.close();
	}

	// ---- seed data: what an operator made on the server (seed.json)

	/**
	 * Users as given; each room becomes a wall (topic_id = its chat topic, which AnIM seeds from the
	 * same file) and a circle named by the wall id, created a minute apart in file order.
	 */
	private static void seed() {
		InputStream in = SocialServer.class.getResourceAsStream("seed.json");
		if (in == null) return;
		try {
			JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			JSONArray users = seed.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject s = users.getJSONObject(i);
				JSONObject u = base("users", s.getString("id")).put("customFields", new JSONObject());
				u.put("username", s.getString("username")).put("_password", s.getString("password"));
				u.put("clientId", newId());
			}
			JSONArray rooms = seed.getJSONArray("rooms");
			for (int i = 0; i < rooms.length(); i++) {
				JSONObject r = rooms.getJSONObject(i);
				String created = date(System.currentTimeMillis() - (rooms.length() - i) * 60000L);
				JSONObject w = base("walls", r.getString("wall")).put("created_at", created).put("updated_at", created);
				w.put("name", r.getString("name")).put("_user_id", r.getString("owner"));
				w.put("customFields", new JSONObject().put("topic_id", r.getString("topic"))
						.put("color", r.getString("color")).put("disabled", "false")
						.put("age18_restricted", r.optString("age18_restricted", "false"))
						.put("read_only", r.optString("read_only", "false")).put("reported_count", "0"));
				if (r.has("cover")) {
					InputStream cover = SocialServer.class.getResourceAsStream(r.getString("cover"));
					JSONObject ph = base("photos", null).put("_mime", "image/png");
					ph.put("url", photoUrl() + ph.getString("id"));
					sPhotoBytes.put(ph.getString("id"), cover.readAllBytes());
					w.put("_photo_id", ph.getString("id"));
				}
				JSONObject c = base("circles", r.getString("circle")).put("created_at", created).put("updated_at", created);
				c.put("name", r.getString("wall")).put("_user_id", r.getString("owner")).put("users", r.getJSONArray("members"));
				c.put("customFields", new JSONObject().put("value", r.getString("value")).put("type", "_WALL_")
						.put("disabled", "false").put("reported_count", "0"));
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}
}
