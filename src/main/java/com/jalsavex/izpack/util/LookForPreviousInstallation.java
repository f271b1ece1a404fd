package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Finds earlier installations below the install path. An earlier installation is a directory
 * holding IzPack's .installationinformation: the list of installed packs, then that installation's
 * variables.
 */
public class LookForPreviousInstallation {

	private static final String[]	schedulerVars	= { "schedulerId", "schedulerHost", "schedulerPort", "schedulerAllowedHost", "clusterOptions", "launchScheduler" };

	/**
	 * Looks at the subdirectories of the install path. Only a single found installation is loaded.
	 */
	public boolean run(AutomatedInstallData idata) throws Exception {
		List<File> foundInstallations = new ArrayList<File>();
		File[] dirs = new File(idata.getInstallPath()).listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				if (isInstallation(dir)) {
					idata.setVariable("subDir." + foundInstallations.size(), dir.getName());
					foundInstallations.add(dir);
				}
			}
		}
		idata.setAttribute("foundInstallations", foundInstallations);
		idata.setVariable("numOfPrevInstallations", String.valueOf(foundInstallations.size()));
		if (foundInstallations.size() == 1) {
			load(idata, foundInstallations.get(0));
		}
		return foundInstallations.size() > 0;
	}

	public boolean run(AutomatedInstallData idata, String subDir) throws Exception {
		File dir = new File(idata.getInstallPath(), subDir);
		if (!isInstallation(dir)) {
			return false;
		}
		load(idata, dir);
		return true;
	}

	private boolean isInstallation(File dir) {
		return new File(dir, AutomatedInstallData.INSTALLATION_INFORMATION).isFile();
	}

	// Takes the data directory and the scheduler's settings of the installation in dir.
	private void load(AutomatedInstallData idata, File dir) throws Exception {
		Properties vars;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, AutomatedInstallData.INSTALLATION_INFORMATION)));
			try {
				in.readObject(); // the installed packs
				vars = (Properties) in.readObject();
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			throw new Exception(String.format("The installation information of %1$s can't be read: %2$s", dir.getAbsolutePath(), e));
		}

		String appDataPath = vars.getProperty("APPDATA_PATH");
		if (appDataPath == null) {
			throw new Exception(String.format("The installation information of %1$s holds no APPDATA_PATH", dir.getAbsolutePath()));
		}
		if (!new File(appDataPath).isDirectory()) {
			throw new Exception(String.format("The data directory %2$s of %1$s doesn't exist", dir.getAbsolutePath(), appDataPath));
		}
		idata.setAttribute("APPDATA_PATH", appDataPath);
		for (String name : schedulerVars) {
			if (vars.getProperty(name) != null) {
				idata.setVariable(name, vars.getProperty(name));
			}
		}
	}
}
