/*
 * Opens ShowDialogActivity with the extras notifications use and presses its dialog's buttons: dlg
 * 1 is the start dialog, dlg 2 the reboot dialog, and perm_update_dialog the update dialog. In
 * every case BUTTON_NEGATIVE acts as OK and BUTTON_NEUTRAL as cancel, and either finishes the
 * activity. The service is bound first where a test checks whether the dialog started it.
 */
package com.pelvorix.android.permmgrservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvorix.android.permmgrservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowDialogActivityTest {

	static ShowDialogActivity open(Intent intent) {
		// setup takes the activity through create, start and resume, so the dialog is already
		// shown on return.
		return Robolectric.buildActivity(ShowDialogActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), ShowDialogActivity.class)).setup().get();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		// Idles the main looper so work the click posts, such as starting the service, is done
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void userStarts(int count) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("userstart", count).commit();
	}

	@Test
	public void startDialogOkStartsTheServiceAndStoresAutostart() throws Exception {
		IESPermMgrService service = Launch.bind();
		// Four earlier user starts and no client package installed: the tip gets the not-installed
		// text and the auto-start box is shown.
		userStarts(4);
		ShowDialogActivity activity = open(new Intent().putExtra("dlg", 1));
		TextView tip = dialog().findViewById(R.id.tip);
		assertEquals(activity.getString(R.string.startup_esperm_dlg_message) + "\n\n"
				+ activity.getString(R.string.estring_not_installed_tip), tip.getText().toString());
		CheckBox box = dialog().findViewById(R.id.checkBox_auto);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setChecked(true);

		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertTrue(service.isServiceAvalibale());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("autostart", false));
		// userstart goes from 4 to 5, and autostart comes from the checked box.
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(activity).getInt("userstart", 0));
	}

	@Test
	public void startDialogWithTheClientInstalledAndFewUserStartsAndCancel() throws Exception {
		IESPermMgrService service = Launch.bind();
		PackageInfo pop = new PackageInfo();
		pop.packageName = "com.pelvorix.android.pop";
		// With the client installed and only three user starts, the tip is the message alone and
		// the box is hidden; these cases do not separate which condition hides which part.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pop);
		userStarts(3);
		ShowDialogActivity activity = open(new Intent().putExtra("dlg", 1));
		assertEquals(activity.getString(R.string.startup_esperm_dlg_message),
				((TextView) dialog().findViewById(R.id.tip)).getText().toString());
		assertEquals(View.GONE, dialog().findViewById(R.id.checkBox_auto).getVisibility());

		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		// Cancel leaves the service unstarted.
		assertFalse(service.isServiceAvalibale());
	}

	@Test
	public void rebootDialogOkAsksForAReboot() {
		ShowDialogActivity activity = open(new Intent().putExtra("dlg", 2));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertEquals("android.intent.action.REBOOT", shadowOf(RuntimeEnvironment.getApplication())
				.getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void rebootDialogCancelOnlyCloses() {
		ShowDialogActivity activity = open(new Intent().putExtra("dlg", 2));
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void updateDialogOkOpensTheMarketLinkOrElseTheUrl() {
		Intent update = new Intent().putExtra("perm_update_dialog", true).putExtra("version", 7)
				.putExtra("url", "http://update.example/app.apk");
		// Only this run carries a market link; the second run shows that without one the url is
		// opened.
		ShowDialogActivity activity = open(new Intent(update).putExtra("market", "market://details?id=x"));
		// The message is the description with %d replaced by the version, 7.
		assertEquals(activity.getString(R.string.new_version_notify_description).replace("%d", "7"),
				shadowOf(dialog()).getMessage().toString());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=x", view.getDataString());

		activity = open(update);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("http://update.example/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
