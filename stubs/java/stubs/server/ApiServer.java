// Replaces the Renrora API servers and the RennoMex ad server (plain stand-in): in-memory HTTP server on com.sun.net.httpserver, per the wire contract;
// the same answers over HTTPS on port 443 with the test certificate stubs/tls.p12 (password changeit), which the tests' JVM trusts (pom.xml).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The API answers every request with a Status header and an XML body; the ad stand-in answers
 * pub XML whose media is a PNG (sid 1) or a zipped HTML page (sid 2) of pid 1.
 */
public class ApiServer {

	static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
	/** Service codes and ids: an item's site_id comes from its "from" (android_<code>). */
	static final Map<String, String> SITES = new LinkedHashMap<>();
	static {
		SITES.put("jookees", "6");
		SITES.put("imagello", "27");
		SITES.put("twituu", "28");
		SITES.put("network", "52");
		SITES.put("cestlacrise", "10");
	}
	static final String DEFAULT_SITE = "10";
	static final Pattern MENTION = Pattern.compile("@(\\w+)");

	public static HttpServer server, secure;
	static ExecutorService pool;
	static int seq;
	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final Map<Integer, Item> items = new LinkedHashMap<>();
	static final Map<Integer, Comment> comments = new LinkedHashMap<>();
	static final Map<Integer, Dm> dms = new LinkedHashMap<>();
	static final List<Notice> notices = new ArrayList<>();
	static final List<String> flags = new ArrayList<>();
	static final Map<String, byte[]> files = new HashMap<>();

	static class User {
		int id;
		String login, password, email, mobileId = "", location = "", bio = "", gender = "", birthday = "", avatar = "", from = "";
		long createdAt = now(), updatedAt = createdAt, connectedAt = createdAt;
		Set<Integer> followings = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
	}

	static class Item {
		int id;
		User user;
		String title = "", url = "", body = "", tags = "", image = "", site = DEFAULT_SITE;
		long createdAt = now(), activeAt = createdAt;
		Map<Integer, Integer> votes = new HashMap<>();

		int count(int v) {
			return (int) votes.values().stream().filter(x -> x == v).count();
		}

		int score() {
			return count(1) - count(-1);
		}
	}

	static class Comment {
		int id;
		Item item;
		User user;
		String body;
		long createdAt = now();
	}

	static class Dm {
		int id;
		User from, to;
		String body;
		long createdAt = now();
	}

	static class Notice {
		int id = ++seq;
		User to, by;
		String action, body;
		Item item;
		long createdAt = now();
	}

	/** One request: verb (after _method), path, all params, file parts, the authenticated user. */
	static class Req {
		String method, path, host;
		Map<String, String> p = new HashMap<>();
		Map<String, byte[]> files = new LinkedHashMap<>();
		User me;
		boolean badAuth;

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		int num(String k, int d) {
			try {
				return Integer.parseInt(get(k));
			} catch (NumberFormatException e) {
				return d;
			}
		}
	}

	static class Res {
		int code;
		byte[] body;
		String type;

		Res(int code, String xml) {
			this(code, xml.isEmpty() ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8), "application/xml; charset=utf-8");
		}

		Res(int code, byte[] body, String type) {
			this.code = code;
			this.body = body;
			this.type = type;
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("ApiServer listening on port " + server.getAddress().getPort());
	}

	public static synchronized void start(int port) throws IOException {
		if (server != null)
			return;
		reset();
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", ApiServer::handle);
		server.setExecutor(pool = Executors.newCachedThreadPool());
		server.start();
		secure = HttpsServer.create(new InetSocketAddress(443), 0);
		((HttpsServer) secure).setHttpsConfigurator(new HttpsConfigurator(tls()));
		secure.createContext("/", ApiServer::handle);
		secure.setExecutor(pool);
		secure.start();
	}

