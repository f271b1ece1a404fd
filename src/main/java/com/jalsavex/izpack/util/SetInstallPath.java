/*
 * Builds the final install path and APPDATA_PATH and the values that depend on them. In update
 * mode with an APPDATA_PATH attribute, only subDir is appended to the install path. Otherwise the
 * lower-cased schedulerId, plus "-backup" for a backup cluster, is appended to both the install
 * path and the user path. Both paths are then canonicalized, and everything after that reads the
 * final values: nearest existing parents, file URL and URL-encoded forms, the web and managed pack
 * choice, LOGDIR_PATH and flags for existing config files.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelAction;
import com.izforge.izpack.installer.PanelActionConfiguration;
import com.izforge.izpack.util.AbstractUIHandler;
import com.izforge.izpack.util.OsVersion;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sets the install path, the APPDATA_PATH variable and variables derived from them.
 */
public class SetInstallPath implements PanelAction {

	@Override
	public void executeAction(AutomatedInstallData idata, AbstractUIHandler ah) {
		boolean updateMode = false;
		boolean installMode = false;
		boolean agentMode = false;
		
		String subDir = idata.getVariable("subDir");
		String numOfPrevInstallations = idata.getVariable("numOfPrevInstallations");
		String appDataPath = (String)idata.getAttribute("APPDATA_PATH");
		String userPath = idata.getVariable("UserPathPanelVariable");
		String schedulerId = idata.getVariable("schedulerId");
		String logDir = idata.getVariable("logDir");
		String clusterOptions = idata.getVariable("clusterOptions");
		// A backup cluster is recognized when "-backup" appears anywhere in clusterOptions.
		boolean isBackupCluster = (clusterOptions != null && clusterOptions.indexOf("-backup") > -1);
		String extInstallPath = "";

		idata.setAttribute("NoUserPathPanelVariable", false);
		// With no user path, the install path stands in for it, and NoUserPathPanelVariable
		// records that.
		if (userPath == null || userPath.length() == 0) {
			 idata.setAttribute("NoUserPathPanelVariable", true);
			 idata.setVariable("UserPathPanelVariable", idata.getInstallPath());
			 userPath = idata.getInstallPath();
		}

		if (numOfPrevInstallations == null)	numOfPrevInstallations = "0";
		
		if (idata.getVariable("installMode") != null) {			
			updateMode 	= idata.getVariable("installMode").equals("update");
			installMode = idata.getVariable("installMode").equals("install");
			agentMode   = idata.getVariable("installMode").equals("agent");
		}

        // When the user path equals the old APPDATA_PATH, ignoring case after normalizing, it
        // moves up one level. For example, both set to "/d/s1" give "/d", and with schedulerId
        // "s1" APPDATA_PATH again becomes "/d/s1".
        if ((installMode || agentMode) && appDataPath != null) {
            String appDataDir = normalizePath(appDataPath);
            String userDir    = normalizePath(userPath);
            if (appDataDir != null && userDir != null && appDataDir.equalsIgnoreCase(userDir)) {
                userPath = new File(userDir).getParent();
                idata.setVariable("UserPathPanelVariable", userPath);
            }
        }		
		
		if (schedulerId != null && schedulerId.length() > 0) {
			// Example: schedulerId "S1" on a backup cluster gives "/s1-backup".
			extInstallPath += File.separator + schedulerId.toLowerCase();
			if (isBackupCluster)
				extInstallPath += "-backup";
		}
		
		if (subDir != null && subDir.length() > 0) {
			subDir = File.separator + subDir;
		}
		else {
			subDir = "";
		}
		
		// Records the path before any suffix. In update mode with exactly one previous
		// installation, it is replaced by the path that includes subDir.
		idata.setAttribute("originalInstallPath", idata.getInstallPath());
		
		// Update mode without the APPDATA_PATH attribute takes the else branch as a fresh install
		// would.
		if (updateMode && appDataPath != null) {
			idata.setVariable("APPDATA_PATH", appDataPath);
			idata.setInstallPath(idata.getInstallPath()+subDir);
			if (numOfPrevInstallations.equals("1")) {
				idata.setAttribute("originalInstallPath", idata.getInstallPath());
			}
		}
		else	{			
			// Example: install "/opt/x", user "/home/u/x" and suffix "/s1" give "/opt/x/s1" and
			// APPDATA_PATH "/home/u/x/s1".
			idata.setInstallPath(idata.getInstallPath() + extInstallPath);						
			idata.setVariable("APPDATA_PATH", userPath + extInstallPath);
		}	

		idata.setInstallPath(normalizePath(idata.getInstallPath()));		
		idata.setVariable("APPDATA_PATH", normalizePath(idata.getVariable("APPDATA_PATH")));		
		idata.setVariable("UserPathPanelVariable", normalizePath(idata.getVariable("UserPathPanelVariable")));		
		idata.setAttribute("firstExistParentOfInstallPath", getFirstExistParentDir(idata.getInstallPath()));
		idata.setAttribute("firstExistParentOfAppDataPath", getFirstExistParentDir(idata.getVariable("APPDATA_PATH")));

		String schedulerHomeWithFileProtocol = idata.getInstallPath().replace('\\', '/').replaceFirst("^/","");
		schedulerHomeWithFileProtocol = "file:///" + schedulerHomeWithFileProtocol;
		idata.setVariable("schedulerHomeWithFileProtocol", schedulerHomeWithFileProtocol);
		setUrlEncodedSchedulerHome(idata);
		
		// Runs after the paths are final, since it checks directories under both of them.
		setHiddenPacks(idata);
		
		File objLogDir = new File(idata.getVariable("APPDATA_PATH"), "logs");				
		// On Unix the logDir variable must be set. The /var/log directory is chosen only for root
		// when APPDATA_PATH/logs is not yet a directory, and otherwise the logs directory under
		// APPDATA_PATH is used.
		if (OsVersion.IS_UNIX && logDir.startsWith("/var/log/")) {  // log directory below /var/log/ is used only by root
			if (!objLogDir.isDirectory() && System.getProperty("user.name").equals("root")) {
				idata.setVariable("LOGDIR_PATH", logDir);  // set preferred log directory
			}
			else {
				idata.setVariable("LOGDIR_PATH", objLogDir.getAbsolutePath());
			}
		}
		else {
			idata.setVariable("LOGDIR_PATH", objLogDir.getAbsolutePath());			
		}
		
		// These four flags are "yes" when the file under APPDATA_PATH/config is absent, and "no"
		// otherwise.
		File jettyXml = new File(idata.getVariable("APPDATA_PATH"), "config"+File.separator+"jetty.xml");
		if (jettyXml.exists()) {
			idata.setVariable("jettyXmlNotExists", "no");			
		}
		else {
			idata.setVariable("jettyXmlNotExists", "yes");
		}
		
		File webXml = new File(idata.getVariable("APPDATA_PATH"), "config"+File.separator+"web.xml");
		if (webXml.exists()) {
			idata.setVariable("webXmlNotExists", "no");			
		}
		else {
			idata.setVariable("webXmlNotExists", "yes");
		}

		File customCss = new File(idata.getVariable("APPDATA_PATH"), "config"+File.separator+"operations_gui"+File.separator+"custom.css");
		if (customCss.exists()) {
			idata.setVariable("customCssNotExists", "no");			
		}
		else {
			idata.setVariable("customCssNotExists", "yes");
		}		
		
	    File shiroIni = new File(idata.getVariable("APPDATA_PATH"), "config"+File.separator+"shiro.ini");
        if (shiroIni.exists()) {
            idata.setVariable("shiroIniNotExists", "no");           
        }
        else {
            idata.setVariable("shiroIniNotExists", "yes");
        }

	}

