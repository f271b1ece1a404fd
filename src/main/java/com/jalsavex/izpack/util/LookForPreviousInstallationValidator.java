/*
 * Validates the install path according to the installMode variable, which defaults to "install"
 * when unset. LookForPreviousInstallation always searches the install path, and any exception is
 * recorded in installError. In "update" mode the search must succeed and find an installation.
 * When numOfPrevInstallations is "1" and withRestartJS is not "false", HostPortValidator and
 * AccessValidator must also pass. "joe" and "dashboard" modes need only AccessValidator, and other
 * modes accept whatever the search found. Every OK result first removes the variables subDir.0 to
 * subDir.99.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

import java.util.Properties;

public class LookForPreviousInstallationValidator implements DataValidator {

	private String	errorMessageId;
	
	public LookForPreviousInstallationValidator() {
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
		// Reset so that a key from an earlier call does not outlive it.
		errorMessageId = "install.notexist.error";
	
		AccessValidator accessValidator;
	
		boolean installationFound =false;
		boolean installationError = false;
		boolean withRestartJS = true;
		if (idata.getVariable("withRestartJS") != null && idata.getVariable("withRestartJS").equalsIgnoreCase("false")) {
			withRestartJS = false;
		}

		try {
			installationFound= new LookForPreviousInstallation().run(idata);
			idata.setVariable("installError", "");
		} catch (Exception e) {
			e.printStackTrace();
			errorMessageId = e.getMessage();			
			idata.setVariable("installError", e.getMessage());
			installationError = true;
		}
		
		String installMode = "install";
		if (idata.getVariable("installMode") != null)	installMode = idata.getVariable("installMode");
		
		// Outside update mode a failed or empty search does not block the panel, although
		// installError is still set.
		if (installMode.equals("update")) {
			if (installationError) {
				System.out.println(String.format("The data of the previous installation are incomplete under %1$s.", idata.getInstallPath()));
				errorMessageId = "install.incomplete.error";
				return Status.ERROR;
			}

			if (!installationFound) {
				System.out.println(String.format("No Job Scheduler installations are found under %1$s.", idata.getInstallPath()));			
				errorMessageId = "install.notexist.error";
				return Status.ERROR;			
			}

			// equals is called on the variable directly, so it must be set whenever update mode
			// finds an installation. With more than one previous installation, the host/port and
			// access checks are skipped.
			if (idata.getVariable("numOfPrevInstallations").equals("1") && withRestartJS) {
				HostPortValidator hostPortValidator = new HostPortValidator();			
				if (hostPortValidator.validateData(idata) == Status.ERROR) {
					errorMessageId = hostPortValidator.getErrorMessageId();
					return Status.ERROR;			
				}
				accessValidator = new AccessValidator();
				if (accessValidator.validateData(idata) == Status.ERROR) {
					errorMessageId = accessValidator.getErrorMessageId();
					return Status.ERROR;			
				}
			}
		}
		else if (installMode.equals("joe") || installMode.equals("dashboard")) {
			accessValidator = new AccessValidator();
			if (accessValidator.validateData(idata) == Status.ERROR) {
				errorMessageId = accessValidator.getErrorMessageId();
				return Status.ERROR;			
			}
		}
		
		// remove leftover subDir.N variables
		Properties vars = idata.getVariables();
		// Only indices 0 to 99 are cleared, and only when no check has failed.
		for (int i=0; i < 100; i++) { 
			if (vars.containsKey("subDir." + i)) {
				vars.remove("subDir." + i);
			}
		}
		
		return Status.OK;
	}

}
