// Stand-in for the app's update server, which can't be had here: java stubs/UpdateServer.java PORT
// Answers GET /up/?id=..&v=<versionCode> over https from release.properties beside this file
// (version, market, url), listing the url only when that release is newer than v. PORT is the
// app's https proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT): each CONNECT is carried
// to this server, whose self-signed certificate for update.example keytool makes once into
// target/update-server.p12 (password "update"), which the app is to trust
// (-Djavax.net.ssl.trustStore=target/update-server.p12 -Djavax.net.ssl.trustStorePassword=update).
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		Path release = Path.of(UpdateServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolveSibling("release.properties");
		File store = release.getParent().resolveSibling("target/update-server.p12").toFile();
		char[] password = "update".toCharArray();
		if (!store.exists()) {
			store.getParentFile().mkdirs();
			new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", store.getPath(), "-storepass", "update", "-keyalg", "RSA",
					"-validity", "3650", "-dname", "CN=update.example", "-ext", "san=dns:update.example")
					.inheritIO().start().waitFor();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(store, password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
		try (ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("update server on 127.0.0.1:" + proxy.getLocalPort() + ", release " + release
					+ ", certificate " + store);
			while (true) {
				Socket client = proxy.accept();
				new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
			}
		}
	}

	/** Answers the CONNECT request, then carries the bytes both ways between client and server. */
	static void tunnel(Socket client, int port) {
		try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
			InputStream in = client.getInputStream();
			for (int c, n = 0; n < 4 && (c = in.read()) >= 0; n = c == '\r' || c == '\n' ? n + 1 : 0) {
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			new Thread(() -> {
				try {
					in.transferTo(server.getOutputStream());
				} catch (IOException e) {
				}
			}).start();
			server.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
		}
	}
}
