// Stand-in for the app's update server, which can't be had here: java stubs/UpdateServer.java PORT
// Answers GET /up/?id=..&v=<versionCode> from release.properties beside this file (version,
// market, url), listing the url only when that release is newer than v. Point the app at it with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		Path release = Path.of(UpdateServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolveSibling("release.properties");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/up/", exchange -> {
			Properties p = new Properties();
			try (FileReader reader = new FileReader(release.toFile())) {
				p.load(reader);
			}
			Matcher v = Pattern.compile("(?:^|&)v=(\\d+)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
			int version = Integer.parseInt(p.getProperty("version"));
			boolean newer = v.find() && version > Integer.parseInt(v.group(1));
			String json = "{\"version\": \"" + version + "\", \"market\": \"" + p.getProperty("market", "")
					+ "\", \"urls\": [" + (newer ? "{\"url\": \"" + p.getProperty("url") + "\"}" : "") + "]}";
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			System.out.println(exchange.getRequestURI() + " -> " + json);
		});
		server.start();
		System.out.println("update server on 127.0.0.1:" + args[0] + ", release " + release);
	}
}
