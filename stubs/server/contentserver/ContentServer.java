// Stand-in for the app's content server (content.example) and config server (ads.example), which
// can't be had here. The app reaches it through the JVM's http.proxyHost/http.proxyPort, so each
// request line names its host. It serves from a data folder: kv.properties, and one folder of
// template PNGs per category id; it composes posted photos into templates with real pixels.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public final class ContentServer {
	private static final String CONTENT = "http://content.example/blue/";

	private final File data;
	private final HttpServer server;
	private final Set<String> regIds = ConcurrentHashMap.newKeySet();
	private final List<byte[]> made = new CopyOnWriteArrayList<>();

	public ContentServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The registration ids that register.php has stored. */
	public Set<String> regIds() {
		return regIds;
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		Map<String, String> q = query(uri.getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = uri.getPath();
		try {
			switch (uri.getHost() + path) {
			case "ads.example/new/kv.php":
				Properties kv = new Properties();
				try (InputStream in = new FileInputStream(new File(data, "kv.properties"))) {
					kv.load(in);
				}
				send(ex, "text/plain", text(kv.getProperty(q.get("k"))));
				break;
			case "ads.example/new/register.php":
				String regId = q.get("regId");
				if (regId == null || regId.isEmpty()) {
					send(ex, "text/plain", null);
				} else {
					regIds.add(regId);
					send(ex, "text/plain", text("OK"));
				}
				break;
			case "content.example/blue/iapp.php":
				send(ex, "application/json", text(feed(q.get("cid"), 0, Integer.MAX_VALUE)));
				break;
			case "content.example/blue/special.php":
				send(ex, "application/json", text(feed(q.get("clist"),
						Integer.parseInt(q.get("b")), Integer.parseInt(q.get("num")))));
				break;
			case "content.example/blue/make.php":
				send(ex, "text/plain", text(make(q.get("cid"), q.get("t"), body)));
				break;
			case "content.example/blue/result.php":
				send(ex, "image/jpeg", made.get(Integer.parseInt(q.get("id"))));
				break;
			case "content.example/blue/share.php":
				send(ex, "text/html", text("<html><body><img src=\"" + CONTENT + "result.php?id="
						+ Integer.parseInt(q.get("id")) + "\"></body></html>"));
				break;
			default:
				File template = new File(data, path.substring("/blue/img/".length()));
				send(ex, "image/png", path.startsWith("/blue/img/") && template.isFile()
						? Files.readAllBytes(template.toPath()) : null);
			}
		} catch (RuntimeException e) {
			send(ex, "text/plain", null);
		}
	}

	/** The feed of the comma-separated categories, items begin.. at most count; null if one is unknown. */
	private String feed(String cids, int begin, int count) {
		List<String> items = new ArrayList<>();
		for (String cid : cids.split(",")) {
			File[] files = new File(data, cid).listFiles((dir, name) -> name.endsWith(".png"));
			if (files == null) {
				return null;
			}
			Arrays.sort(files);
			for (File file : files) {
				String t = file.getName().substring(0, file.getName().length() - 4);
				items.add("{\"img\":\"" + CONTENT + "img/" + cid + "/" + file.getName()
						+ "\",\"name\":\"" + t.replace('_', ' ')
						+ "\",\"url\":\"" + CONTENT + "make.php?cid=" + cid + "&t=" + t + "\"}");
			}
		}
		int from = Math.min(begin, items.size());
		int to = (int) Math.min((long) from + count, items.size());
		return "{\"cont\":[" + String.join(",", items.subList(from, to)) + "]}";
	}

	/**
	 * Draws the photo into the middle of the template and keeps the result; answers its picture,
	 * share and more links, '#'-separated. Null (refused) when the template or the photo is no image.
	 */
	private String make(String cid, String t, byte[] photoBytes) {
		try {
			File file = new File(data, cid + "/" + t + ".png");
			BufferedImage photo = ImageIO.read(new ByteArrayInputStream(photoBytes));
			if (!file.isFile() || photo == null) {
				return null;
			}
			BufferedImage template = ImageIO.read(file);
			int w = template.getWidth();
			int h = template.getHeight();
			BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = result.createGraphics();
			g.drawImage(template, 0, 0, null);
			g.drawImage(photo, w / 8, h / 8, w * 3 / 4, h * 3 / 4, null);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(result, "jpg", jpeg);
			synchronized (made) {
				made.add(jpeg.toByteArray());
				int id = made.size() - 1;
				return CONTENT + "result.php?id=" + id + "#" + CONTENT + "share.php?id=" + id + "#"
						+ CONTENT + "iapp.php?cid=" + cid;
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] text(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	/** 200 with the body, or 404 when there is none. */
	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}
}
