/*
 * Describes one permission that can be toggled: resource ids for its catalog, name and
 * description, a key string, the Android permission it maps to and a disabled flag. getJson turns
 * the item into a map of strings with localized text.
 */
package com.pelvorix.android.permmgrservice.service;

import android.content.Context;

import com.pelvorix.android.permmgrservice.R;

import java.util.HashMap;
import java.util.Map;

public class PermissionItem {
	public int catalog;
	public String key;
	public int name;
	public int description;
	public String permisionName;
	public boolean disabled = false;

	public PermissionItem(int catalog, String key, int name, int description,
			String permission) {
		this.catalog = catalog;
		this.key = key;
		this.name = name;
		this.description = description;
		this.permisionName = permission;
	}

	/**
	 * Returns a copy with the given disabled flag, so a shared entry from PermissionList keeps its
	 * own flag unchanged.
	 */
	public PermissionItem clone(boolean disabled) {
		PermissionItem item = new PermissionItem(catalog, key, name,
				description, permisionName);
		item.disabled = disabled;
		return item;
	}

	/**
	 * Resource ids are resolved through context.getString and disabled becomes "1" or "0". A null
	 * permission becomes "", and catalog 0 falls back to catalog_default, so every value is a
	 * string.
	 */
	public Map getJson(Context context) {
		Map<String, String> json = new HashMap<String, String>();
		json.put("name", context.getString(name));
		json.put("key", key);
		json.put("description", context.getString(description));
		json.put("disable", disabled ? "1" : "0");
		json.put("permission", permisionName == null ? "" : permisionName);
		if (catalog != 0) {
			json.put("catalog", context.getString(catalog));
		} else {
			json.put("catalog", context.getString(R.string.catalog_default));
		}
		return json;
	}
}