	/** The TLS context of the test certificate stubs/tls.p12. */
	static SSLContext tls() throws IOException {
		try (InputStream in = new FileInputStream("stubs/tls.p12")) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			return c;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			secure.stop(0);
			pool.shutdownNow();
		}
		server = secure = null;
	}

	/** Empties the store and reads the seed file (stubs/seed.txt, or the path in -Dstubs.seed). */
	static synchronized void reset() throws IOException {
		users.clear(); items.clear(); comments.clear(); dms.clear(); notices.clear(); flags.clear(); files.clear();
		seq = 0;
		File f = new File(System.getProperty("stubs.seed", "stubs/seed.txt"));
		if (f.exists())
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				seedLine(line.split("\\|", -1));
	}

	/** user|login|password|email|gender|birthday|location|bio, item|login|minutes ago|site code|tags|title|body, follow|login|login, comment|login|item n|body, vote|login|item n|1 or -1 */
	static void seedLine(String[] f) throws IOException {
		Req r = new Req();
		r.host = "www.renrora.com";
		switch (f[0].trim()) {
		case "user":
			User u = new User();
			u.id = ++seq;
			u.login = f[1]; u.password = f[2]; u.email = f[3]; u.gender = f[4]; u.birthday = f[5]; u.location = f[6]; u.bio = f[7];
			users.put(u.id, u);
			break;
		case "item":
			r.me = byLogin(f[1]);
			r.p.put("from", "android_" + f[3]); r.p.put("tag_names", f[4]); r.p.put("title", f[5]); r.p.put("body", f[6]);
			if (f.length > 7 && !f[7].trim().isEmpty())
				r.files.put("image", png(new Color(Integer.parseInt(f[7].trim(), 16)), 240, 180));
			itemsCreate(r);
			Item it = new ArrayList<>(items.values()).get(items.size() - 1);
			it.createdAt = it.activeAt = now() - Long.parseLong(f[2].trim()) * MIN;
			break;
		case "follow":
			r.me = byLogin(f[1]);
			r.p.put("followed_user_id", "" + byLogin(f[2]).id);
			followsCreate(r);
			break;
		case "comment":
		case "vote":
			r.me = byLogin(f[1]);
			r.p.put("item_id", "" + nthItem(Integer.parseInt(f[2].trim())).id);
			r.p.put(f[0].equals("vote") ? "vote" : "body", f[3]);
			if (f[0].equals("vote"))
				votesCreate(r);
			else
				commentsCreate(r);
			break;
		}
	}

	static Item nthItem(int n) {
		return new ArrayList<>(items.values()).get(n - 1);
	}

	// ---------------------------------------------------------------- HTTP

	static void handle(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req r = read(ex);
			synchronized (ApiServer.class) {
				res = route(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = err(422, String.valueOf(e.getMessage()));
		}
		ex.getResponseHeaders().set("Status", String.valueOf(res.code));
		ex.getResponseHeaders().set("Content-Type", res.type);
		ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(res.body);
		}
	}

	static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.path = ex.getRequestURI().getPath();
		String h = ex.getRequestHeaders().getFirst("Host");
		r.host = h == null ? "www.renrora.com" : h;
		form(r, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/"))
			multipart(r, body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
		else if (body.length > 0)
			form(r, new String(body, StandardCharsets.ISO_8859_1));
		r.method = ex.getRequestMethod().toUpperCase();
		if (r.method.equals("POST") && !r.get("_method").isEmpty())
			r.method = r.get("_method").toUpperCase();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] lp = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			User u = byLogin(lp[0]);
			if (u != null && lp.length == 2 && u.password.equals(lp[1])) {
				r.me = u;
				u.connectedAt = now();
			} else
				r.badAuth = true;
		}
		return r;
	}

	static void form(Req r, String s) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				r.p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Splits a multipart body on its boundary: parts with a filename go to files, the others to params. */
	static void multipart(Req r, byte[] b, String boundary) {
		byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int i = indexOf(b, d, 0);
		while (i >= 0) {
			int start = i + d.length;
			if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-'))
				break;
			int he = indexOf(b, crlf2, start), next = he < 0 ? -1 : indexOf(b, d, he + 4);
			if (next < 0)
				break;
			String head = new String(b, start, he - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
			Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (head.toLowerCase().contains("filename="))
					r.files.put(name.group(1), data);
				else
					r.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			i = next;
		}
	}

	static int indexOf(byte[] b, byte[] d, int from) {
		outer: for (int i = from; i <= b.length - d.length; i++) {
			for (int j = 0; j < d.length; j++)
				if (b[i + j] != d[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static Res route(Req r) throws IOException {
		String path = r.path;
		if (path.startsWith("/serv/media/") || path.startsWith("/rennomex/"))
			return ads(r, path.split("/"));
		if (path.startsWith("/uploads/")) {
			byte[] data = files.get(path);
			return data == null ? new Res(404, "") : new Res(200, data, path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg");
		}
		if (r.badAuth)
			return err(401, "Login ou mot de passe non valide");
		String[] s = path.replaceAll("\\.xml$", "").split("/");
		if (s.length < 3 || !s[1].equals("api"))
			return err(404, "Page introuvable");
		String id = s.length > 3 ? s[3] : null, m = r.method;
		boolean get = m.equals("GET"), post = m.equals("POST"), del = m.equals("DELETE");
		switch (s[2] + (id == null ? "" : "/") + (s.length > 4 ? "/" + s[4] : "")) {
		case "session":
			return r.me == null ? err(401, "Login ou mot de passe non valide") : new Res(200, user(r.me, r));
		case "users":
			return get ? usersIndex(r) : post ? usersCreate(r) : err(404, "Action inconnue");
		case "users/":
			return get ? usersShow(r, id) : m.equals("PUT") ? usersUpdate(r, id) : err(404, "Action inconnue");
		case "users//block":
			return post || del ? usersBlock(r, id, del || r.get("remove").equals("true")) : err(404, "Action inconnue");
		case "items":
			return get ? itemsIndex(r) : post ? itemsCreate(r) : err(404, "Action inconnue");
		case "items/":
			return get ? itemsShow(r, id) : del ? itemsDestroy(r, id) : err(404, "Action inconnue");
		case "comments":
			return get ? commentsIndex(r) : post ? commentsCreate(r) : err(404, "Action inconnue");
		case "comments/":
			return del ? commentsDestroy(r, id) : err(404, "Action inconnue");
		case "votes":
			return post ? votesCreate(r) : err(404, "Action inconnue");
		case "follows":
			return post ? followsCreate(r) : err(404, "Action inconnue");
		case "follows/":
			return del ? followsDestroy(r, id) : err(404, "Action inconnue");
		case "dms":
			return get ? dmsIndex(r) : post ? dmsCreate(r) : err(404, "Action inconnue");
		case "dms/":
			return del ? dmsDestroy(r, id) : err(404, "Action inconnue");
		case "notices":
			return get ? noticesIndex(r) : err(404, "Action inconnue");
		case "flags":
			return post ? flagsCreate(r) : err(404, "Action inconnue");
		default:
			return err(404, "Page introuvable");
		}
	}

	// ---------------------------------------------------------------- users

	static Res usersCreate(Req r) {
		List<String> errors = new ArrayList<>();
		String login = r.get("login"), password = r.get("password"), email = r.get("email");
		if (!login.matches("\\w{3,20}"))
			errors.add("Login doit faire de 3 à 20 lettres ou chiffres");
		else if (byLogin(login) != null)
			errors.add("Login déjà utilisé");
		if (password.length() < 6)
			errors.add("Mot de passe trop court (6 caractères minimum)");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			errors.add("Email non valide");
		else if (users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email)))
			errors.add("Email déjà utilisé");
		if (!errors.isEmpty())
			return err(422, errors.toArray(new String[0]));
		User u = new User();
		u.id = ++seq;
		u.login = login; u.password = password; u.email = email; u.from = r.get("from"); u.mobileId = r.get("mobile_id");
		users.put(u.id, u);
		return new Res(201, user(u, r));
	}

	/** Members matching the criteria sent (q, gender, age_start/age_end, location, emails), else those connected in the last 15 minutes. */
	static Res usersIndex(Req r) {
		String q = r.get("q").toLowerCase(), gender = r.get("gender"), location = r.get("location").toLowerCase(), emails = r.get("emails").toLowerCase();
		int a0 = r.num("age_start", -1), a1 = r.num("age_end", -1);
		boolean criteria = !(q + gender + location + emails).isEmpty() || a0 >= 0;
		List<String> mails = Arrays.asList(emails.split("[,;\\s]+"));
		List<User> list = users.values().stream().filter(u -> criteria
				? u.login.toLowerCase().contains(q) && (gender.isEmpty() || gender.equals(u.gender))
						&& u.location.toLowerCase().contains(location) && (emails.isEmpty() || mails.contains(u.email.toLowerCase()))
						&& (a0 < 0 || age(u) >= a0 && age(u) <= (a1 < 0 ? 200 : a1))
				: now() - u.connectedAt < 15 * MIN)
				.sorted(Comparator.comparingLong((User u) -> -u.connectedAt)).collect(Collectors.toList());
		return new Res(200, users(page(list, r), r));
	}

	static int age(User u) {
		return age(u.birthday);
	}

	static int age(String birthday) {
		try {
			return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
		} catch (Exception e) {
			return -1;
		}
	}

	static Res usersShow(Req r, String id) {
		User u = userRef(id);
		if (u == null)
			return err(404, "Membre introuvable");
		String get = r.get("get");
		if (!get.isEmpty()) {
			List<User> list = get.equals("followings") ? ids(u.followings) : get.equals("users_blocked") ? ids(u.blocked)
					: users.values().stream().filter(o -> o.followings.contains(u.id)).collect(Collectors.toList());
			return new Res(200, users(page(list, r), r));
		}
		if (r.get("items").equals("true")) {
			boolean friends = r.get("follow").equals("followings");
			List<Item> list = items.values().stream().filter(i -> friends ? u.followings.contains(i.user.id) : i.user == u)
					.sorted(Comparator.comparingLong((Item i) -> -i.createdAt)).collect(Collectors.toList());
			return new Res(200, items(page(list, r), r));
		}
		return new Res(200, user(u, r));
	}

	static List<User> ids(Set<Integer> ids) {
		return ids.stream().map(users::get).filter(u -> u != null).collect(Collectors.toList());
	}

	static Res usersUpdate(Req r, String id) {
		User u = userRef(id);
		if (r.me == null || u == null || r.me != u)
			return u == null ? err(404, "Membre introuvable") : err(401, "Vous devez être connecté");
		List<String> errors = new ArrayList<>();
		if (r.p.containsKey("gender") && !r.get("gender").matches("m|f|"))
			errors.add("Sexe non valide");
		if (!r.get("birthday").isEmpty() && age(r.get("birthday")) < 0)
			errors.add("Date de naissance non valide");
		if (!errors.isEmpty())
			return err(422, errors.toArray(new String[0]));
		for (String k : new String[] { "mobile_id", "location", "bio", "gender", "birthday" })
			if (r.p.containsKey(k)) {
				String v = r.get(k);
				switch (k) {
				case "mobile_id": u.mobileId = v; break;
				case "location": u.location = v; break;
				case "bio": u.bio = v; break;
				case "gender": u.gender = v; break;
				default: u.birthday = v;
				}
			}
		for (byte[] data : r.files.values())
			u.avatar = store(data);
		u.updatedAt = now();
		return new Res(200, user(u, r));
	}

	static Res usersBlock(Req r, String id, boolean remove) {
		User u = userRef(id);
		if (r.me == null || u == null || r.me != u)
			return u == null ? err(404, "Membre introuvable") : err(401, "Vous devez être connecté");
		for (String s : r.get("user_ids").split("[,\\s]+")) {
			User o = userRef(s);
			if (o == null && !s.isEmpty())
				return err(404, "Membre introuvable");
			if (o != null && remove)
				u.blocked.remove(o.id);
			else if (o != null && o != u)
				u.blocked.add(o.id);
		}
		return new Res(remove ? 200 : 201, user(u, r));
	}

	// ---------------------------------------------------------------- items

	static Res itemsIndex(Req r) {
		String since = r.get("since"), q = r.get("q").toLowerCase();
		String site = siteOfHost(r.host);
		long window = since.equals("24h") ? DAY : since.equals("7d") ? 7 * DAY : Long.MAX_VALUE;
		Comparator<Item> newest = Comparator.comparingLong((Item i) -> -i.createdAt);
		Comparator<Item> order = since.equals("forum") ? Comparator.comparingLong((Item i) -> -i.activeAt)
				: since.matches("24h|7d|forever") ? Comparator.comparingInt((Item i) -> -i.score()).thenComparing(newest) : newest;
		List<Item> list = items.values().stream()
				.filter(i -> site == null || site.equals(i.site))
				.filter(i -> now() - i.createdAt <= window)
				.filter(i -> (i.title + " " + i.body + " " + i.tags).toLowerCase().contains(q))
				.sorted(order).collect(Collectors.toList());
		return new Res(200, items(page(list, r), r));
	}

	/** www.<code>.example shows that service's items alone; the other hosts show all. */
	static String siteOfHost(String host) {
		String h = host.replaceAll(":\\d+$", "");
		for (Map.Entry<String, String> e : SITES.entrySet())
			if (h.equals("www." + e.getKey() + ".example") && !e.getKey().equals("network"))
				return e.getValue();
		return null;
	}

	static Res itemsShow(Req r, String id) {
		Item i = items.get(toInt(id));
		return i == null ? err(404, "Item introuvable") : new Res(200, item(i, r));
	}

	static Res itemsCreate(Req r) {
		if (r.me == null)
			return err(401, "Vous devez être connecté");
		Item i = new Item();
		i.title = r.get("title").isEmpty() ? r.get("link_title") : r.get("title");
		i.url = r.get("link_url");
		i.body = r.get("body");
		i.tags = String.join(" ", r.get("tag_names").split("[,\\s]+")).trim();
		for (byte[] data : r.files.values())
			i.image = store(data);
		if (i.title.isEmpty() && i.body.isEmpty() && i.image.isEmpty())
			return err(422, "Le titre ou le texte doit être rempli");
		if (!i.url.isEmpty() && !i.url.matches("https?://\\S+"))
			return err(422, "Lien non valide");
		String code = r.get("from").replaceFirst("^android_(official_)?", "").toLowerCase();
		i.site = SITES.getOrDefault(code, DEFAULT_SITE);
		i.user = r.me;
		i.id = ++seq;
		items.put(i.id, i);
		mentions(r.me, i.title + " " + i.body, i);
		return new Res(201, item(i, r));
	}

	static Res itemsDestroy(Req r, String id) {
		Item i = items.get(toInt(id));
		if (i == null)
			return err(404, "Item introuvable");
		if (r.me == null || r.me != i.user)
			return err(401, "Seul l'auteur peut supprimer cet item");
		items.remove(i.id);
		comments.values().removeIf(c -> c.item == i);
		notices.removeIf(n -> n.item == i);
		return new Res(200, item(i, r));
	}

	// ---------------------------------------------------------------- comments, votes, follows, flags

	static Res commentsIndex(Req r) {
		Item i = items.get(r.num("item_id", -1));
		if (i == null)
			return err(404, "Item introuvable");
		Comparator<Comment> c = Comparator.comparingLong((Comment x) -> x.createdAt).thenComparingInt(x -> x.id);
		List<Comment> list = comments.values().stream().filter(x -> x.item == i)
				.sorted(r.get("sort").equals("date_desc") ? c.reversed() : c).collect(Collectors.toList());
		StringBuilder sb = new StringBuilder("<comments>");
		for (Comment x : page(list, r))
			sb.append(comment(x, r));
		return new Res(200, sb.append("</comments>").toString());
	}

	static Res commentsCreate(Req r) {
		if (r.me == null)
			return err(401, "Vous devez être connecté");
		Item i = items.get(r.num("item_id", -1));
		if (i == null)
			return err(404, "Item introuvable");
		if (r.get("body").isEmpty())
			return err(422, "Le commentaire est vide");
		Comment c = new Comment();
		c.id = ++seq;
		c.item = i; c.user = r.me; c.body = r.get("body");
		comments.put(c.id, c);
		i.activeAt = c.createdAt;
		notice(i.user, r.me, "comments_create", i, r.me.login + " a commenté « " + label(i) + " » : " + c.body);
		mentions(r.me, c.body, i);
		return new Res(201, comment(c, r));
	}

	static Res commentsDestroy(Req r, String id) {
		Comment c = comments.get(toInt(id));
		if (c == null)
			return err(404, "Commentaire introuvable");
		if (r.me == null || (r.me != c.user && r.me != c.item.user))
			return err(401, "Vous ne pouvez pas supprimer ce commentaire");
		comments.remove(c.id);
		return new Res(200, comment(c, r));
	}

	static Res votesCreate(Req r) {
		if (r.me == null)
			return err(401, "Vous devez être connecté");
		Item i = items.get(r.num("item_id", -1));
		if (i == null)
			return err(404, "Item introuvable");
		int v = r.num("vote", 0);
		if (v != 1 && v != -1)
			return err(422, "Vote non valide");
		if (i.votes.containsKey(r.me.id))
			return err(422, "Vous avez déjà voté pour cet item");
		i.votes.put(r.me.id, v);
		if (v == 1)
			notice(i.user, r.me, "votes_create_for_item", i, r.me.login + " a voté pour « " + label(i) + " »");
		return new Res(201, item(i, r));
	}

	static Res followsCreate(Req r) {
		if (r.me == null)
			return err(401, "Vous devez être connecté");
		User u = userRef(r.get("followed_user_id"));
		if (u == null)
			return err(404, "Membre introuvable");
		if (u == r.me)
			return err(422, "Vous ne pouvez pas vous suivre vous-même");
		if (r.me.followings.add(u.id))
			notice(u, r.me, "follows_create", null, r.me.login + " vous suit");
		return new Res(201, user(u, r));
	}

	static Res followsDestroy(Req r, String id) {
		if (r.me == null)
			return err(401, "Vous devez être connecté");
		User u = userRef(id);
		if (u == null || !r.me.followings.remove(u.id))
			return err(404, "Abonnement introuvable");
		return new Res(200, user(u, r));
	}

	static Res flagsCreate(Req r) {
		if (r.me == null)
			return err(401, "Vous devez être connecté");
		User u = r.p.containsKey("user_id") ? userRef(r.get("user_id")) : null;
		Item i = r.p.containsKey("item_id") ? items.get(r.num("item_id", -1)) : null;
		if (u == null && i == null)
			return err(404, "Membre ou item introuvable");
		flags.add(r.me.id + " " + r.get("flag") + (u != null ? " user " + u.id : " item " + i.id));
		return new Res(201, "<flag><id>" + flags.size() + "</id><flag>" + esc(r.get("flag")) + "</flag></flag>");
	}

	// ---------------------------------------------------------------- dms, notices

	static Res dmsIndex(Req r) {
		if (r.me == null)
			return err(401, "Vous devez être connecté");
		User with = r.p.containsKey("with") ? userRef(r.get("with")) : null;
		if (r.p.containsKey("with") && with == null)
			return err(404, "Membre introuvable");
		User me = r.me;
		Comparator<Dm> c = Comparator.comparingLong((Dm d) -> d.createdAt).thenComparingInt(d -> d.id);
		List<Dm> list = dms.values().stream()
				.filter(d -> with == null ? d.from == me || d.to == me : d.from == me && d.to == with || d.from == with && d.to == me)
				.sorted(r.get("sort").equals("asc") ? c : c.reversed()).collect(Collectors.toList());
		StringBuilder sb = new StringBuilder("<dms>");
		for (Dm d : page(list, r))
			sb.append(dm(d, r));
		return new Res(200, sb.append("</dms>").toString());
	}

	static Res dmsCreate(Req r) {
		if (r.me == null)
			return err(401, "Vous devez être connecté");
		User to = r.p.containsKey("to_user_id") ? userRef(r.get("to_user_id")) : byLogin(r.get("to_user_login"));
		if (to == null)
			return err(404, "Destinataire introuvable");
		if (r.get("body").isEmpty())
			return err(422, "Le message est vide");
		if (to.blocked.contains(r.me.id))
			return err(422, "Ce membre ne souhaite pas recevoir vos messages");
		Dm d = new Dm();
		d.id = ++seq;
		d.from = r.me; d.to = to; d.body = r.get("body");
		dms.put(d.id, d);
		return new Res(201, dm(d, r));
	}

	static Res dmsDestroy(Req r, String id) {
		Dm d = dms.get(toInt(id));
		if (d == null)
			return err(404, "Message introuvable");
		if (r.me == null || (r.me != d.from && r.me != d.to))
			return err(401, "Vous ne pouvez pas supprimer ce message");
		dms.remove(d.id);
		return new Res(200, dm(d, r));
	}

	static Res noticesIndex(Req r) {
		if (r.me == null)
			return err(401, "Vous devez être connecté");
		boolean mentions = r.get("filter").equals("mentions");
		List<Notice> list = notices.stream().filter(n -> n.to == r.me && (!mentions || n.action.equals("pings_create")))
				.sorted(Comparator.comparingLong((Notice n) -> -n.createdAt).thenComparingInt(n -> -n.id)).collect(Collectors.toList());
		StringBuilder sb = new StringBuilder("<notices>");
		for (Notice n : page(list, r))
			sb.append("<notice>").append(el("id", n.id)).append(el("action", n.action)).append(el("body", n.body))
					.append(el("item_id", n.item == null ? "" : n.item.id)).append(el("created_at", time(n.createdAt)))
					.append(user(n.by, r)).append("</notice>");
		return new Res(200, sb.append("</notices>").toString());
	}

	static void notice(User to, User by, String action, Item i, String body) {
		if (to == null || to == by)
			return;
		Notice n = new Notice();
		n.to = to; n.by = by; n.action = action; n.item = i; n.body = body;
		notices.add(n);
	}

	/** Each @login named in a text gives that member a pings_create notice. */
	static void mentions(User by, String text, Item i) {
		Matcher m = MENTION.matcher(text);
		Set<User> done = new LinkedHashSet<>();
		while (m.find()) {
			User u = byLogin(m.group(1));
			if (u != null && done.add(u))
				notice(u, by, "pings_create", i, by.login + " vous a cité : " + text.trim());
		}
	}

	// ---------------------------------------------------------------- ads

	/**
	 * /rennomex/<code>.xml (services' feeds) and /serv/media/<pid>/<sid>/j answer pub XML; the media
	 * (/serv/media/<pid>/<sid>/media.png or media.zip) is made in code. pid 1: sid 1 a PNG, sid 2 a zip.
	 */
	static Res ads(Req r, String[] s) throws IOException {
		String base = "http://" + r.host + "/serv/media/1/";
		if (s[1].equals("rennomex"))
			return SITES.containsKey(s[s.length - 1].replace(".xml", "")) ? pub(base + "1/media.png") : new Res(200, "");
		String pid = s.length > 3 ? s[3] : "", sid = s.length > 4 ? s[4] : "", f = s.length > 5 ? s[5] : "";
		if (!pid.equals("1") || !sid.matches("[12]"))
			return new Res(200, "");
		if (f.equals("j"))
			return pub(base + sid + (sid.equals("1") ? "/media.png" : "/media.zip"));
		if (sid.equals("1") && f.equals("media.png"))
			return new Res(200, png(new Color(0xF2C230), 320, 50), "image/png");
		if (sid.equals("2") && f.equals("media.zip")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(bo)) {
				z.putNextEntry(new ZipEntry("pub/index.html"));
				z.write(("<html><body style=\"margin:0;background:#2a6ebb;color:#fff;text-align:center\">"
						+ "<a style=\"color:#fff\" href=\"http://www.network.example/\">Publicité</a></body></html>").getBytes(StandardCharsets.UTF_8));
			}
			// The SDK takes text/html (HttpClient.ZIP_FILECONTENTTYPE) for a zipped page.
			return new Res(200, bo.toByteArray(), "text/html");
		}
		return new Res(200, "");
	}

	static Res pub(String image) {
		return new Res(200, "<pub>" + el("image", image) + el("link", "http://www.network.example/") + "</pub>");
	}

	static byte[] png(Color c, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	// ---------------------------------------------------------------- XML

	static String user(User u, Req r) {
		String av = url(u.avatar, r);
		return "<user>" + el("id", u.id) + el("login", u.login)
				+ el("items_count", items.values().stream().filter(i -> i.user == u).count())
				+ el("followings_count", u.followings.size())
				+ el("followers_count", users.values().stream().filter(o -> o.followings.contains(u.id)).count())
				+ el("comments_count", comments.values().stream().filter(c -> c.user == u).count())
				+ el("score", items.values().stream().filter(i -> i.user == u).mapToInt(Item::score).sum())
				+ el("birthday", u.birthday) + el("gender", u.gender) + el("location", u.location) + el("bio", u.bio)
				+ el("created_at", time(u.createdAt)) + el("updated_at", time(u.updatedAt)) + el("connected_at", time(u.connectedAt))
				+ el("has_android", !u.mobileId.isEmpty() || u.from.startsWith("android")) + el("has_iphone", false) + el("premium", false)
				+ el("followings_ids", join(u.followings)) + el("blocked_ids", join(u.blocked))
				+ "<avatar>" + el("small", av) + el("medium", av) + el("original", av) + "</avatar></user>";
	}

	static String users(List<User> list, Req r) {
		StringBuilder sb = new StringBuilder("<users>");
		for (User u : list)
			sb.append(user(u, r));
		return sb.append("</users>").toString();
	}

	static String item(Item i, Req r) {
		String img = url(i.image, r);
		return "<item>" + el("id", i.id) + el("title", i.title) + el("body", i.body) + el("url", i.url)
				+ el("type", i.image.isEmpty() ? "quote" : "picture") + el("tags", i.tags) + el("site_id", i.site)
				+ el("permalink", "http://short.example/" + i.id)
				+ el("comments_count", comments.values().stream().filter(c -> c.item == i).count())
				+ el("vote_for_count", i.count(1)) + el("vote_against_count", i.count(-1))
				+ el("created_at", time(i.createdAt)) + el("updated_at", time(i.activeAt))
				+ (img.isEmpty() ? "" : "<image>" + el("small", img) + el("medium", img) + el("original", img) + "</image>")
				+ user(i.user, r) + "</item>";
	}

	static String items(List<Item> list, Req r) {
		StringBuilder sb = new StringBuilder("<items>");
		for (Item i : list)
			sb.append(item(i, r));
		return sb.append("</items>").toString();
	}

	static String comment(Comment c, Req r) {
		return "<comment>" + el("id", c.id) + el("body", c.body) + el("item_id", c.item.id) + el("created_at", time(c.createdAt))
				+ user(c.user, r) + "</comment>";
	}

	static String dm(Dm d, Req r) {
		String a = url(d.from.avatar, r), b = url(d.to.avatar, r);
		return "<dm>" + el("id", d.id) + el("body", d.body) + el("created_at", time(d.createdAt))
				+ el("user_id", d.from.id) + el("user_login", d.from.login) + el("user_avatar_small", a) + el("user_avatar_medium", a)
				+ el("to_user_id", d.to.id) + el("to_user_login", d.to.login) + el("to_user_avatar_small", b) + el("to_user_avatar_medium", b)
				+ "</dm>";
	}

	static Res err(int code, String... messages) {
		StringBuilder sb = new StringBuilder("<errors>");
		for (String m : messages)
			sb.append(el("error", m));
		return new Res(code, sb.append("</errors>").toString());
	}

	static String el(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- helpers

	static <T> List<T> page(List<T> list, Req r) {
		int per = Math.max(1, r.num("per_page", 20)), from = (Math.max(1, r.num("page", 1)) - 1) * per;
		return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + per));
	}

	/** Keeps an uploaded image under /uploads/<n>.<type>. */
	static String store(byte[] data) {
		String ext = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' ? "png" : data.length > 3 && data[0] == 'G' && data[1] == 'I' ? "gif" : "jpg";
		String path = "/uploads/" + (++seq) + "." + ext;
		files.put(path, data);
		return path;
	}

	static String url(String path, Req r) {
		return path.isEmpty() ? "" : "http://" + r.host + path;
	}

	static User byLogin(String login) {
		return users.values().stream().filter(u -> u.login.equalsIgnoreCase(login)).findFirst().orElse(null);
	}

	/** A user named by id, or by login when no id matches. */
	static User userRef(String ref) {
		User u = users.get(toInt(ref));
		return u != null ? u : byLogin(ref == null ? "" : ref.trim());
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	static String join(Set<Integer> ids) {
		return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	static String label(Item i) {
		return i.title.isEmpty() ? (i.body.length() > 40 ? i.body.substring(0, 40) + "…" : i.body) : i.title;
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static String time(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}
}
