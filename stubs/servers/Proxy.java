package servers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the network of the app's servers: one HTTP proxy on a free loopback port that
 * answers the Armory's hosts (*.battle.net) from {@link Armory} and every other host, the ranking
 * service's, from {@link Rankings}. start() points the JVM's http.proxyHost and http.proxyPort at
 * it, so the app's own URLs reach it unchanged.
 */
public class Proxy {
	private static ServerSocket socket;

	/** One answer: an HTTP status, a content type and a body. */
	public static class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Answer text(int status, String body) {
			return new Answer(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Starts the proxy once, with the Armory's data files in the folder given. */
	public static synchronized int start(File armoryData) throws Exception {
		if (socket == null) {
			Armory.data = armoryData;
			socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread thread = new Thread(Proxy::serve, "stub-servers");
			thread.setDaemon(true);
			thread.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + socket.getLocalPort());
		return socket.getLocalPort();
	}

	private static void serve() {
		while (true) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				String[] request = in.readLine().split(" ");
				String host = "";
				for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
					if (line.toLowerCase().startsWith("host:")) host = line.substring(5).trim();
				}
				// A proxy gets the whole URL; a direct request gets the path and a Host header.
				String target = request[1];
				if (target.startsWith("http://")) {
					int slash = target.indexOf('/', 7) < 0 ? target.length() : target.indexOf('/', 7);
					host = target.substring(7, slash);
					target = target.substring(slash);
				}
				int q = target.indexOf('?');
				String path = q < 0 ? target : target.substring(0, q);
				Map<String, String> query = parse(q < 0 ? "" : target.substring(q + 1));
				Answer answer;
				try {
					answer = host.endsWith("battle.net") ? Armory.answer(host, path) : Rankings.answer(path, query);
				} catch (Exception e) {
					answer = Answer.text(500, "" + e);
				}
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 " + answer.status + " " + (answer.status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + answer.type
						+ "\r\nContent-Length: " + answer.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(answer.body);
				out.flush();
			} catch (Exception e) {
				if (socket.isClosed()) return;
			}
		}
	}

	/** Query parameters, URL-decoded; a literal '|' inside a value stays as it is. */
	static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}
}
