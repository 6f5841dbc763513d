// A stand-in for the project's release host, for runs and tests on this machine. Start it with
//   java stubs/ReleaseServer.java PORT DIR
// and point the app's "update_url" setting at http://127.0.0.1:PORT/popww/releases/latest.
// The feed answers {"tag_name": "vX", "html_url": "..."} for the newest popww-X.apk in DIR
// (newest number by number), or 404 when DIR holds none; the files themselves are served too.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReleaseServer {
	static final String FEED = "/popww/releases/latest";
	private static final Pattern RELEASE = Pattern.compile("popww-(\\d+(?:\\.\\d+)*)\\.apk");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Feed at http://127.0.0.1:" + server.getAddress().getPort() + FEED);
	}

	/** Serves DIR on the loopback address; port 0 takes any free port. */
	public static HttpServer start(int port, File dir) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(FEED, ex -> {
			String newest = null;
			String[] names = dir.list();
			for (String name : names == null ? new String[0] : names) {
				Matcher m = RELEASE.matcher(name);
				if (m.matches() && (newest == null
						|| Arrays.compare(numbers(m.group(1)), numbers(newest)) > 0)) newest = m.group(1);
			}
			if (newest == null) {
				send(ex, 404, "no release".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/popww-" + newest + ".apk";
			send(ex, 200, ("{\"tag_name\": \"v" + newest + "\", \"html_url\": \"" + url + "\"}")
					.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/", ex -> {
			File file = new File(dir, new File(ex.getRequestURI().getPath()).getName());
			if (file.isFile()) send(ex, 200, Files.readAllBytes(file.toPath()));
			else send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		return server;
	}

	/** 0.1.10 is newer than 0.1.9: versions compare number by number. */
	private static int[] numbers(String version) {
		return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
