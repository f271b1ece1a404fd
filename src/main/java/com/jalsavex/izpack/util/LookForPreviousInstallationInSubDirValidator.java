/*
 * Checks that a chosen subdirectory holds a usable previous installation. If the attribute
 * foundInstallations lists exactly one installation, its directory name becomes subDir and the
 * data is accepted at once. Otherwise a non-empty subDir is searched with
 * LookForPreviousInstallation, and the launchScheduler variable is put back afterwards. Unless
 * withRestartJS is "false", HostPortValidator and then AccessValidator must pass. On success the
 * variables subDir.0 to subDir.99 are removed. errorMessageId is the shared state: it is reset on
 * each call, set on each failure path, and read through getErrorMessageId once validateData has
 * returned ERROR.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class LookForPreviousInstallationInSubDirValidator implements DataValidator {

	/**
	 * Message key for the most recent failure. It keeps its value between calls until validateData
	 * resets it.
	 */
	private String	errorMessageId;
	
	public LookForPreviousInstallationInSubDirValidator() {
		errorMessageId = "install.notexist.error";
	}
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
		// Reset here so a key from an earlier failed call is not reported after a later one.
		errorMessageId = "install.notexist.error";

		String subDir = idata.getVariable("subDir");
		List<File> foundInstallations = (List<File>)idata.getAttribute("foundInstallations");
		String launchScheduler =  idata.getVariable("launchScheduler");
		
		// The checks stay on when the variable is unset or holds anything other than "false" in
		// any letter case, such as "no".
		boolean withRestartJS = true;
		if (idata.getVariable("withRestartJS") != null && idata.getVariable("withRestartJS").equalsIgnoreCase("false")) {
			withRestartJS = false;
		} 

		// A single found installation returns OK here, so the search, the host/port and access
		// checks and the subDir.N cleanup are all skipped. For example, a File ending in "s1" sets
		// subDir to "s1".
		if (foundInstallations!= null && foundInstallations.size() == 1) {
			idata.setVariable("subDir", foundInstallations.get(0).getName());
			return Status.OK;				
		}
		
		
		if (subDir == null || subDir.length() == 0) {
			errorMessageId = "update.subdir.isempty";
			System.out.println(String.format("Please choose a subdirectory of %1$s!", idata.getInstallPath()));
			return Status.ERROR;			
		}

	
		boolean installationFound =false;
		boolean installationError = false;
		try {
			// run reports whether an installation was found. Any exception counts as incomplete
			// data, and its message is kept in installError, which is cleared to empty on success.
			installationFound= new LookForPreviousInstallation().run(idata, subDir);
			idata.setVariable("installError", "");
		} catch (Exception e) {
			System.out.println(e.getMessage());
			errorMessageId = e.getMessage();
			idata.setVariable("installError", e.getMessage());
			installationFound = false;
			installationError = true;
		}

		if (launchScheduler != null) {
			// restore the value, run() may have changed it
			idata.setVariable("launchScheduler", launchScheduler);
		}

		// The error check comes before the not-found check, so a failed search always reports the
		// incomplete key.
		if (installationError) {
			System.out.println(String.format("The data of the previous installation are incomplete under %1$s.", idata.getInstallPath()+subDir));
			errorMessageId = "install.incomplete.error";
			return Status.ERROR;			
		}

		if (!installationFound) {
			System.out.println(String.format("No Job Scheduler installations are found under %1$s.", idata.getInstallPath()+subDir));

			errorMessageId = "install.notexist.error";
			return Status.ERROR;			
		}
		
		// The host/port check runs first, and the key of the first validator that fails is copied.
		if (withRestartJS) {
			HostPortValidator hostPortValidator = new HostPortValidator();
			if (hostPortValidator.validateData(idata) == Status.ERROR) {
				errorMessageId = hostPortValidator.getErrorMessageId();
				return Status.ERROR;			
			}

			AccessValidator accessValidator = new AccessValidator();
			if (accessValidator.validateData(idata) == Status.ERROR) {
				errorMessageId = accessValidator.getErrorMessageId();
				return Status.ERROR;			
			}
		}

		// remove leftover subDir.N variables
		Properties vars = idata.getVariables();
		// Cleanup runs only on the success path and covers indices 0 to 99, so a key such as
		// subDir.100 stays.
		for (int i=0; i < 100; i++) { 
			if (vars.containsKey("subDir." + i)) {
				vars.remove("subDir." + i);
			}
		}

		return Status.OK;
	}

}
