/*
 * Sets the CommonAppData variable and user details before later panels use them. On Windows the
 * value comes from the registry, first Shell Folders and then User Shell Folders, with %NAME%
 * placeholders expanded. If that fails it comes from ProgramData, and then from ALLUSERSPROFILE
 * joined with the last name in APPDATA. On other systems it sets USER_NAME and USER_HOME instead,
 * and CommonAppData falls back to USER_HOME. Finally HOST_NAME replaces "localhost" in several
 * host variables and rebuilds schedulerId.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelAction;
import com.izforge.izpack.installer.PanelActionConfiguration;
import com.izforge.izpack.util.AbstractUIHandler;
import com.izforge.izpack.util.IoHelper;
import com.izforge.izpack.util.OsVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetCommonAppData implements PanelAction {

	@Override
	public void executeAction(AutomatedInstallData idata, AbstractUIHandler ah) {
		String strCommonAppData = null;
		
		// Every registry step swallows its exceptions, so a failure only leads on to the
		// environment fallbacks.
		if (OsVersion.IS_WINDOWS) {					
			try {
				WindowsRegistry winReg = new WindowsRegistry();						
				try {
					// Deleting old uninstall keys is best effort, and failure does not stop the
					// lookup.
					winReg.deleteOldUninstallKeys();
				} catch (Exception e) {}

				String commonAppData = null;
				try {
					commonAppData = winReg.readString("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common AppData");
				} catch (Exception e) { } 

				try {
		            // User Shell Folders is read only when Shell Folders gave no value.
		            if (commonAppData == null) {			        
		                commonAppData = winReg.readString("HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders", "Common AppData");
		            }
				} catch (Exception e) {}

				if (commonAppData != null) {
					strCommonAppData = substituteEnvVars(commonAppData);
				}
			}
			catch(Exception e) {}

			if (strCommonAppData == null) {
			    String strProgramData = substituteEnvVars(IoHelper.getenv("ProgramData"));
			    if (strProgramData != null) {
	                strCommonAppData = strProgramData;
			    } 
			    else {
			        String strAppData        = substituteEnvVars(IoHelper.getenv("APPDATA"));
			        String strAllUsersProfile = substituteEnvVars(IoHelper.getenv("ALLUSERSPROFILE"));
			        if (strAppData != null && strAllUsersProfile != null) {
			            strCommonAppData = strAllUsersProfile + File.separator + new File(strAppData).getName();
			        }
			    }
			}
		}			
		else {
			String sudoUser = IoHelper.getenv("SUDO_USER");
			String sudoHome = IoHelper.getenv("HOME");
			String suUser = IoHelper.getenv("USER");
			// A non-empty SUDO_USER wins over USER. If neither is set, USER_NAME keeps any earlier
			// value, and that value drives the passwd lookup.
			if (sudoUser != null && sudoUser.length() > 0)   suUser = sudoUser;
			if (suUser != null && suUser.length() > 0)	idata.setVariable("USER_NAME", suUser);
			
			File passWd = new File("/etc/passwd");
	        if (passWd.canRead()) {
	        	try {
	    			// A matching home entry in passwd replaces HOME, and any read error leaves
	    			// HOME in place.
	    			String home = getHomeDirFromPasswd(passWd, idata.getVariable("USER_NAME"));
	    			if (home != null) {
	    				sudoHome = home;
	    			}
	        	} catch(Exception e) {}
	        }				
			// USER_HOME can end up null when HOME is unset and no passwd line matches.
			idata.setVariable("USER_HOME", sudoHome);
		}				

		// On Windows USER_HOME is not set by this action, so this fallback uses whatever value the
		// variable already holds.
		if (strCommonAppData == null) {
		    strCommonAppData = idata.getVariable("USER_HOME");
		}
		
		idata.setVariable("CommonAppData", strCommonAppData);

		// replace localhost in host variables and set schedulerId
		setLocalHostVars(idata);
	}
	

	@Override
	public void initialize(PanelActionConfiguration pac) {}

	/**
	 * Expands each %NAME% from the environment and leaves unknown names as they are. Example: with
	 * SystemDrive "C:", "%SystemDrive%\Data" becomes "C:\Data".
	 */
	private String substituteEnvVars(String val) {
	    if (val == null) return null;
		String haystack = val;

		// get all environment variables from a string ( like %WINDIR%)
		Pattern p = Pattern.compile("%([^%]+)%");
		Matcher m = p.matcher(haystack);

		String replacement = null;
		// Matches are taken from the unchanged haystack, so an inserted value is never scanned
		// again for placeholders.
		while (m.find()) {
			replacement = IoHelper.getenv(m.group(1));
			if (replacement != null) {
				replacement = replacement.replace('\\', '\000'); // avoid being removed if a environment vars is like C:\HOT
				val = val.replaceFirst(Pattern.quote(m.group(0)), replacement).replace('\000', '\\');
			}
		}
		return (val);
	}

	// get home dir from /etc/passwd
	private String getHomeDirFromPasswd(File passWd, String user) throws FileNotFoundException, IOException {
		BufferedReader in = new BufferedReader(new FileReader(passWd));
		String str = "";
		String home = null;

		// The first line that starts with "user:" wins, and its sixth colon field is the home
		// directory. For example, "u:x:1000:1000::/home/u:/bin/sh" gives "/home/u". A line with
		// six or fewer fields gives null.
		while ((str = in.readLine()) != null) {
			str = str.trim();
			if (str.startsWith(user + ":")) {
				String[] strArr = str.split(":");
				if (strArr.length > 5)	home = strArr[5];
				break;
			}
		}
		
		in.close();
		return home;
	}

	// replace localhost with HOST_NAME in host variables and set schedulerId to HOST_NAME[_schedulerPort]
	private void setLocalHostVars(AutomatedInstallData idata) {
		String localhostVars[] = { "schedulerHost", "schedulerAllowedHost", "mailServer", "mailFrom", "databaseHost" };

		try {
			Properties varList = idata.getVariables();
			String propValue = null;
			String hostName = varList.getProperty("HOST_NAME");
			// Nothing is rewritten unless HOST_NAME is set and non-empty.
			if (hostName != null && hostName.length() > 0) {
				for (String localhostVar : localhostVars) {
					if (varList.containsKey(localhostVar)) {
						propValue = varList.getProperty(localhostVar);
						// Every occurrence is replaced, also inside longer values:
						// "admin@localhost" with HOST_NAME "h1" becomes "admin@h1".
						propValue = propValue.replaceAll("localhost", hostName);
						varList.setProperty(localhostVar, propValue);
					}
				}

				// schedulerId is rewritten only when it already exists. With HOST_NAME "h1" and
				// schedulerPort "4444" it becomes "h1_4444".
				if (varList.containsKey("schedulerId")) {
					propValue = hostName;
					if (varList.containsKey("schedulerPort")) {
						propValue += "_" + varList.getProperty("schedulerPort");
					}
					varList.setProperty("schedulerId", propValue);
				}
			}
		} catch (Exception e) {
		}
	}	
}
