/*
 * Hosts one dialog, chosen from the intent extras: "dlg" 1 shows the startup prompt, "dlg" 2 the
 * reboot prompt, and otherwise a true "perm_update_dialog" shows the new-version notice. With none
 * of these the activity finishes at once. Every button closes its dialog and finishes the
 * activity, and touching outside a dialog does not dismiss it.
 */
package com.pelvorix.android.permmgrservice.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvorix.android.permmgrservice.R;
import com.pelvorix.android.permmgrservice.util.Utils;

public class ShowDialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// "dlg" is checked first, so values 1 and 2 take priority over "perm_update_dialog"; a
		// missing extra defaults to 0 and falls through.
		int dlg = intent.getIntExtra("dlg", 0);
		if (dlg == 1) // esperm dlg
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is final so the OK handler can later read the checkbox from this same
			// inflated view.
			final View view = inflater.inflate(R.layout.startup_dialog, null);
			TextView text_view = view.findViewById(R.id.tip);
			String text = getString(R.string.startup_esperm_dlg_message);

			PackageManager manager = getPackageManager();
			boolean find = false;
			// 判断是否已经安装了es文件管理
			{
				try {
					// When the package is missing, NameNotFoundException is thrown and find stays
					// false, which adds the not-installed tip.
					PackageInfo info = manager.getPackageInfo(
							"com.pelvorix.android.pop", 0);
					if (info != null) {
						find = true;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			if (!find) {
				text += "\n\n" + getString(R.string.estring_not_installed_tip);
			}

			text_view.setText(text);

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(ShowDialogActivity.this);
			// The auto-start checkbox is made visible only when the count is above 3, so a count
			// of 3 leaves it as the layout defines it and 4 shows it.
			int userstart_count = pref.getInt("userstart", 0);
			if (userstart_count > 3) {
				CheckBox cBox = view.findViewById(R.id.checkBox_auto);
				cBox.setText(getString(R.string.auto_start));
				view.findViewById(R.id.checkBox_auto).setVisibility(View.VISIBLE);
			}
			AlertDialog dialog = new AlertDialog.Builder(ShowDialogActivity.this)
					.setView(view)
					.setTitle(getString(R.string.APP_NAME))
					.setNegativeButton(getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// The start is flagged as user-initiated. Because binding
										// is asynchronous, the dialog closes before the service
										// receives the transaction.
										PermServiceUtil.start(true);
										SharedPreferences pref = PreferenceManager
												.getDefaultSharedPreferences(ShowDialogActivity.this);
										CheckBox cBox = view.findViewById(R.id.checkBox_auto);
										// "autostart" is only ever set to true here; leaving the
										// box unchecked does not clear an earlier true.
										if (cBox.isChecked()) {
											SharedPreferences.Editor editor = pref
													.edit();
											editor.putBoolean("autostart", true);
											editor.commit();
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
									// Dismiss and finish run even after a RemoteException, so the
									// activity never stays open without its dialog.
									dialog.dismiss();
									finish();
								}
							})
					.setNeutralButton(getString(R.string.CANCEL),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if (dlg == 2) // reboot
		{
			AlertDialog dialog = new AlertDialog.Builder(ShowDialogActivity.this)
					.setTitle(getString(R.string.APP_NAME))
					.setMessage(getString(R.string.REBOOT_MESSAGE))
					.setNegativeButton(getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// When Utils.reboot reports false, a toast says the reboot
									// failed; the activity finishes either way.
									if (!Utils.reboot(ShowDialogActivity.this)) {
										Toast.makeText(
												ShowDialogActivity.this,
												getString(R.string.REBOOT_FAILED),
												Toast.LENGTH_SHORT).show();
									}
									finish();
									dialog.dismiss();
									finish();
								}
							})
					.setNeutralButton(getString(R.string.CANCEL),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if (intent.getBooleanExtra("perm_update_dialog", false)) // new version
		{
			// These extras arrive from the notification Updater builds, where market may be null.
			final String market = intent.getStringExtra("market");
			final String url = intent.getStringExtra("url");
			AlertDialog dialog = new AlertDialog.Builder(ShowDialogActivity.this)
					.setTitle(getString(R.string.new_version_notify))
					.setMessage(String.format(
							getString(R.string.new_version_notify_description),
							intent.getIntExtra("version", 0)))
					.setNegativeButton(getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// The market link is preferred. When market is null or
										// empty the url is used instead: with market "" and url
										// set, the url opens. Any failure to parse or open it is
										// caught so the dialog still closes.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri
												.parse(TextUtils.isEmpty(market) ? url : market)));
									} catch (Exception e) {
										e.printStackTrace();
									}
									dialog.dismiss();
									finish();
								}
							})
					.setNeutralButton(getString(R.string.CANCEL),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			finish();
		}
	}
}
