package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and deletes registry keys with Windows' own reg.exe. Used on Windows only.
 */
public class WindowsRegistry {

	private static final String	UNINSTALL_KEY	= "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";

	/**
	 * Returns the data of a string value as it stands, %VAR% included, or null when there is no
	 * such value.
	 */
	public String readString(String key, String valueName) throws Exception {
		Pattern p = Pattern.compile("^" + Pattern.quote(valueName) + "\\s+REG_(EXPAND_)?SZ\\s+(.*)$");
		for (String line : reg("query", key, "/v", valueName)) {
			Matcher m = p.matcher(line);
			if (m.find()) {
				return m.group(2);
			}
		}
		return null;
	}

	/**
	 * Deletes the uninstall keys "APP_NAME x" that IzPack wrote for versions other than APP_VER.
	 */
	public void deleteOldUninstallKeys() throws Exception {
		AutomatedInstallData idata = AutomatedInstallData.getInstance();
		String prefix = idata.getVariable("APP_NAME") + " ";
		String current = prefix + idata.getVariable("APP_VER");
		for (String line : reg("query", UNINSTALL_KEY)) {
			String name = line.substring(line.lastIndexOf('\\') + 1);
			if (line.startsWith("HKEY_") && name.startsWith(prefix) && !name.equals(current)) {
				reg("delete", UNINSTALL_KEY + "\\" + name, "/f");
			}
		}
	}

	private List<String> reg(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("reg");
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		List<String> lines = new ArrayList<String>();
		String line;
		while ((line = in.readLine()) != null) {
			lines.add(line.trim());
		}
		in.close();
		process.waitFor();
		return lines;
	}
}
