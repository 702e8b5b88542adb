/*
 * Keeps, per package, a JSON array of disabled PermissionList keys. The array is loaded from
 * disabled_permissions.json in the files folder on create and rewritten after every change. Every
 * binder method first checks the caller, then works on the shared choices under the service's own
 * monitor. Changes reach the device as pm revoke or pm grant only once start has opened a su
 * shell, and start then replays every stored choice. onCreate also starts the Updater.
 */
package com.pelvorix.android.permmgrservice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.pelvorix.android.permmgrservice.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The service that the client app binds by the action "ESPermMgrService". It keeps, for each
 * package, the keys of PermissionList that the user disabled, and while it is started applies
 * them to the device through a root shell.
 */
public class ESPermMgrService extends Service {
	/**
	 * Values getServiceStatus returns; status stays STATUS_NOT_STARTED until start either opens a
	 * shell or finds no root.
	 */
	public static final int STATUS_NOT_STARTED = 0;
	public static final int STATUS_STARTED = 1;
	public static final int STATUS_NO_ROOT = 2;

	public static class ProcessWrapper {
		public BufferedReader reader;
		public BufferedWriter writer;
		public boolean isSu;
	}

	/**
	 * Null until start succeeds, and apply sends nothing while it is null; nothing here clears it
	 * again, so later start calls return true at once.
	 */
	private ProcessWrapper shell = null;
	private int status = STATUS_NOT_STARTED;
	private JSONObject choices;

	private String choicesFile() {
		return new File(getFilesDir(), "disabled_permissions.json").getPath();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		choices = Utils.loadJsonFromFile(choicesFile());
		new Updater().start(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returns the package's live array, inserting an empty one when missing, so callers edit
	 * choices in place; getPermissionList uses choices.get instead so a query adds no entry.
	 */
	private JSONArray disabledKeys(String pkg) {
		JSONArray keys = (JSONArray) choices.get(pkg);
		if (keys == null) {
			keys = new JSONArray();
			choices.put(pkg, keys);
		}
		return keys;
	}

	/**
	 * First item whose key matches, by linear scan; null for a key not in the list.
	 */
	private static String permissionOf(Object key) {
		for (PermissionItem item : PermissionList.items) {
			if (item.key.equals(key)) {
				return item.permisionName;
			}
		}
		return null;
	}

	/**
	 * Revokes or grants the permission behind key on the device. A permission stays revoked while
	 * another disabled key of the package still needs it.
	 */
	private void apply(String pkg, String key, boolean disable) {
		String permission = permissionOf(key);
		// Before start, for an unknown key, or for a key whose permission is PERMISSION_NONE,
		// nothing is sent, though the caller has still stored the choice.
		if (shell == null || permission == null
				|| PermissionList.PERMISSION_NONE.equals(permission)) {
			return;
		}
		// enablePermission has already removed key, so any remaining key on the same permission
		// keeps it revoked: with deviceid and mac_address both on READ_PHONE_STATE, enabling
		// deviceid sends no grant.
		if (!disable) {
			for (Object other : disabledKeys(pkg)) {
				if (permission.equals(permissionOf(other))) {
					return;
				}
			}
		}
		Utils.executeCmd(shell, "pm " + (disable ? "revoke " : "grant ") + pkg
				+ " " + permission);
	}

	private void checkCaller() {
		if (!Utils.checkBinderCaller(this)) {
			throw new SecurityException("caller not allowed");
		}
	}

	private final IESPermMgrService.Stub binder = new IESPermMgrService.Stub() {

		@Override
		public boolean start(boolean startByUser) {
			checkCaller();
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(ESPermMgrService.this);
			// Counted before the lock and even when the shell already exists, so every user start
			// adds one.
			if (startByUser) {
				pref.edit().putInt("userstart", pref.getInt("userstart", 0) + 1)
						.commit();
			}
			synchronized (ESPermMgrService.this) {
				if (shell != null) {
					return true;
				}
				// An automatic start without the autostart preference posts the start notification
				// and returns false, leaving status unchanged.
				if (!startByUser && !pref.getBoolean("autostart", false)) {
					Utils.postServiceStartNotification(false);
					return false;
				}
				shell = Utils.createSuShell();
				if (shell == null) {
					status = STATUS_NO_ROOT;
					return false;
				}
				status = STATUS_STARTED;
				// Replays every stored choice as a revoke, so keys disabled before the shell
				// existed reach the device now.
				for (Object pkg : choices.keySet()) {
					for (Object key : disabledKeys((String) pkg)) {
						apply((String) pkg, (String) key, true);
					}
				}
				return true;
			}
		}

		@Override
		public String getPermissionList(String pkg, String lang) {
			checkCaller();
			// A copied configuration with lang's locale gives a context for getJson's texts
			// without changing the service's own configuration.
			Configuration config = new Configuration(getResources()
					.getConfiguration());
			config.setLocale(new Locale(lang));
			Context context = createConfigurationContext(config);
			List<Object> list = new ArrayList<Object>();
			synchronized (ESPermMgrService.this) {
				JSONArray keys = (JSONArray) choices.get(pkg);
				for (PermissionItem item : PermissionList.items) {
					list.add(item.clone(keys != null && keys.contains(item.key))
							.getJson(context));
				}
			}
			return JSONArray.toJSONString(list);
		}

		@Override
		public void disablePermission(String pkg, String key) {
			checkCaller();
			synchronized (ESPermMgrService.this) {
				JSONArray keys = disabledKeys(pkg);
				// A duplicate is not added twice, but the file is still rewritten and the revoke
				// sent again.
				if (!keys.contains(key)) {
					keys.add(key);
				}
				Utils.writeStringToFile(Utils.getJsonString(choices), choicesFile());
				apply(pkg, key, true);
			}
		}

		@Override
		public void enablePermission(String pkg, String key) {
			checkCaller();
			synchronized (ESPermMgrService.this) {
				disabledKeys(pkg).remove(key);
				Utils.writeStringToFile(Utils.getJsonString(choices), choicesFile());
				apply(pkg, key, false);
			}
		}

		@Override
		public boolean isServiceAvalibale() {
			checkCaller();
			return shell != null;
		}

		@Override
		public int getServiceStatus() {
			checkCaller();
			return status;
		}
	};
}
