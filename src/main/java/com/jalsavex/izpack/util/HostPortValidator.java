/*
 * Accepts the scheduler's host and port only when the host isn't blank and the port parses to a
 * number from 1 to 65535; otherwise it records which message to show and returns ERROR.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

/**
 * Checks the host and port of the scheduler that the update restarts.
 */
public class HostPortValidator implements DataValidator {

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
		String host = idata.getVariable("schedulerHost");
		if (host == null || host.trim().length() == 0) {
			errorMessageId = "scheduler.host.error";
			return Status.ERROR;
		}
		try {
			// A missing variable or text such as "44a" throws here and ends at the port error, as
			// does 65536.
			int port = Integer.parseInt(idata.getVariable("schedulerPort").trim());
			if (port >= 1 && port <= 65535) {
				return Status.OK;
			}
		} catch (Exception e) {}
		errorMessageId = "scheduler.port.error";
		return Status.ERROR;
	}
}
