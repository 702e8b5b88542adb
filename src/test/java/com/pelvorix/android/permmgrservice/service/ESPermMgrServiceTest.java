/*
 * Drives the service through the binder that Launch binds and checks stored choices, start rules,
 * failing root and the caller check. A second bind makes a new service, which reloads the choices
 * file. What reached the device is read from the file named by PM_STATE, and the file named by
 * SU_DENIED makes root unavailable; both are removed around every test.
 */
package com.pelvorix.android.permmgrservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ESPermMgrServiceTest {
	static final String POP = "com.pelvorix.android.pop";
	/**
	 * The assertions read PM_STATE as one "package permission" line per permission now revoked,
	 * and expect start to find no root while SU_DENIED exists.
	 */
	static final File PM_STATE = new File(System.getenv("PM_STATE"));
	static final File SU_DENIED = new File(System.getenv("SU_DENIED"));

	/**
	 * Runs before and after each test so none inherits revoked permissions or a denied root.
	 */
	@Before
	@After
	public void clearDevice() {
		PM_STATE.delete();
		SU_DENIED.delete();
	}

	/**
	 * Empty string when the file is absent.
	 */
	static String device() throws Exception {
		return PM_STATE.exists() ? new String(Files.readAllBytes(PM_STATE.toPath())) : "";
	}

	/**
	 * Keys whose item has disable "1", space-separated in list order; empty for a package with no
	 * choices.
	 */
	static String disabled(IESPermMgrService service, String pkg) throws Exception {
		StringBuilder keys = new StringBuilder();
		for (Object item : (JSONArray) new JSONParser().parse(service.getPermissionList(pkg, "en"))) {
			if ("1".equals(((Map) item).get("disable"))) {
				keys.append(((Map) item).get("key")).append(' ');
			}
		}
		return keys.toString().trim();
	}

	@Test
	public void listShowsChoicesPerPackageAndKeepsThemAcrossARestart() throws Exception {
		IESPermMgrService service = Launch.bind();
		service.disablePermission(POP, "read_contact");
		service.disablePermission(POP, "notification");
		// Disabling then enabling notification leaves only read_contact to survive the restart.
		service.enablePermission(POP, "notification");

		// A new bind creates a new instance, which loads the choices back from the file.
		IESPermMgrService restarted = Launch.bind();
		JSONArray list = (JSONArray) new JSONParser().parse(restarted.getPermissionList(POP, "de"));
		assertEquals(PermissionList.items.length, list.size());
		Map first = (Map) list.get(0);
		assertEquals("deviceid", first.get("key"));
		// English text is expected even though "de" was requested.
		assertEquals("Block reading the device ID", first.get("name"));
		assertEquals("Privacy", first.get("catalog"));
		assertEquals("android.permission.READ_PHONE_STATE", first.get("permission"));
		assertEquals("read_contact", disabled(restarted, POP));
		assertEquals("", disabled(restarted, "other.app"));
		assertEquals("", device()); // not started: nothing reaches the device
	}

	@Test
	public void automaticStartWaitsForTheUserAndAUserStartAppliesTheChoices() throws Exception {
		IESPermMgrService service = Launch.bind();
		service.disablePermission(POP, "deviceid");
		service.disablePermission(POP, "notification");

		// Without the autostart preference an automatic start fails and posts one notification
		// whose intent opens dialog 1, the start dialog.
		assertFalse(service.start(false));
		assertEquals(1, Launch.notifications().size());
		assertEquals(1, shadowOf(Launch.notifications().get(0).contentIntent).getSavedIntent()
				.getIntExtra("dlg", 0));
		assertFalse(service.isServiceAvalibale());
		assertEquals(ESPermMgrService.STATUS_NOT_STARTED, service.getServiceStatus());

		assertTrue(service.start(true));
		assertTrue(service.isServiceAvalibale());
		assertEquals(ESPermMgrService.STATUS_STARTED, service.getServiceStatus());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).getInt("userstart", 0));
		// Of the two disabled keys, only deviceid's READ_PHONE_STATE shows on the device.
		assertEquals(POP + " android.permission.READ_PHONE_STATE\n", device());

		// deviceid and mac_address share READ_PHONE_STATE: it stays revoked until both are enabled
		service.disablePermission(POP, "mac_address");
		service.enablePermission(POP, "deviceid");
		assertEquals(POP + " android.permission.READ_PHONE_STATE\n", device());
		// send_sms_perm revokes SEND_SMS, and enabling mac_address, the last key needing
		// READ_PHONE_STATE, grants that back.
		service.disablePermission(POP, "send_sms_perm");
		service.enablePermission(POP, "mac_address");
		assertEquals(POP + " android.permission.SEND_SMS\n", device());
	}

	@Test
	public void autostartPreferenceStartsWithoutTheNotification() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autostart", true).commit();
		IESPermMgrService service = Launch.bind();
		// The preference alone lets an automatic start open the shell; userstart stays 0 because
		// no user started it.
		assertTrue(service.start(false));
		assertTrue(Launch.notifications().isEmpty());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).getInt("userstart", 0));
	}

	@Test
	public void noRootNoStart() throws Exception {
		SU_DENIED.createNewFile();
		IESPermMgrService service = Launch.bind();
		// The choice is stored, but with root denied start fails and nothing reaches the device.
		service.disablePermission(POP, "read_sms_perm");
		assertFalse(service.start(true));
		assertFalse(service.isServiceAvalibale());
		assertEquals(ESPermMgrService.STATUS_NO_ROOT, service.getServiceStatus());
		assertEquals("", device());
	}

	@Test
	public void onlyTheClientAppFromItsOwnProcessIsServed() throws Exception {
		IESPermMgrService service = Launch.bind();
		ActivityManager.RunningAppProcessInfo client = new ActivityManager.RunningAppProcessInfo(
				POP, Process.myPid() + 1, new String[] {POP});
		// Two processes with distinct pids and uids; ShadowBinder then makes each appear as the
		// binder caller in turn.
		client.uid = 10077;
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
				"other.app", Process.myPid() + 2, new String[] {"other.app"});
		other.uid = 10078;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(client, other));

		ShadowBinder.setCallingPid(client.pid);
		ShadowBinder.setCallingUid(client.uid);
		service.disablePermission(POP, "phone_call");

		ShadowBinder.setCallingPid(other.pid);
		ShadowBinder.setCallingUid(other.uid);
		// The first call already throws, so enablePermission never runs; fail is reached only if
		// the other app is served.
		try {
			service.disablePermission(POP, "location");
			service.enablePermission(POP, "phone_call");
			fail("a caller that is not the client app was served");
		} catch (SecurityException expected) {
		}
		// Reset so the read below runs as this process, which shows location was never stored.
		ShadowBinder.reset();
		assertEquals("phone_call", disabled(service, POP));
	}
}
