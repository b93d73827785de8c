/*
 * Holds two static lookup tables used by the app scan. One is the set of installer package names
 * counted as official markets. The other is the set of permission rules, each with a severity and
 * a string resource describing the risk. Both tables are filled once in the static initializer,
 * and ScanService reads them for every scanned app. A rule matches either one permission name or a
 * combination that must be fully present.
 */
package de.melverel.diagnostics.tests.software;

import de.melverel.diagnostics.R;

import java.util.HashSet;

public class ScanAppPermissions {
	/**
	 * ScanService compares the installer package name against this set; any installer not listed,
	 * including none, marks the app as non-market.
	 */
	final static HashSet<String> WHITELIST_MARKET_APPS = new HashSet<String>();
	/**
	 * BadPermission does not override equals or hashCode, so this set holds every added entry by
	 * identity, and its iteration order is unspecified.
	 */
	final static HashSet<BadPermission> BAD_PERMISSIONS = new HashSet<ScanAppPermissions.BadPermission>();
	static {
		WHITELIST_MARKET_APPS.add("com.android.vending");
		WHITELIST_MARKET_APPS.add("com.amazon.venezia");	
		WHITELIST_MARKET_APPS.add("com.sec.android.app.samsungapps");
		
		BAD_PERMISSIONS.add(new BadPermission(BadPermission.TYPE_LOW, "android.permission.GET_ACCOUNTS", R.string.APPS_PERMISSIONS_DESCRIPTION_GET_ACCOUNTS));
		BAD_PERMISSIONS.add(new BadPermission(BadPermission.TYPE_LOW, "android.permission.MANAGE_ACCOUNTS", R.string.APPS_PERMISSIONS_DESCRIPTION_MANAGE_ACCOUNTS));
		BAD_PERMISSIONS.add(new BadPermission(BadPermission.TYPE_MEDIUM, "android.permission.WRITE_SETTINGS", R.string.APPS_PERMISSIONS_DESCRIPTION_WRITE_SETTINGS));
		BAD_PERMISSIONS.add(new BadPermission(BadPermission.TYPE_MEDIUM, "android.permission.ACCESS_FINE_LOCATION", R.string.APPS_PERMISSIONS_DESCRIPTION_FINE_LOCATION));
		BAD_PERMISSIONS.add(new BadPermission(BadPermission.TYPE_MEDIUM, "android.permission.WRITE_APN_SETTINGS", R.string.APPS_PERMISSIONS_DESCRIPTION_WRITE_APN_SETTINGS));
		BAD_PERMISSIONS.add(new BadPermission(BadPermission.TYPE_HIGH, "android.permission.CALL_PHONE", R.string.APPS_PERMISSIONS_DESCRIPTION_PHONE_CALLS));
		BAD_PERMISSIONS.add(new BadPermission(BadPermission.TYPE_HIGH, "android.permission.DISABLE_KEYGUARD", R.string.APPS_PERMISSIONS_DESCRIPTION_DISABLE_KEYGUARD));
		BAD_PERMISSIONS.add(new BadPermission(BadPermission.TYPE_HIGH, "android.permission.USE_CREDENTIALS", R.string.APPS_PERMISSIONS_DESCRIPTION_USE_CREDENTIALS));
		BAD_PERMISSIONS.add(new BadPermission(BadPermission.TYPE_CRITICAL, "android.permission.ACCESS_SUPERUSER", R.string.APPS_PERMISSIONS_DESCRIPTION_ACCESS_SUPERUSER));
		// This entry matches only when an app requests both SMS permissions; either one alone adds
		// nothing.
		BAD_PERMISSIONS.add(new BadPermission(BadPermission.TYPE_HIGH, new String[]{"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS"}, R.string.APPS_PERMISSIONS_DESCRIPTION_SEND_SMS_RECEIVE_SMS));
	}

	/**
	 * A rule has either a single name or a combination array, and the other field is null;
	 * ScanService checks combination first to decide which form it is.
	 */
	public static class BadPermission {
		/**
		 * Severity levels run from 0 for LOW up to 3 for CRITICAL.
		 */
		public static final int
			TYPE_LOW = 0,
			TYPE_MEDIUM = 1,
			TYPE_HIGH = 2,
			TYPE_CRITICAL = 3;

		public final int type;
		public final String name;
		public final String[] combination;
		/**
		 * String resource id that ScanService resolves with getString and adds to the app's list
		 * of bad permissions when the rule matches.
		 */
		public final int descriptionResId;

		public BadPermission(int type, String name, int descriptionResId) {
			this.type = type;
			this.name = name;
			this.combination = null;
			this.descriptionResId = descriptionResId;
		}
		public BadPermission(int type, String[] combination, int descriptionResId) {
			this.type = type;
			this.name = null;
			this.combination = combination;
			this.descriptionResId = descriptionResId;
		}
	}
}
