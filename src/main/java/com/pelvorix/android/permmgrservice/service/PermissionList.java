/*
 * Holds the fixed table of permissions the manager offers, with each PermissionItem linking a key
 * to its display strings and the Android permission involved. All entries share the default
 * catalog, and the key constants are the strings stored in each item and emitted under "key" by
 * getJson.
 */
package com.pelvorix.android.permmgrservice.service;

import com.pelvorix.android.permmgrservice.R;

public class PermissionList {
	static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

	/**
	 * Marks an entry that no manifest permission backs, such as notifications; because it is not
	 * null, getJson emits "-" for it rather than "".
	 */
	public static final String PERMISSION_NONE = "-";
	public static final String KEY_GET_DEVICE_ID = "deviceid";
	public static final String KEY_GET_MAC_ADDRESS = "mac_address";
	public static final String KEY_READ_CONTACT = "read_contact";

	public static final String KEY_GET_ANDROID_ID = "androidid";
	public static final String KEY_GET_LOCATION = "location";

	public static final String KEY_READ_SMS_PERM = "read_sms_perm";
	public static final String KEY_SEND_SMS_PERM = "send_sms_perm";
	public static final String KEY_MAKE_PHONE_CALL = "phone_call";

	public static final String KEY_NOTIFICATION = "notification";

	/**
	 * The entries serve as templates: use clone to get a per-package disabled state rather than
	 * changing them in place. The device-id and MAC entries both map to READ_PHONE_STATE, so a
	 * permission name can back several keys and cannot be used as a unique lookup.
	 */
	static PermissionItem items[] = new PermissionItem[] {
			new PermissionItem(R.string.catalog_default, KEY_GET_DEVICE_ID,
					R.string.disable_getDeviceId,
					R.string.disable_getDeviceId_description,
					android.Manifest.permission.READ_PHONE_STATE),

			new PermissionItem(R.string.catalog_default, KEY_GET_MAC_ADDRESS,
					R.string.disable_getMacAddress,
					R.string.disable_getMacAddress_description,
					android.Manifest.permission.READ_PHONE_STATE),

			new PermissionItem(R.string.catalog_default, KEY_READ_CONTACT,
					R.string.disable_read_contact,
					R.string.disable_read_contact_description,
					android.Manifest.permission.READ_CONTACTS),

			new PermissionItem(R.string.catalog_default, KEY_READ_SMS_PERM,
					R.string.disable_read_sms,
					R.string.disable_read_sms_description,
					android.Manifest.permission.READ_SMS),

			new PermissionItem(R.string.catalog_default, KEY_SEND_SMS_PERM,
					R.string.disable_send_sms,
					R.string.disable_send_sms_description,
					android.Manifest.permission.SEND_SMS),

			new PermissionItem(R.string.catalog_default, KEY_MAKE_PHONE_CALL,
					R.string.disable_make_phone_call,
					R.string.disable_make_phone_call_description,
					android.Manifest.permission.CALL_PHONE),

			new PermissionItem(R.string.catalog_default, KEY_NOTIFICATION,
					R.string.disable_notification,
					R.string.disable_notification_description, PERMISSION_NONE), };
}
