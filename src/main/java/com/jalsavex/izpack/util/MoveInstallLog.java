package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelAction;
import com.izforge.izpack.installer.PanelActionConfiguration;
import com.izforge.izpack.util.AbstractUIHandler;

import java.io.File;

/**
 * Moves the panel log file, held in the attribute processPanelLogFile, into the directory held in
 * the variable LOGDIR_PATH and keeps its file name.
 */
public class MoveInstallLog implements PanelAction {

    
	@Override
	public void executeAction(AutomatedInstallData idata, AbstractUIHandler ah) {
		try {
			File logFile = (File)idata.getAttribute("processPanelLogFile");
			File logDir = new File(idata.getVariable("LOGDIR_PATH"));
			if (logFile != null) {
				File newLogFile = new File(logDir, logFile.getName());
				// renameTo can fail, for example across file systems. processPanelLogFile changes
				// only on success, so on failure it still names the old file.
				if (logFile.renameTo(newLogFile)) {
					idata.setAttribute("processPanelLogFile", newLogFile);				
				}
				else {
					System.out.println("move failed: " + logFile.getAbsolutePath() + "->" + newLogFile.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initialize(PanelActionConfiguration pac) {
	}
}