	@Override
	public void initialize(PanelActionConfiguration pac) {
	}
	

	/**
	 * Returns the canonical path. If that fails, a drive letter is upper-cased ("c:\x" becomes
	 * "C:\x") and the absolute path is returned. Null stays null.
	 */
	private String normalizePath(String path) {
	    if (path == null) return null;
		try {
			return new File(path).getCanonicalPath();
		}
		catch(Exception e) {			
			if (path.substring(1,2).equals(":")) {
				// make first char upper case
				path = path.substring(0, 1).toUpperCase() + path.substring(1);				
			}
			return new File(path).getAbsolutePath();
		}
	}
	
	private String getFirstExistParentDir(String dir) {
		return getFirstExistParentDir(new File(dir));
	}

	private String getFirstExistParentDir(File dir) {
		// Walks up until an existing directory is reached. That may be the path itself, and it is
		// null when no ancestor exists, such as on a missing drive.
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		return (dir == null) ? null : dir.getAbsolutePath();
	}


	/**
	 * URL-encodes the install path but restores slashes, spaces and a drive colon. For example,
	 * "C:/a b/ü" becomes "C:/a b/%C3%BC". When encoding changes nothing, the variable holds the
	 * literal "${SCHEDULER_HOME}".
	 */
	private void setUrlEncodedSchedulerHome(AutomatedInstallData idata) {
		String encodedInstallPath = "${SCHEDULER_HOME}";
		String installPath = idata.getInstallPath();
		installPath = installPath.replace('\\', '/');
	
		try {
			String encoded = URLEncoder.encode(installPath, "UTF-8").
				replaceAll("%2F", "/").
				replaceAll("\\+", " ").
				replaceFirst("^([a-zA-Z])%3A", "$1:");
			
			if (!encoded.equals(installPath)) {
				encodedInstallPath = encoded; 
			}
		} catch (UnsupportedEncodingException e) {}
		
		idata.setVariable("urlencodedSchedulerHome", encodedInstallPath);
	}
	
	
	/**
	 * Only hidden packs are handled. The web pack is selected when a "web" directory exists under
	 * the install path and the database pack is selected. The managed pack also needs
	 * config/live/sos/managed under APPDATA_PATH.
	 */
	private void setHiddenPacks(AutomatedInstallData idata) {
		File managedWeb = new File(idata.getInstallPath(), "web");
		File managedHotFolder = new File(idata.getVariable("APPDATA_PATH"), "config"+File.separator+"live"+File.separator+ "sos"+File.separator+"managed");

		boolean dbSupported = false;
		boolean managedWebExists = managedWeb.exists();
		boolean managedHotFolderExists = managedHotFolder.exists();
		
		for (Pack iPack : idata.availablePacks) {		
			if (iPack.id.equals("package.database") && idata.selectedPacks.contains(iPack)) {
				dbSupported = true;
				break;
			}
		}
		
		for (Pack iPack : idata.availablePacks) {			
			if (iPack.isHidden()) {
				if (iPack.id.equals("package.web")) {
					System.out.println("package.web");
					
					// Removing the pack first means it is listed at most once after a conditional
					// re-add.
					if (idata.selectedPacks.contains(iPack))  idata.selectedPacks.remove(iPack);

					idata.setVariable("installWeb", "no");
					if (managedWebExists && dbSupported) {
						idata.setVariable("installWeb", "yes");
						idata.selectedPacks.add(iPack);						
					}
					System.out.println("installWeb:" + idata.getVariable("installWeb") );
				}

				if (iPack.id.equals("package.managed")) {
					System.out.println("package.managed");
					
					if (idata.selectedPacks.contains(iPack))  idata.selectedPacks.remove(iPack);

					idata.setVariable("installManaged", "no");
					if (managedWebExists && dbSupported && managedHotFolderExists) {
						idata.setVariable("installManaged", "yes");
						idata.selectedPacks.add(iPack);						
					}
					System.out.println("installManaged:" + idata.getVariable("installManaged") );						
				}				
			}	
		}
	}
	
	
}
