// Stand-in for the app's backend server: the HTTP API and its files on 127.0.0.1:18080 (/tutor/,
// /video/, /live/), the socket relay on TCP 17777 and the UDP relay on 18888.
// Run from the project root (it reads stubs/server/seed.json); tests start it in-process.
package server;

import com.google.gson.JsonElement;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

public final class Backend {
	static final String KEY = "server.Backend.control";
	static final String BASE = "http://127.0.0.1:18080/tutor/";
	// a tiny MP4 header: the player stand-in does not decode
	static final byte[] VIDEO = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
	// an answer session's stroke record as the app writes it (ms<mid>0[]type[]penSize[]color[]sx[]sy[]ex[]ey[]<split>):
	// a red line, and a circle a second later
	static final byte[] RECORD = ("0<mid>0[]6[]6[]-65536[]20[]40[]200[]40[]<split>"
			+ "1000<mid>0[]7[]4[]-16776961[]60[]80[]160[]180[]<split>").getBytes(StandardCharsets.UTF_8);
	static Api api;
	static Relay relay;
	static ServerSocket listener;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in backend: http://127.0.0.1:18080/tutor/, tcp 17777, udp 18888");
		Thread.currentThread().join();
	}

	// Starts once per JVM (also across Robolectric's class loaders, through a system property).
	public static synchronized void start() {
		if (System.getProperties().get(KEY) != null)
			return;
		try {
			InetAddress lo = InetAddress.getLoopbackAddress();
			ServerSocket tcp = new ServerSocket(17777, 50, lo);
			listener = new ServerSocket(18080, 50, lo);
			api = new Api(BASE);
			relay = new Relay(api, new DatagramSocket(18888, lo));
			accept(listener, Backend::http);
			accept(tcp, relay::tcp);
			daemon(relay::udpLoop);
			System.getProperties().put(KEY, (BiFunction<String, String[], Object>) Backend::apply);
		} catch (IOException e) {
			System.err.println("stand-in backend not started: " + e);
		}
	}

	// Reloads the seed data, drops the relay's connections and forgets its answer sessions and class members.
	public static void reset() {
		control("reset");
	}

	// Test hook: gives a user a balance (nothing in the HTTP calls raises one).
	public static void setBalance(String userId, String money) {
		control("balance", userId, money);
	}

	// Test hook: sets the end date of a user's package (packageMonthEndDate, juniorPackageMonthEndDate or
	// seniorPackageMonthEndDate), "yyyy-MM-dd HH:mm:ss".
	public static void setPackageEnd(String userId, String field, String date) {
		control("package", userId, field, date);
	}

	// Test hook: the version version/checkUpdate answers ("1.0": no update).
	public static void setVersion(String versionNumber) {
		control("version", versionNumber);
	}

	// Test hook: stops (false) or resumes (true) listening for HTTP, as when the server can't be reached.
	public static void setListening(boolean on) {
		control("listen", String.valueOf(on));
	}

	// Test hook: closes the relay's connection of a user at once, as a lost network would; false
	// while the user has none.
	public static boolean dropConnection(String userId) {
		return Boolean.TRUE.equals(control("drop", userId));
	}

	@SuppressWarnings("unchecked")
	static Object control(String op, String... args) {
		start();
		Object c = System.getProperties().get(KEY);
		if (c == null)
			throw new IllegalStateException("stand-in backend is not running");
		return ((BiFunction<String, String[], Object>) c).apply(op, args);
	}

	static Object apply(String op, String[] a) {
		try {
			switch (op) {
			case "reset" -> {
				api.load();
				relay.reset();
			}
			case "balance" -> api.setBalance(a[0], a[1]);
			case "package" -> api.setPackageEnd(a[0], a[1], a[2]);
			case "version" -> api.version = a[0];
			case "listen" -> {
				boolean on = Boolean.parseBoolean(a[0]);
				if (on && !listener.isClosed())
					return null;
				listener.close();
				// the closed socket lets go of its port once its accepting thread has woken
				for (long end = System.currentTimeMillis() + 2000; on;)
					try {
						accept(listener = new ServerSocket(18080, 50, InetAddress.getLoopbackAddress()), Backend::http);
						break;
					} catch (BindException e) {
						if (System.currentTimeMillis() > end)
							throw e;
						Thread.sleep(20);
					}
			}
			case "drop" -> {
				return relay.disconnect(Long.parseLong(a[0]));
			}
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void accept(ServerSocket ss, Consumer<Socket> each) {
		daemon(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					daemon(() -> each.accept(s));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	// One request per connection; the request line may carry raw UTF-8.
	static void http(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String line = line(in);
			int len = 0;
			for (String h; !(h = line(in)).isEmpty();)
				if (h.toLowerCase(Locale.ROOT).startsWith("content-length:"))
					len = Integer.parseInt(h.substring(15).trim());
			String body = new String(in.readNBytes(len), StandardCharsets.UTF_8);
			int a = line.indexOf(' '), b = line.lastIndexOf(" HTTP/");
			String target = line.substring(a + 1, b > a ? b : line.length()), query = "";
			if (target.indexOf('?') >= 0) {
				query = target.substring(target.indexOf('?') + 1);
				target = target.substring(0, target.indexOf('?'));
			}
			String path = decode(target, false);
			Map<String, String> p = new HashMap<>();
			form(p, query, false);
			form(p, body, true);
			byte[] r = null;
			String type = "video/mp4";
			int img = path.lastIndexOf("upLoadImg/");
			if (img >= 0) {
				r = api.image(path.substring(img));
				type = r != null && r[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
			} else if (path.startsWith("/video/")) {
				r = api.names(path.substring(7)) ? VIDEO : null;
			} else if (path.startsWith("/tutor/recording/")) {
				r = api.names(path.substring(7)) ? RECORD : null;
			} else if (path.startsWith("/live/") && path.endsWith(".sdp")) {
				r = api.group(Api.n(path.substring(6, path.length() - 4))) != null ? VIDEO : null;
			} else if (path.equals("/tutor/apk/tutor.apk")) {
				r = new byte[] { 'P', 'K', 3, 4 };
				type = "application/vnd.android.package-archive";
			} else if (path.equals("/tutor/group/getJoinNum")) {
				r = ("{\"num\":" + relay.viewers(p.getOrDefault("groupId", "")) + "}").getBytes(StandardCharsets.UTF_8);
				type = "application/json;charset=UTF-8";
			} else if (path.startsWith("/tutor/")) {
				JsonElement j = api.handle(path.substring(7), p);
				r = j == null ? null : j.toString().getBytes(StandardCharsets.UTF_8);
				type = "application/json;charset=UTF-8";
			}
			String status = r == null ? "404 Not Found" : "200 OK";
			if (r == null) {
				r = "not found".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			}
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type
					+ "\r\nContent-Length: " + r.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			if (!line.startsWith("HEAD "))
				out.write(r);
			out.flush();
		} catch (Exception e) {
			// a broken request: drop the connection
		}
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';)
			if (c != '\r')
				b.write(c);
		return b.toString(StandardCharsets.UTF_8);
	}

	static void form(Map<String, String> p, String text, boolean plus) {
		for (String pair : text.split("&")) {
			int e = pair.indexOf('=');
			if (!pair.isEmpty())
				p.put(decode(e < 0 ? pair : pair.substring(0, e), plus), e < 0 ? "" : decode(pair.substring(e + 1), plus));
		}
	}

	// Percent-decoding that leaves a malformed escape as it is.
	static String decode(String s, boolean plus) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < b.length; i++) {
			int h = i + 2 < b.length ? Character.digit(b[i + 1], 16) : -1, l = h < 0 ? -1 : Character.digit(b[i + 2], 16);
			if (b[i] == '%' && l >= 0) {
				o.write(h * 16 + l);
				i += 2;
			} else
				o.write(plus && b[i] == '+' ? ' ' : b[i]);
		}
		return o.toString(StandardCharsets.UTF_8);
	}
}
