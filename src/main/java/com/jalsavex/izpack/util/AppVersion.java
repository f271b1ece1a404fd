package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The version of the application being installed, IzPack's variable APP_VER.
 */
public class AppVersion {

	private String	version;

	public AppVersion(AutomatedInstallData idata) {
		version = idata.getVariable("APP_VER");
	}

	/**
	 * Compares the dot-separated parts as numbers from left to right; a missing part counts as 0.
	 * For example, 1.7.4150 is greater than 1.7 and less than 1.10.
	 */
	public boolean versionIsEqualOrGreaterThan(String otherVersion) {
		if (version == null) {
			return false;
		}
		String[] parts = version.split("\\.");
		String[] otherParts = otherVersion.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			long diff = getPart(parts, i) - getPart(otherParts, i);
			if (diff != 0) {
				return diff > 0;
			}
		}
		return true;
	}

	// Only the digits that begin a part count: "4150-SNAPSHOT" is 4150.
	private long getPart(String[] parts, int i) {
		Matcher m = Pattern.compile("^\\d+").matcher(i < parts.length ? parts[i] : "");
		return m.find() ? Long.parseLong(m.group()) : 0;
	}
}
