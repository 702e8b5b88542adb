package com.pelvorix.android.permmgrservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update server is a test server on 127.0.0.1, reached as the http proxy. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	static final String NEWER = "{\"version\": \"2\", \"market\": \"market://details?id=x\", "
			+ "\"urls\": [{\"url\": \"http://update.example/app.apk\"}]}";
	final Context app = RuntimeEnvironment.getApplication();
	final List<String> requests = new CopyOnWriteArrayList<String>();
	String answer = NEWER;
	HttpServer server;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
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
		assertEquals("[http://update.example/up/?id=100&v=1]", requests.toString());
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

		Launch.bind();
		Thread.sleep(1000);
		assertEquals(1, requests.size());
	}

	@Test
	public void anAnswerWithoutUrlPostsNothing() throws Exception {
		answer = "{\"version\": \"1\", \"market\": \"\", \"urls\": []}";
		Launch.setWifi(true);
		new Updater().start(app);
		waitFor(() -> requests.size() == 1);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, requests.size());
		assertTrue(Launch.notifications().isEmpty());
	}

	@Test
	public void withoutWifiItChecksAgainAnHourLater() throws Exception {
		Launch.setWifi(false);
		new Updater().start(app);
		waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		assertTrue(requests.isEmpty());

		Launch.setWifi(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		waitFor(() -> !Launch.notifications().isEmpty());
		assertEquals(1, requests.size());
		assertEquals(1, Launch.notifications().size());
	}
}
