// Stand-in for the app's backend servers (device/e-mail/pin/charge endpoints and the content,
// builds and updates file hosts), for tests and the start; not the real service.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

	private static final String API = "/DeviceID/DeviceIDmaxV4/";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String DECLINED = "Payment declined";
	// marks an override that answers 404
	private static final byte[] GONE = new byte[0];

	private static final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
	private static final Map<String, String> pins = new ConcurrentHashMap<String, String>();
	private static final Set<String> trials = ConcurrentHashMap.<String>newKeySet();
	private static final Map<String, byte[]> overrides = new ConcurrentHashMap<String, byte[]>();
	private static final SecureRandom random = new SecureRandom();
	private static volatile boolean chargesPass = false;

	private static HttpServer server;
	private static Path www;

	private static class Device {
		volatile String email = "";
		volatile String pin = "";
		volatile String endTrial = "";
		volatile boolean verified;
		volatile boolean paid;
	}

	public static synchronized void start() {
		if (server != null) return;
		www = Paths.get(System.getProperty("stubs.www", "stubs/www")).toAbsolutePath().normalize();
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			s.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			s.createContext("/", StubServer::handle);
			s.start();
			server = s;
		} catch (IOException e) {
			throw new IllegalStateException("stub server could not bind 127.0.0.1:80", e);
		}
	}

	/** The last pin made for that e-mail, or null. */
	public static String pinFor(String email) {
		return email == null ? null : pins.get(email.toLowerCase(Locale.ROOT));
	}

	public static void setChargesPass(boolean pass) {
		chargesPass = pass;
	}

	/** Makes a URL like "http://updates.example/freestreammax/VersionCode.txt" serve body; null body gives 404. */
	public static void override(String url, byte[] body) {
		URI uri = URI.create(url);
		overrides.put(fileKey(uri.getHost(), uri.getPath()), body == null ? GONE : body.clone());
	}

	public static void reset() {
		devices.clear();
		pins.clear();
		trials.clear();
		overrides.clear();
		chargesPass = false;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String answer = null;
			if (path.startsWith(API)) {
				answer = api(path.substring(API.length()), params(ex));
			}
			if (answer != null) {
				send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
			} else {
				serveFile(ex, path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Answers a backend endpoint, or null when name is not one of them. */
	private static String api(String name, Map<String, String> p) {
		String key = p.get("DeviceID") + "|" + p.get("MacAddress");
		Device d = devices.get(key);
		switch (name) {
			case "deviceId.php": {
				String email = p.get("Email");
				String pin = String.valueOf(1000 + random.nextInt(9000));
				Device n = new Device();
				n.email = email;
				n.pin = pin;
				n.endTrial = p.get("EndTrial");
				n.paid = "1".equals(p.get("Paid"));
				devices.put(key, n);
				pins.put(email.toLowerCase(Locale.ROOT), pin);
				System.out.println("pin for " + email + ": " + pin);
				return "Your activation pin was sent to " + email;
			}
			case "checkPinCode.php":
				if (d != null && d.pin.equals(p.get("PinCode"))) {
					d.verified = true;
					return "success";
				}
				return "Wrong pin, please check your e-mail and try again";
			case "selectEmail.php":
				return d == null ? "" : d.email;
			case "GetDeviceID.php":
				if (d == null || !d.verified) return "";
				return d.paid || inTrial(d.endTrial) ? "access" : "no access";
			case "cancel.php":
				if (d != null && d.email.equalsIgnoreCase(p.get("Email"))) {
					devices.remove(key, d);
					return "Cancelled";
				}
				return "Unknown e-mail";
			case "update.php":
				device(key).email = p.get("EmailAddress");
				return "success";
			case "chargeIPTV.php":
				if (!p.containsKey("CardNumber")) {
					return trials.add(key) ? "success" : "A free trial was already requested for this device";
				}
				return chargesPass ? "success" : DECLINED;
			case "chargeAccess.php":
				if (!chargesPass) return DECLINED;
				device(key).paid = true;
				return "success";
			default:
				return null;
		}
	}

	private static Device device(String key) {
		return devices.computeIfAbsent(key, k -> new Device());
	}

	private static boolean inTrial(String endTrial) {
		try {
			return LocalDateTime.now().isBefore(LocalDateTime.parse(endTrial.trim(), DATE));
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	private static void serveFile(HttpExchange ex, String path) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) host = "";
		int colon = host.lastIndexOf(':');
		if (colon >= 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
		byte[] body = overrides.get(fileKey(host, path));
		if (body == null && !host.isEmpty()) {
			Path file = www.resolve(host.toLowerCase(Locale.ROOT)).resolve(path.replaceFirst("^/+", "")).normalize();
			if (file.startsWith(www) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
		}
		if (body == null || body == GONE) {
			send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, contentType(path), body);
		}
	}

	private static String fileKey(String host, String path) {
		return (host == null ? "" : host.toLowerCase(Locale.ROOT)) + (path == null || path.isEmpty() ? "/" : path);
	}

	private static String contentType(String path) {
		String p = path.toLowerCase(Locale.ROOT);
		if (p.endsWith(".txt")) return "text/plain; charset=utf-8";
		if (p.endsWith(".html")) return "text/html; charset=utf-8";
		if (p.endsWith(".png")) return "image/png";
		if (p.endsWith(".zip")) return "application/zip";
		if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** Query string parameters, then form body parameters; a missing one reads as "". */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				String v = super.get(key);
				return v == null ? "" : v;
			}
		};
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parse(String form, Map<String, String> p) throws IOException {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}
}
