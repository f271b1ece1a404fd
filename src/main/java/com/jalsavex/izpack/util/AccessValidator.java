package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

import java.io.File;

/**
 * Checks that the installer may write to the install path (with the chosen subDir) and to the data
 * directory.
 */
public class AccessValidator implements DataValidator {

	private String	errorMessageId;

	public String getErrorMessageId() {
		return errorMessageId;
	}

	public String getWarningMessageId() {
		return "install.notexist.warning";
	}

	public boolean getDefaultAnswer() {
		return false;
	}

	public Status validateData(AutomatedInstallData idata) {
		String installPath = idata.getInstallPath();
		String subDir = idata.getVariable("subDir");
		if (subDir != null && subDir.length() > 0) {
			installPath += File.separator + subDir;
		}
		if (!isWritable(installPath)) {
			errorMessageId = "access.installpath.error";
			return Status.ERROR;
		}

		String appDataPath = (String) idata.getAttribute("APPDATA_PATH");
		if (appDataPath == null) {
			appDataPath = idata.getVariable("APPDATA_PATH");
		}
		if (appDataPath != null && !isWritable(appDataPath)) {
			errorMessageId = "access.appdatapath.error";
			return Status.ERROR;
		}
		return Status.OK;
	}

	// A path that doesn't exist yet counts by its first existing parent.
	private boolean isWritable(String path) {
		File dir = new File(path).getAbsoluteFile();
		while (!dir.exists()) {
			dir = dir.getParentFile();
		}
		return dir.isDirectory() && dir.canWrite();
	}
}
