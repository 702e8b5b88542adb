/*
 * Runs the Updater against a local https server reached through a small CONNECT proxy. Each test
 * sets the network type with Launch.setWifi and starts a check through a bind or Updater.start. It
 * then waits with waitFor and checks the recorded request paths and the posted notifications.
 * serve changes the JVM-wide default SSL socket factory and proxy properties, and stop restores
 * them.
 */
package com.pelvorix.android.permmgrservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The update server is a test https server on 127.0.0.1 with a self-signed certificate for
 * update.example, which the app trusts; the https proxy carries each CONNECT to it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	/**
	 * Version 2 with one download url, newer than the v=1 the request carries.
	 */
	static final String NEWER = "{\"version\": \"2\", \"market\": \"market://details?id=x\", "
			+ "\"urls\": [{\"url\": \"https://update.example/app.apk\"}]}";
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Request paths in arrival order; copy-on-write because server threads add while the test
	 * thread reads.
	 */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Body of every response; a test may replace it before starting the check.
	 */
	String answer = NEWER;
	HttpsServer server;
	ServerSocket proxy;
	SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();

	@Before
	public void serve() throws Exception {
		File store = new File("target/update-test.p12");
		char[] password = "secret".toCharArray();
		// The keystore is made once with the JDK's keytool and reused on later runs.
		if (!store.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storepass", "secret", "-keyalg", "RSA",
					"-dname", "CN=update.example", "-ext", "san=dns:update.example").start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance(store, password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
		// The same keystore is the trust material, so HttpsURLConnection trusts the self-signed
		// certificate once its default factory is replaced below.
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		// Port 0 picks a free loopback port; tunnel reads the real one from the server address.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				// Accepts until stop closes the socket, when the IOException from accept ends the
				// loop.
				while (true) {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client)).start();
				}
			} catch (IOException closed) {
			}
		}).start();
		// These send the app's https connections through the proxy; tunnel ignores the CONNECT
		// target and always dials the test server.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
	}

	/** Answers the CONNECT request, then carries the bytes both ways to the server. */
	void tunnel(Socket client) {
		try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(),
				server.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			// Skips the CONNECT header: n counts consecutive CR or LF bytes and any other byte
			// resets it, so reading stops after \r\n\r\n or at end of stream.
			for (int c, n = 0; n < 4 && (c = in.read()) >= 0; n = c == '\r' || c == '\n' ? n + 1 : 0) {
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			// Client to server is copied on a new thread and server to client on this one; when
			// the server side ends, both sockets are closed.
			new Thread(() -> {
				try {
					in.transferTo(upstream.getOutputStream());
				} catch (IOException e) {
				}
			}).start();
			upstream.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
		}
	}

	@After
	public void stop() throws IOException {
		server.stop(0);
		proxy.close();
		HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times 25 ms, about 5 s, idling the main looper so work posted to it
		// runs; a timeout returns quietly and leaves the asserts to fail.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void onWifiANewerReleaseIsNotifiedOnceADay() throws Exception {
		Launch.setWifi(true);
		Launch.bind(); // the service starts the check
		waitFor(() -> !Launch.notifications().isEmpty());
		// Exactly one request, carrying id 100 and v=1.
		assertEquals("[/up/?id=100&v=1]", requests.toString());
		Notification notification = Launch.notifications().get(0);
		assertEquals("Version 2 is ready. Tap to update.",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ShowDialogActivity.class.getName(),
				app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		assertTrue(open.getBooleanExtra("perm_update_dialog", false));
		assertEquals(2, open.getIntExtra("version", 0));
		assertEquals("market://details?id=x", open.getStringExtra("market"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("last_update", 0) > 0);

		// A second start right after, with last_update just set, sends no new request within a
		// second.
		Launch.bind();
		Thread.sleep(1000);
		assertEquals(1, requests.size());
	}

	@Test
	public void anAnswerWithoutUrlPostsNothing() throws Exception {
		// Same version and no urls, so no notification is expected.
		answer = "{\"version\": \"1\", \"market\": \"\", \"urls\": []}";
		Launch.setWifi(true);
		new Updater().start(app);
		waitFor(() -> requests.size() == 1);
		// The extra wait and idle give a late notification the chance to appear before asserting
		// there is none.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, requests.size());
		assertTrue(Launch.notifications().isEmpty());
	}

	@Test
	public void withoutWifiItChecksAgainAnHourLater() throws Exception {
		Launch.setWifi(false);
		new Updater().start(app);
		// Without Wi-Fi no request goes out, and a task is scheduled on the main looper instead.
		waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		assertTrue(requests.isEmpty());

		Launch.setWifi(true);
		// Advancing the looper clock one hour runs that task, which now finds Wi-Fi and checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		waitFor(() -> !Launch.notifications().isEmpty());
		assertEquals(1, requests.size());
		assertEquals(1, Launch.notifications().size());
	}
}
