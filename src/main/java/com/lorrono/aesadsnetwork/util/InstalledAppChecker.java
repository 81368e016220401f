/*
 * Asks PackageManager for a package's info; success means installed, and NameNotFoundException
 * means not installed.
 */
package com.lorrono.aesadsnetwork.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstalledAppChecker {

	public static boolean isAppInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}
}
