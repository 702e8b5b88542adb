/*
 * Runs a periodic update check. start runs one cycle at a time on a background thread: with Wi-Fi
 * it calls update and schedules the next cycle in 24 hours, without Wi-Fi it retries in 1 hour.
 * update does nothing if "last_update" falls on today's date; otherwise it requests the update
 * endpoint with the current versionCode. When the download completes, it reads the version, market
 * and first url, posts a notification that carries them to the update dialog, and records
 * "last_update".
 */
package com.pelvorix.android.permmgrservice.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvorix.android.permmgrservice.R;
import com.pelvorix.android.permmgrservice.util.HttpDownloader;
import com.pelvorix.android.permmgrservice.util.Utils;

import java.util.Date;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Updater {
	/**
	 * Stays true from the moment start claims a cycle until the scheduled runnable clears it just
	 * before starting the next one, so extra start calls in between do nothing.
	 */
	boolean running = false;

	public void start(final Context context) {
		// Checking and setting the flag inside one lock means two concurrent calls create only one
		// thread.
		synchronized (this) {
			if (running) {
				return;
			}
			running = true;
		}

		new Thread() {
			@Override
			public void run() {
				if (Utils.isWifiAvailable(context)) {
					update(context);
					scheduleUpdate(context, 24);
				} else {
					scheduleUpdate(context, 1);
				}
			}
		}.start();
	}

	/**
	 * The delay is hour * 3,600,000 ms: 24 gives 86,400,000 and 1 gives 3,600,000.
	 */
	void scheduleUpdate(final Context context, int hour) {
		Utils.postDelay(new Runnable() {

			@Override
			public void run() {
				// The flag must be cleared before start is called, or start's guard would return
				// and the cycle would stop.
				running = false;
				Updater.this.start(context);
			}
		}, hour * 60 * 60 * 1000);
	}

	private void update(final Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The default of 0 is the epoch, so a first run never matches today's date.
		long last_time = pref.getLong("last_update", 0);
		Date d1 = new Date(last_time);
		Date d2 = new Date();
		// at most one check per calendar day
		if ((d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth() && d1
				.getDate() == d2.getDate())) {
			// Dates are compared in local time. Because "last_update" is written only after a
			// notification is posted, a day whose check fails or finds no url is checked again on
			// the next cycle.
			return;
		}
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// The installed versionCode is sent as the v query parameter.
			String url = "https://update.example/up/?id=100&v="
					+ packageInfo.versionCode;

			final HttpDownloader downloader = new HttpDownloader(url);
			// This mode is set so that the completed handler can read the body through
			// getDownloadString.
			downloader.out_mode = HttpDownloader.STRING_OUT_MODE;
			downloader.setNotifyListener(new HttpDownloader.HttpDownloadListener() {

				@Override
				public void downloadStarted(Object sender) {

				}

				@Override
				public void downloadProgress(Object sender, long total, long cur) {

				}

				// A download error leaves "last_update" unchanged, so the next cycle tries again.
				@Override
				public void downloadError(Object sender, Throwable error) {

				}

				@Override
				public void downloadCompleted(Object sender) {
					try {
						JSONParser parser = new JSONParser();
						JSONObject json = (JSONObject) parser
								.parse(downloader.getDownloadString());
						// The handler expects "version" as a string and "urls" as an array of
						// objects; other shapes throw and are caught below, and then no
						// notification is shown.
						String ver = (String) json.get("version");
						final String market = (String) json.get("market");
						JSONArray urls_json = (JSONArray) json.get("urls");
						String download_url = null;
						// The first entry with a non-null "url" wins: for [{}, {"url":"a"},
						// {"url":"b"}] the result is "a".
						if (urls_json.size() > 0) {
							for (Object object : urls_json) {
								Map json_item = (Map) object;
								String url = (String) json_item.get("url");
								if (url != null) {
									download_url = url;
									break;
								}
							}
						}

						// The version is not compared with the installed one here; any response
						// with a url leads to a notification.
						if (download_url != null) {
							// A non-numeric version throws NumberFormatException, which the outer
							// catch handles, so no notification is shown.
							final int version = Integer.parseInt(ver);
							final String url = download_url;
							Utils.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										NotificationManager manager = (NotificationManager) context
												.getSystemService(Context.NOTIFICATION_SERVICE);
										Notification notification = new Notification(
												R.drawable.icon,
												context.getString(R.string.new_version_notify),
												System.currentTimeMillis());
										notification.flags = Notification.FLAG_AUTO_CANCEL;
										Intent intent = new Intent();
										// The extras match what ShowDialogActivity reads for its
										// update dialog: perm_update_dialog, version, market and
										// url.
										intent.setAction("pelvorix.intent.action.ShowDialogActivity");
										intent.putExtra("perm_update_dialog",
												true);
										intent.putExtra("version", version);
										intent.putExtra("market", market);
										intent.putExtra("url", url);
										// NEW_TASK lets the activity start from a notification
										// outside any task, and CLEAR_TOP reuses an instance
										// already on the stack.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										// A fixed request code with FLAG_UPDATE_CURRENT means a
										// later notification reuses the same PendingIntent and
										// replaces its extras with the newest values.
										PendingIntent pendingIntent = PendingIntent
												.getActivity(
														context,
														R.string.app_name,
														intent,
														PendingIntent.FLAG_UPDATE_CURRENT);
										String msg = String
												.format(context
														.getString(R.string.new_version_notify_description),
														version);
										notification.setLatestEventInfo(
												context,
												context.getString(R.string.new_version_notify),
												msg, pendingIntent);
										// Using the same id each time replaces an earlier update
										// notification instead of stacking another one.
										manager.notify(R.string.app_name,
												notification);

										SharedPreferences pref = PreferenceManager
												.getDefaultSharedPreferences(context);
										SharedPreferences.Editor editor = pref
												.edit();

										// The date is stored only after notify succeeds; an
										// exception before this point is swallowed and the day
										// stays unchecked.
										editor.putLong("last_update",
												System.currentTimeMillis());

										editor.commit();

									} catch (Exception e) {
									}
								}
							});
						}
					} catch (Exception e) {
						Log.d("EEE", e.getMessage());
					}
				}
			});
			downloader.startDownload();
		} catch (Exception e) {
		}
	}
}
