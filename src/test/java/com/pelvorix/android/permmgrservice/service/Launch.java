/*
 * Binds the real service under Robolectric as the client app does and gives the other tests shared
 * helpers: bind, a Wi-Fi switch and the posted notifications. run is a manual entry point: it
 * reads system properties, calls each binder method once and prints the results. When an https
 * proxy is set, it then waits for the update check's notification.
 */
package com.pelvorix.android.permmgrservice.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: runs the service under Robolectric and talks to it as the client app does.
 * mvn -q test -Dtest=Launch [-Duser=true] [-Ddisable=KEY | -Denable=KEY] [-Dpkg=..] [-Dlang=..]
 * With -Dhttps.proxyHost/-Dhttps.proxyPort (stubs/UpdateServer.java) the device is on Wi-Fi and the
 * update check's notification is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * The host's part: Robolectric resolves no service intent, so the real service's binder is
	 * registered for the action "ESPermMgrService"; then it is bound by that action and package.
	 */
	public static IESPermMgrService bind() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("ESPermMgrService").setPackage(app.getPackageName());
		// setupService runs onCreate, so every bind makes a fresh instance that reloads the
		// choices file and starts another Updater.
		ESPermMgrService service = Robolectric.setupService(ESPermMgrService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, ESPermMgrService.class), service.onBind(intent));
		final IBinder[] bound = new IBinder[1];
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = binder;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection is delivered on the main looper; without idling, bound[0] would still be
		// null here.
		shadowOf(Looper.getMainLooper()).idle();
		return IESPermMgrService.Stub.asInterface(bound[0]);
	}

	public static void setWifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected active network of Wi-Fi or mobile type, which UpdaterTest uses to
		// decide whether the update check goes out.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI
						: ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void run() throws Exception {
		// The proxy property doubles as the flag that an update server runs, so Wi-Fi is on before
		// bind starts the Updater.
		boolean updateServer = System.getProperty("https.proxyHost") != null;
		if (updateServer) {
			setWifi(true);
		}
		String pkg = System.getProperty("pkg", "com.pelvorix.android.pop");
		IESPermMgrService service = bind();
		// -Duser=true makes this a user start; otherwise it succeeds only with the autostart
		// preference.
		System.out.println("start: " + service.start(Boolean.getBoolean("user")));
		if (System.getProperty("disable") != null) {
			service.disablePermission(pkg, System.getProperty("disable"));
		}
		if (System.getProperty("enable") != null) {
			service.enablePermission(pkg, System.getProperty("enable"));
		}
		System.out.println("isServiceAvalibale: " + service.isServiceAvalibale());
		System.out.println("getServiceStatus: " + service.getServiceStatus());
		System.out.println("getPermissionList: "
				+ service.getPermissionList(pkg, System.getProperty("lang", "en")));
		// Polls up to 100 times 100 ms, about 10 s, idling the main looper so the notification can
		// be posted.
		for (int i = 0; updateServer && i < 100 && !hasUpdate(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Notification n : notifications()) {
			System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE)
					+ " / " + n.extras.get(Notification.EXTRA_TEXT));
		}
		if (updateServer && !hasUpdate()) {
			System.out.println("no update notification came");
		}
	}

	/**
	 * The update notification is recognised by the perm_update_dialog extra on its content intent.
	 */
	private static boolean hasUpdate() {
		for (Notification n : notifications()) {
			if (n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent()
					.hasExtra("perm_update_dialog")) {
				return true;
			}
		}
		return false;
	}
}
