/*
 * A stand-in for AppFinder's outside world, for tests and tries; not part of the app.
 * One small HTTP server. Used as the JVM's http proxy (http.proxyHost, http.proxyPort) it plays, by the
 * request's host: the app stores (onemobile.example, getjar.example, amazon.example, play.example), the
 * icon host (images.example) and the backend (cc.mirino.example). Reached directly, it plays the host
 * agent of com.mirino.api.HDA (the Android property bst.windowsAgent.addr) and keeps what is posted to it.
 * Every answer is computed from stubs/catalog.properties: searches by term, GetJar product pages, solid
 * PNG icons, and APKs that aapt makes, whose manifest names their package.
 */
package com.mirino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class StubServer implements HttpHandler {
	static final Map<String, String> STORES = Map.of("onemobile.example", "om", "getjar.example", "gj",
			"amazon.example", "az", "play.example", "gm");
	static StubServer s_server;

	public final int port;
	// what the host agent was sent, by path
	public final Map<String, Map<String, String>> posted = new HashMap<>();
	final Properties m_catalog = new Properties();
	final Map<String, byte[]> m_apks = new HashMap<>();
	final String m_guid = UUID.randomUUID().toString();
	String m_email = "";
	String m_pin = "null";

	public static synchronized StubServer start() throws IOException {
		if (s_server == null) s_server = new StubServer();
		return s_server;
	}

	StubServer() throws IOException {
		try (Reader r = new FileReader("stubs/catalog.properties")) {
			m_catalog.load(r);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		port = server.getAddress().getPort();
	}

	public void handle(HttpExchange x) throws IOException {
		byte[] out;
		try {
			URI u = x.getRequestURI();
			byte[] body = x.getRequestBody().readAllBytes();
			out = answer(u.getHost(), u.getPath(), form(u.getRawQuery()), body, x.getRequestHeaders().getFirst("User-Agent"));
		} catch (Exception e) {
			e.printStackTrace();
			out = null;
		}
		x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		if (out != null) x.getResponseBody().write(out);
		x.close();
	}

	byte[] answer(String host, String path, Map<String, String> q, byte[] body, String ua) throws Exception {
		if (host == null) return agent(path, body);
		String store = STORES.get(host);
		if (store != null && path.equals("/search")) return page(store, q.get("q"), false);
		if (host.equals("play.example") && path.equals("/details")) return page("gm", q.get("id"), true);
		if (host.equals("onemobile.example") && path.startsWith("/apk/")) return apk(carried("om", path.substring(5).replace(".apk", "")));
		if (host.equals("getjar.example") && path.startsWith("/mobile/")) {
			String id = path.substring(8);
			if (getJarPackage(id) == null) return null;
			return ("<div class=\"prod_gg_bdy\"><form action=\"http://getjar.example/download/" + id + ".apk\"></form></div>").getBytes();
		}
		// GetJar gives its APKs to Android browsers only
		if (host.equals("getjar.example") && path.startsWith("/download/") && ua != null && ua.contains("Android"))
			return apk(getJarPackage(path.substring(10).replace(".apk", "")));
		if (host.equals("images.example") && path.startsWith("/icon/")) return icon(path.substring(6));
		if (host.equals("cc.mirino.example")) {
			if (path.startsWith("/apk/vending-")) return apk("com.android.vending");
			Map<String, Object> m = new HashMap<>();
			if (path.equals("/config")) {
				for (String k : keys("config.")) m.put(k, m_catalog.getProperty("config." + k));
			} else if (path.equals("/ads")) {
				StringBuilder info = new StringBuilder();
				for (String pkg : keys("app.")) {
					String[] a = app(pkg);
					if (carried("ad", pkg) != null) info.append(String.join(";", pkg, a[1], apkURL(pkg), iconURL(pkg), a[0])).append('\n');
				}
				m.put("info", info.toString().trim());
			} else {
				return null;
			}
			return new JSONObject(m).toString().getBytes();
		}
		return null;
	}

	// The host agent
	synchronized byte[] agent(String path, byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8);
		Map<String, String> f = path.equals("/addapp") ? Map.of("body", text) : form(text);
		posted.put(path, f);
		Map<String, Object> m = new HashMap<>();
		if (path.equals("/getuserdata")) {
			m.put("guid", m_guid);
			m.put("email", m_email);
			m.put("version", "1.0");
		} else if (path.equals("/ccpin")) {
			m.put("pin", m_pin);
		} else {
			if (path.equals("/saveccpin") && f.containsKey("email")) m_email = f.get("email");
			if (path.equals("/saveccpin") && f.containsKey("pin")) m_pin = f.get("pin");
			m.put("success", true);
			m.put("bytes", body.length);
		}
		return new JSONObject(m).toString().getBytes();
	}

	// A store's page: its apps that match the term (or are the package), as AppStore.scrape reads them
	byte[] page(String store, String term, boolean isPackage) {
		StringBuilder sb = new StringBuilder("<html><body>\n");
		for (String pkg : keys("app.")) {
			String[] a = app(pkg);
			boolean match = isPackage ? pkg.equals(term) : (a[0] + " " + pkg).toLowerCase().contains(term.toLowerCase());
			if (!match || carried(store, pkg) == null) continue;
			String id = store.equals("gj") ? getJarID(pkg) : pkg;
			String durl = store.equals("om") ? apkURL(pkg)
					: store.equals("gj") ? "http://getjar.example/mobile/" + id
					: store.equals("az") ? pkg : null;
			sb.append("<div class=\"app\" data-pkg=\"").append(id).append("\" data-ver=\"").append(a[1]).append("\">")
					.append("<img src=\"").append(iconURL(pkg)).append("\">")
					.append(durl == null ? "<a>" : "<a href=\"" + durl + "\">").append(a[0]).append("</a></div>\n");
		}
		return sb.append("</body></html>").toString().getBytes();
	}

	List<String> keys(String prefix) {
		List<String> l = new ArrayList<>();
		for (String k : new TreeSet<>(m_catalog.stringPropertyNames())) {
			if (k.startsWith(prefix)) l.add(k.substring(prefix.length()));
		}
		return l;
	}

	// name, version, stores
	String[] app(String pkg) {
		String v = m_catalog.getProperty("app." + pkg);
		return v == null ? null : v.split(";");
	}

	// the package when the store carries it, else null
	String carried(String store, String pkg) {
		String[] a = app(pkg);
		return a != null && Arrays.asList(a[2].split(" ")).contains(store) ? pkg : null;
	}

	static String apkURL(String pkg) {
		return "http://onemobile.example/apk/" + pkg + ".apk";
	}

	static String iconURL(String pkg) {
		return "http://images.example/icon/" + pkg + ".png";
	}

	static String getJarID(String pkg) {
		return "gj" + Integer.toHexString(pkg.hashCode());
	}

	String getJarPackage(String id) {
		for (String pkg : keys("app.")) {
			if (getJarID(pkg).equals(id)) return carried("gj", pkg);
		}
		return null;
	}

	// a solid square, its colour from the name
	static byte[] icon(String name) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16 * 16; i++) img.setRGB(i % 16, i / 16, name.hashCode());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	synchronized byte[] apk(String pkg) throws Exception {
		if (pkg == null) return null;
		if (!m_apks.containsKey(pkg)) {
			Path dir = Files.createTempDirectory("apk");
			Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"/>");
			Process p = new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml",
					"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/app.apk").inheritIO().start();
			if (p.waitFor() != 0) return null;
			m_apks.put(pkg, Files.readAllBytes(dir.resolve("app.apk")));
		}
		return m_apks.get(pkg);
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			String[] p = kv.split("=", 2);
			m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}
}
