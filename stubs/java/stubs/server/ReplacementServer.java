/*
 * Stands in for the outside services the app talks to and that cannot be reached here: the app's
 * web service (JSONTask.urlString ".../plugins/app/json" and GetContentActivity.urlString
 * ".../plugins/mitthy/json"), the Google geocoder that UploadPictureActivity asks for an address
 * (/maps/api/geocode/json), and the hosts of the images that the data and the uploads name.
 * Written from the app's callers. Its content comes from server-data.json beside it; the app is
 * pointed here by the system property kultur.server, e.g. "http://127.0.0.1:PORT".
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ReplacementServer {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");

	static class User {
		long id;
		String username, password, email, facebookToken;
		Set<Long> favorites = new HashSet<Long>(), eventFavorites = new HashSet<Long>(), subscriptions = new HashSet<Long>();
	}

	static class Place {
		JsonObject data;
		long modified;
		int[] ratings = new int[5];
		// user id -> stars; each user's latest rating counts once
		Map<Long, Integer> userRatings = new HashMap<Long, Integer>();
	}

	static class Event {
		JsonObject data;
		long start, end, modified;
		String time;
	}

	static class Spot {
		long id, modified;
		String title;
		double latitude, longitude;
		List<Image> images = new ArrayList<Image>();
	}

	static class Image {
		long id, userid, created, categoryid;
		String name, title;
		int[] ratings = new int[5];
	}

	static class Comment {
		long id, userid, created;
		String text;
	}

	static class Upload {
		long userid, categoryid;
		double latitude, longitude;
		String title, address;
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final String baseUrl;
	private final long startMillis;
	private final Calendar today = Calendar.getInstance();

	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private final JsonArray eventCategories, placeCategories, articles, routes, news, jobs;
	private final Map<Long, Place> places = new LinkedHashMap<Long, Place>();
	private final Map<Long, Event> events = new LinkedHashMap<Long, Event>();
	private final Map<Long, Spot> spots = new LinkedHashMap<Long, Spot>();
	private final Map<Long, Image> images = new HashMap<Long, Image>();
	private final Map<Long, List<Comment>> comments = new HashMap<Long, List<Comment>>();
	private final Set<String> imageNames = new HashSet<String>();
	private final Map<String, byte[]> uploadedImages = new HashMap<String, byte[]>();
	private final Map<String, Upload> pendingUploads = new HashMap<String, Upload>();
	private long nextUserId = 1, nextSpotId = 1, nextImageId = 1, nextCommentId = 1;

	public static ReplacementServer start(int port) {
		try {
			return new ReplacementServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private ReplacementServer(int port) throws IOException {
		startMillis = System.currentTimeMillis();
		today.setTimeInMillis(startMillis);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		JsonObject data;
		InputStream in = ReplacementServer.class.getResourceAsStream("server-data.json");
		try {
			data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} finally {
			in.close();
		}
		eventCategories = data.getAsJsonArray("eventCategories");
		placeCategories = data.getAsJsonArray("placeCategories");
		articles = data.getAsJsonArray("articles");
		routes = data.getAsJsonArray("routes");
		news = data.getAsJsonArray("news");
		jobs = data.getAsJsonArray("jobs");
		load(data);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "replacement-server");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					dispatch(ex, ex.getRequestBody().readAllBytes());
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
				}
			}
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + port();
	}

	private void load(JsonObject data) {
		for (JsonElement e : data.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = new User();
			u.id = o.get("id").getAsLong();
			u.username = o.get("username").getAsString();
			u.password = o.get("password").getAsString();
			u.email = o.get("email").getAsString();
			addIds(o, "favorites", u.favorites);
			addIds(o, "eventFavorites", u.eventFavorites);
			addIds(o, "subscriptions", u.subscriptions);
			users.put(u.id, u);
			nextUserId = Math.max(nextUserId, u.id + 1);
		}
		for (JsonElement e : data.getAsJsonArray("places")) {
			Place p = new Place();
			p.data = e.getAsJsonObject();
			p.modified = startMillis;
			JsonArray r = p.data.getAsJsonArray("ratings");
			for (int i = 0; i < 5; i++)
				p.ratings[i] = r.get(i).getAsInt();
			imageNames.add(p.data.get("image").getAsString());
			places.put(p.data.get("id").getAsLong(), p);
		}
		for (JsonElement e : data.getAsJsonArray("events")) {
			Event ev = new Event();
			ev.data = e.getAsJsonObject();
			ev.modified = startMillis;
			int day = ev.data.get("day").getAsInt();
			String start = ev.data.get("start").getAsString(), end = ev.data.get("end").getAsString();
			ev.start = at(day, start);
			ev.end = at(ev.data.has("endDay") ? ev.data.get("endDay").getAsInt() : day, end);
			if (ev.end < ev.start)
				ev.end = at(day + 1, end);
			ev.time = ev.data.has("time") ? ev.data.get("time").getAsString() : start + " - " + end;
			events.put(ev.data.get("id").getAsLong(), ev);
		}
		for (JsonElement e : data.getAsJsonArray("spots")) {
			JsonObject o = e.getAsJsonObject();
			Spot s = new Spot();
			s.id = o.get("id").getAsLong();
			s.title = o.get("title").getAsString();
			s.latitude = o.get("latitude").getAsDouble();
			s.longitude = o.get("longitude").getAsDouble();
			s.modified = startMillis;
			for (JsonElement ie : o.getAsJsonArray("images")) {
				JsonObject io = ie.getAsJsonObject();
				Image img = new Image();
				img.id = io.get("id").getAsLong();
				img.userid = io.get("userid").getAsLong();
				img.name = io.get("image").getAsString();
				img.title = io.get("title").getAsString();
				img.categoryid = io.get("categoryid").getAsLong();
				img.created = at(io.get("day").getAsInt(), "12:00");
				JsonArray r = io.getAsJsonArray("ratings");
				for (int i = 0; i < 5; i++)
					img.ratings[i] = r.get(i).getAsInt();
				imageNames.add(img.name);
				s.images.add(img);
				images.put(img.id, img);
				nextImageId = Math.max(nextImageId, img.id + 1);
			}
			spots.put(s.id, s);
			nextSpotId = Math.max(nextSpotId, s.id + 1);
		}
		for (JsonElement e : data.getAsJsonArray("comments")) {
			JsonObject o = e.getAsJsonObject();
			Comment c = new Comment();
			c.id = o.get("id").getAsLong();
			c.userid = o.get("userid").getAsLong();
			c.text = o.get("text").getAsString();
			c.created = at(o.get("day").getAsInt(), "12:00");
			commentsOf(o.get("imageid").getAsLong()).add(c);
			nextCommentId = Math.max(nextCommentId, c.id + 1);
		}
		for (JsonElement e : routes)
			imageNames.add(e.getAsJsonObject().get("image").getAsString());
	}

	private static void addIds(JsonObject o, String key, Set<Long> into) {
		for (JsonElement e : o.getAsJsonArray(key))
			into.add(e.getAsLong());
	}

	/** Local time: the starting day plus day days, at hh:mm. */
	private long at(int day, String hhmm) {
		Calendar c = (Calendar) today.clone();
		c.add(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3, 5)));
		return c.getTimeInMillis();
	}

	private List<Comment> commentsOf(long imageId) {
		List<Comment> list = comments.get(imageId);
		if (list == null) {
			list = new ArrayList<Comment>();
			comments.put(imageId, list);
		}
		return list;
	}

	// ---- HTTP ----

	private synchronized void dispatch(HttpExchange ex, byte[] body) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/plugins/app/json") || path.equals("/plugins/mitthy/json")) {
			JsonObject req;
			try {
				req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (RuntimeException e) {
				sendJson(ex, 400, alert("Ugyldig forespørgsel"));
				return;
			}
			sendJson(ex, 200, service(req));
		} else if (path.equals("/maps/api/geocode/json")) {
			sendJson(ex, 200, geocode(ex.getRequestURI().getRawQuery()));
		} else if (path.startsWith("/upload/") && ex.getRequestMethod().equals("POST")) {
			upload(ex, path.substring("/upload/".length()), body);
		} else if (path.startsWith("/images/")) {
			String name = path.substring("/images/".length());
			if (uploadedImages.containsKey(name))
				send(ex, 200, "image/jpeg", uploadedImages.get(name));
			else if (imageNames.contains(name))
				send(ex, 200, "image/png", png(name));
			else
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// ---- the web service ----

	private JsonObject service(JsonObject req) {
		String action = str(req, "action");
		if (action.equals("all"))
			return all(req);
		if (action.equals("loginProfile"))
			return loginProfile(req);
		if (action.equals("forgotPassword"))
			return forgotPassword(req);
		if (action.equals("signup"))
			return signup(req);
		if (action.equals("Jobs"))
			return jobs();
		if (action.equals("news"))
			return news();
		if (action.equals("commentList"))
			return commentList(req);

		// The rest act for a user.
		User user = requester(req);
		if (action.equals("placeFavorite") || action.equals("placeRate") || action.equals("eventFavorite")
				|| action.equals("uploadEventCategoriesSubscription") || action.equals("pictureInfo")
				|| action.equals("commentUpdate")) {
			if (user == null)
				return alert("Du skal være logget ind");
		}
		if (action.equals("placeFavorite"))
			return placeFavorite(req, user);
		if (action.equals("placeRate"))
			return placeRate(req, user);
		if (action.equals("eventFavorite"))
			return eventFavorite(req, user);
		if (action.equals("uploadEventCategoriesSubscription"))
			return subscribe(req, user);
		if (action.equals("pictureInfo"))
			return pictureInfo(req, user);
		if (action.equals("commentUpdate"))
			return commentUpdate(req, user);
		return alert("Ukendt handling: " + action);
	}

	/** The user a request speaks for: its session key, or its username and password. */
	private User requester(JsonObject req) {
		String sessionKey = str(req, "session_key");
		if (!sessionKey.equals("")) {
			Long id = sessions.get(sessionKey);
			return id == null ? null : users.get(id);
		}
		User u = byUsername(str(req, "username"));
		if (u != null && u.password != null && u.password.equals(str(req, "password")))
			return u;
		return null;
	}

	private User byUsername(String name) {
		for (User u : users.values())
			if (u.username.equalsIgnoreCase(name.trim()))
				return u;
		return null;
	}

	private JsonObject all(JsonObject req) {
		User user = requester(req);
		long since = lng(req, "timestamp_updated_last", -1);
		JsonObject res = new JsonObject();

		JsonArray ec = new JsonArray();
		for (JsonElement e : eventCategories) {
			JsonObject c = e.getAsJsonObject().deepCopy();
			c.addProperty("subscribed", user != null && user.subscriptions.contains(c.get("id").getAsLong()));
			ec.add(c);
		}
		res.add("eventCategories", wrap("categories", ec));
		res.add("placeCategories", wrap("categories", placeCategories.deepCopy()));

		JsonArray pa = new JsonArray();
		for (Place p : places.values())
			if (p.modified > since)
				pa.add(placeJson(p, user));
		res.add("places", wrap("places", pa));

		JsonArray ea = new JsonArray();
		for (Event ev : events.values())
			if (ev.modified > since)
				ea.add(eventJson(ev, user));
		res.add("events", wrap("events", ea));

		JsonArray sa = new JsonArray();
		for (Spot s : spots.values())
			if (s.modified > since)
				sa.add(spotJson(s));
		res.add("spots", wrap("spots", sa));

		// Articles and routes come from the data and change only when the server starts.
		JsonArray aa = new JsonArray();
		if (startMillis > since) {
			for (JsonElement e : articles) {
				JsonObject a = e.getAsJsonObject();
				JsonObject o = new JsonObject();
				o.add("id", a.get("id"));
				o.add("title", a.get("title"));
				o.add("text", a.get("text"));
				o.add("summary", a.get("summary"));
				aa.add(o);
			}
		}
		res.add("articles", wrap("articles", aa));

		JsonArray ra = new JsonArray();
		if (startMillis > since) {
			for (JsonElement e : routes) {
				JsonObject r = e.getAsJsonObject();
				JsonObject o = new JsonObject();
				o.add("id", r.get("id"));
				o.add("title", r.get("title"));
				o.addProperty("timestamp_modified", startMillis);
				o.addProperty("favorite", false);
				o.add("categoryid", r.get("categoryid"));
				o.addProperty("image_url", baseUrl + "/images/" + r.get("image").getAsString());
				o.add("text", r.get("text"));
				JsonArray collections = new JsonArray();
				for (JsonElement segment : r.getAsJsonArray("route")) {
					JsonArray points = new JsonArray();
					for (JsonElement pe : segment.getAsJsonArray()) {
						JsonObject point = new JsonObject();
						point.add("latitude", pe.getAsJsonArray().get(0));
						point.add("longitude", pe.getAsJsonArray().get(1));
						points.add(point);
					}
					collections.add(points);
				}
				o.add("route", collections);
				ra.add(o);
			}
		}
		res.add("routes", wrap("routes", ra));
		return res;
	}

	private JsonObject placeJson(Place p, User user) {
		JsonObject d = p.data, o = new JsonObject();
		long id = d.get("id").getAsLong();
		o.addProperty("id", id);
		o.add("categoryid", d.get("categoryid"));
		o.addProperty("image_url", baseUrl + "/images/" + d.get("image").getAsString());
		o.add("latitude", d.get("latitude"));
		o.add("longitude", d.get("longitude"));
		o.add("link", d.get("link"));
		o.add("street", d.get("street"));
		o.add("city", d.get("city"));
		o.add("postcode", d.get("postcode"));
		o.add("tel", d.get("tel"));
		o.add("text", d.get("text"));
		o.addProperty("timestamp_created", startMillis - 30L * 24 * 60 * 60 * 1000);
		o.addProperty("timestamp_modified", p.modified);
		o.add("title", d.get("title"));
		o.addProperty("favorite", user != null && user.favorites.contains(id));
		int[] counts = p.ratings.clone();
		for (int stars : p.userRatings.values())
			counts[stars - 1]++;
		JsonArray r = new JsonArray();
		for (int c : counts)
			r.add(c);
		o.add("ratings", r);
		return o;
	}

	private JsonObject eventJson(Event ev, User user) {
		JsonObject d = ev.data, o = new JsonObject();
		long id = d.get("id").getAsLong();
		int starred = d.get("starred").getAsInt();
		for (User u : users.values())
			if (u.eventFavorites.contains(id))
				starred++;
		o.addProperty("id", id);
		if (d.has("placeid"))
			o.add("placeid", d.get("placeid"));
		o.addProperty("starred_amount", starred);
		o.addProperty("favorite", user != null && user.eventFavorites.contains(id));
		o.add("type", d.get("type"));
		o.add("typeid", d.get("typeid"));
		o.add("title", d.get("title"));
		o.add("text", d.get("text"));
		o.add("categoryid", d.get("categoryid"));
		o.addProperty("price", d.get("price").getAsDouble());
		o.add("price_text", d.get("price_text"));
		o.addProperty("time", ev.time);
		o.addProperty("timestamp_created", startMillis - 30L * 24 * 60 * 60 * 1000);
		o.addProperty("timestamp_modified", ev.modified);
		o.addProperty("timestamp_start", ev.start);
		o.addProperty("timestamp_end", ev.end);
		o.add("organizer", d.get("organizer"));
		o.add("organizerid", d.get("organizerid"));
		o.addProperty("share_url", baseUrl + "/events/" + id);
		return o;
	}

	private JsonObject spotJson(Spot s) {
		JsonObject o = new JsonObject();
		o.addProperty("id", s.id);
		o.addProperty("title", s.title);
		o.addProperty("timestamp_modified", s.modified);
		o.addProperty("latitude", s.latitude);
		o.addProperty("longitude", s.longitude);
		JsonArray ia = new JsonArray();
		for (Image img : s.images) {
			JsonObject i = new JsonObject();
			i.addProperty("id", img.id);
			i.addProperty("userid", img.userid);
			i.addProperty("url", baseUrl + "/images/" + img.name);
			User u = users.get(img.userid);
			i.addProperty("username", u == null ? "" : u.username);
			i.addProperty("timestamp_created", img.created);
			i.addProperty("timestamp_modfied", img.created);
			i.addProperty("title", img.title);
			i.addProperty("categoryid", img.categoryid);
			JsonArray r = new JsonArray();
			for (int c : img.ratings)
				r.add(c);
			i.add("ratings", r);
			ia.add(i);
		}
		o.add("images", ia);
		return o;
	}

	private JsonObject loginProfile(JsonObject req) {
		JsonObject res = new JsonObject();
		if (req.has("facebook_access_token")) {
			String token = str(req, "facebook_access_token");
			if (token.equals(""))
				return alert("Facebook-login mislykkedes");
			User user = null;
			for (User u : users.values())
				if (token.equals(u.facebookToken))
					user = u;
			if (user == null) {
				user = new User();
				user.id = nextUserId++;
				user.username = "Facebook-bruger " + user.id;
				user.facebookToken = token;
				users.put(user.id, user);
			}
			String sessionKey = UUID.randomUUID().toString();
			sessions.put(sessionKey, user.id);
			res.addProperty("valid", true);
			res.addProperty("name", user.username);
			res.addProperty("session_key", sessionKey);
			res.addProperty("id", user.id);
			return res;
		}
		User u = byUsername(str(req, "username"));
		boolean valid = u != null && u.password != null && u.password.equals(str(req, "password"));
		res.addProperty("valid", valid);
		if (valid) {
			res.addProperty("id", u.id);
			res.addProperty("name", u.username);
		}
		return res;
	}

	private JsonObject forgotPassword(JsonObject req) {
		String given = str(req, "username").trim();
		for (User u : users.values()) {
			if (u.password == null || given.equals(""))
				continue;
			if (u.username.equalsIgnoreCase(given) || given.equalsIgnoreCase(u.email))
				return alert("Dit password er sendt til " + u.email);
		}
		return alert("Der findes ingen bruger med det brugernavn eller den e-mail");
	}

	private JsonObject signup(JsonObject req) {
		String username = str(req, "username").trim(), password = str(req, "password"), email = str(req, "email").trim();
		JsonArray errors = new JsonArray();
		if (username.equals(""))
			errors.add(error("username", "Skriv et brugernavn"));
		else if (byUsername(username) != null)
			errors.add(error("username", "Brugernavnet " + username + " er optaget"));
		if (!EMAIL.matcher(email).matches())
			errors.add(error("email", "E-mailadressen er ugyldig"));
		if (password.equals(""))
			errors.add(error("password", "Skriv et password"));
		JsonObject res = new JsonObject();
		if (errors.size() > 0) {
			res.addProperty("success", false);
			res.add("errors", errors);
			return res;
		}
		User u = new User();
		u.id = nextUserId++;
		u.username = username;
		u.password = password;
		u.email = email;
		users.put(u.id, u);
		res.addProperty("success", true);
		res.addProperty("id", u.id);
		return res;
	}

	private JsonObject placeFavorite(JsonObject req, User user) {
		Place p = places.get(lng(req, "id", -1));
		if (p == null)
			return alert("Stedet findes ikke");
		long id = p.data.get("id").getAsLong();
		if (bool(req, "favorite"))
			user.favorites.add(id);
		else
			user.favorites.remove(id);
		p.modified = System.currentTimeMillis();
		return placeJson(p, user);
	}

	private JsonObject placeRate(JsonObject req, User user) {
		Place p = places.get(lng(req, "id", -1));
		if (p == null)
			return alert("Stedet findes ikke");
		long rating = lng(req, "rating", -1);
		if (rating < 1 || rating > 5)
			return alert("Bedømmelsen skal være 1 til 5 stjerner");
		p.userRatings.put(user.id, (int) rating);
		p.modified = System.currentTimeMillis();
		return placeJson(p, user);
	}

	private JsonObject eventFavorite(JsonObject req, User user) {
		Event ev = events.get(lng(req, "id", -1));
		if (ev == null)
			return alert("Arrangementet findes ikke");
		long id = ev.data.get("id").getAsLong();
		if (bool(req, "favorite"))
			user.eventFavorites.add(id);
		else
			user.eventFavorites.remove(id);
		ev.modified = System.currentTimeMillis();
		return eventJson(ev, user);
	}

	private JsonObject subscribe(JsonObject req, User user) {
		Set<Long> known = new HashSet<Long>();
		for (JsonElement e : eventCategories)
			known.add(e.getAsJsonObject().get("id").getAsLong());
		user.subscriptions.clear();
		JsonElement ids = req.get("ids");
		if (ids != null && ids.isJsonArray())
			for (JsonElement e : ids.getAsJsonArray())
				if (known.contains(e.getAsLong()))
					user.subscriptions.add(e.getAsLong());
		JsonObject res = new JsonObject();
		res.addProperty("success", true);
		return res;
	}

	private JsonObject pictureInfo(JsonObject req, User user) {
		if (!req.has("latitude") || !req.has("longitude"))
			return alert("Billedet mangler en position");
		Upload up = new Upload();
		up.userid = user.id;
		up.latitude = req.get("latitude").getAsDouble();
		up.longitude = req.get("longitude").getAsDouble();
		up.categoryid = lng(req, "categoryid", -1);
		up.title = str(req, "title");
		up.address = str(req, "address");
		String token = UUID.randomUUID().toString();
		pendingUploads.put(token, up);
		JsonObject res = new JsonObject();
		res.addProperty("upload_url", baseUrl + "/upload/" + token);
		return res;
	}

	/** The JPEG posted to an upload_url becomes a new spot with one image. */
	private void upload(HttpExchange ex, String token, byte[] jpeg) throws IOException {
		Upload up = pendingUploads.get(token);
		if (up == null || jpeg.length == 0) {
			send(ex, up == null ? 404 : 400, "text/plain", "No upload".getBytes(StandardCharsets.UTF_8));
			return;
		}
		pendingUploads.remove(token);
		long now = System.currentTimeMillis();
		Image img = new Image();
		img.id = nextImageId++;
		img.userid = up.userid;
		img.name = "upload_" + img.id + ".jpg";
		img.title = up.title;
		img.categoryid = up.categoryid;
		img.created = now;
		uploadedImages.put(img.name, jpeg);
		images.put(img.id, img);
		Spot s = new Spot();
		s.id = nextSpotId++;
		s.title = up.title.equals("") ? up.address : up.title;
		s.latitude = up.latitude;
		s.longitude = up.longitude;
		s.modified = now;
		s.images.add(img);
		spots.put(s.id, s);
		JsonObject res = new JsonObject();
		res.addProperty("success", true);
		res.addProperty("url", baseUrl + "/images/" + img.name);
		sendJson(ex, 200, res);
	}

	private JsonObject commentList(JsonObject req) {
		long id = lng(req, "id", -1);
		if (!images.containsKey(id))
			return alert("Billedet findes ikke");
		return commentsJson(id);
	}

	private JsonObject commentUpdate(JsonObject req, User user) {
		long id = lng(req, "id", -1);
		if (!images.containsKey(id))
			return alert("Billedet findes ikke");
		if (!str(req, "operation").equals("create"))
			return alert("Ukendt handling: " + str(req, "operation"));
		String text = str(req, "comment").trim();
		if (text.equals(""))
			return alert("Skriv en kommentar");
		Comment c = new Comment();
		c.id = nextCommentId++;
		c.userid = user.id;
		c.text = text;
		c.created = System.currentTimeMillis();
		commentsOf(id).add(c);
		return commentsJson(id);
	}

	private JsonObject commentsJson(long imageId) {
		JsonArray a = new JsonArray();
		for (Comment c : commentsOf(imageId)) {
			JsonObject o = new JsonObject();
			o.addProperty("id", c.id);
			o.addProperty("text", c.text);
			o.addProperty("timestamp_created", c.created);
			User u = users.get(c.userid);
			o.addProperty("username", u == null ? "" : u.username);
			o.addProperty("userid", c.userid);
			a.add(o);
		}
		return wrap("comments", a);
	}

	private JsonObject news() {
		JsonArray a = new JsonArray();
		for (JsonElement e : news) {
			JsonObject n = e.getAsJsonObject(), o = new JsonObject();
			o.add("id", n.get("id"));
			o.add("title", n.get("title"));
			o.addProperty("timestamp_created", at(n.get("day").getAsInt(), "09:00"));
			o.add("text", n.get("text"));
			a.add(o);
		}
		return wrap("list", a);
	}

	private JsonObject jobs() {
		JsonArray a = new JsonArray();
		for (JsonElement e : jobs) {
			JsonObject j = e.getAsJsonObject(), o = new JsonObject();
			o.add("id", j.get("id"));
			o.add("title", j.get("title"));
			o.addProperty("firstdate", at(j.get("day").getAsInt(), "00:00"));
			o.add("description", j.get("description"));
			o.add("company", j.get("company"));
			o.add("zipcode", j.get("zipcode"));
			o.add("url", j.get("url"));
			o.add("city", j.get("city"));
			o.add("category", j.get("category"));
			o.add("region", j.get("region"));
			a.add(o);
		}
		return wrap("jobs", a);
	}

	/** A new event in a category, as the service gets one from its editors; the next `all` returns it. */
	public synchronized void addEvent(long id, long categoryid, String title, int day) {
		Event ev = new Event();
		ev.data = events.values().iterator().next().data.deepCopy();
		ev.data.addProperty("id", id);
		ev.data.addProperty("categoryid", categoryid);
		ev.data.addProperty("title", title);
		ev.start = at(day, "12:00");
		ev.end = at(day, "14:00");
		ev.time = "12:00 - 14:00";
		ev.modified = System.currentTimeMillis();
		events.put(id, ev);
	}

	/** Like addEvent, starting at the given moment (ms) and lasting an hour. */
	public synchronized void addEventAt(long id, long categoryid, String title, long start) {
		addEvent(id, categoryid, title, 0);
		Event ev = events.get(id);
		ev.start = start;
		ev.end = start + 60 * 60 * 1000L;
		ev.time = "";
	}

	// ---- the geocoder ----

	/** Answers the street, postcode and city of the place nearest to latlng. */
	private JsonObject geocode(String rawQuery) {
		// Unlike the Google Geocoding API, whose reverse lookup finds real addresses for latlng
		// and requires an API key, this ignores every query parameter but latlng and answers only
		// from the loaded places. It picks the place whose stored latitude and longitude give the
		// smallest great-circle angle from the given point, as computed by distance below.
		JsonObject res = new JsonObject();
		JsonArray results = new JsonArray();
		double lat = Double.NaN, lon = Double.NaN;
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (!pair.startsWith("latlng="))
					continue;
				String[] ll = URLDecoder.decode(pair.substring("latlng=".length()), StandardCharsets.UTF_8).split(",");
				try {
					lat = Double.parseDouble(ll[0].trim());
					lon = Double.parseDouble(ll[1].trim());
				} catch (RuntimeException e) {
					lat = Double.NaN;
				}
			}
		}
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			res.add("results", results);
			res.addProperty("status", "INVALID_REQUEST");
			return res;
		}
		Place nearest = null;
		double best = Double.MAX_VALUE;
		for (Place p : places.values()) {
			double d = distance(lat, lon, p.data.get("latitude").getAsDouble(), p.data.get("longitude").getAsDouble());
			if (d < best) {
				best = d;
				nearest = p;
			}
		}
		// The real API gives each result address components, geometry, a place id and types, and
		// it often returns several results. Here there is exactly one result, and it carries only
		// formatted_address, built as the place's street, a comma, its postcode, a space and its
		// city.
		JsonObject r = new JsonObject();
		r.addProperty("formatted_address", nearest.data.get("street").getAsString() + ", "
				+ nearest.data.get("postcode").getAsString() + " " + nearest.data.get("city").getAsString());
		results.add(r);
		res.add("results", results);
		res.addProperty("status", "OK");
		return res;
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- images ----

	/** A small solid-colour PNG whose colour follows from the name. */
	static byte[] png(String name) {
		int w = 48, h = 32, rgb = name.hashCode();
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!deflater.finished())
			idat.write(buf, 0, deflater.deflate(buf));
		deflater.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		byte[] ihdr = new byte[13];
		putInt(ihdr, 0, w);
		putInt(ihdr, 4, h);
		ihdr[8] = 8; // bit depth
		ihdr[9] = 2; // colour type RGB
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] head = new byte[8];
		putInt(head, 0, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, head, 4, 4);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		byte[] tail = new byte[4];
		putInt(tail, 0, (int) crc.getValue());
		out.write(head, 0, 8);
		out.write(data, 0, data.length);
		out.write(tail, 0, 4);
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	// ---- JSON helpers ----

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	private static JsonObject alert(String message) {
		JsonObject m = new JsonObject();
		m.addProperty("message", message);
		return wrap("Alert", m);
	}

	private static JsonObject error(String key, String message) {
		JsonObject o = new JsonObject();
		o.addProperty(key, message);
		return o;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
	}

	private static long lng(JsonObject o, String key, long def) {
		return lng(str(o, key), def);
	}

	private static long lng(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean bool(JsonObject o, String key) {
		return str(o, key).equals("true");
	}
}
