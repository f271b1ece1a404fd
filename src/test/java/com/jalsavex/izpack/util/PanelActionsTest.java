/*
 * Runs SetCommonAppData and SetInstallPath on the shared install data and checks the variables
 * they leave behind.
 */
package com.jalsavex.izpack.util;

import static org.junit.Assert.assertEquals;

import com.jalsavex.izpack.InstallDataTestBase;

import java.io.File;

import org.junit.Test;

/**
 * The actions of the settings panel and of InstallPanel, off Windows.
 */
public class PanelActionsTest extends InstallDataTestBase {

	@Test
	public void localhostAndTheSchedulerIdTakeTheHostName () {
		// The expected id joins host name and port with "_": srv1 and 4444 give srv1_4444, and
		// localhost gives way to HOST_NAME.
		idata.setVariable("HOST_NAME", "srv1");
		idata.setVariable("schedulerHost", "localhost");
		idata.setVariable("schedulerId", "scheduler");
		idata.setVariable("schedulerPort", "4444");
		new SetCommonAppData().executeAction(idata, null);
		assertEquals("srv1", idata.getVariable("schedulerHost"));
		assertEquals("srv1_4444", idata.getVariable("schedulerId"));
		assertEquals(idata.getVariable("USER_HOME"), idata.getVariable("CommonAppData"));
	}

	@Test
	public void theSchedulerIdExtendsANewInstallationAndAnUpdateKeepsItsData () throws Exception {
		// The canonical root keeps a symlinked temp directory from making the expected and actual
		// paths differ.
		File root = tmp.getRoot().getCanonicalFile();
		idata.setInstallPath(new File(root, "installations").getPath());
		idata.setVariable("UserPathPanelVariable", new File(root, "data").getPath());
		// The mixed-case id is expected in lower case as the subdirectory of both the install path
		// and the data path, with logDir below the data path.
		idata.setVariable("schedulerId", "Srv1_4444");
		idata.setVariable("installMode", "install");
		idata.setVariable("logDir", "logs");
		new SetInstallPath().executeAction(idata, null);
		assertEquals(new File(root, "installations/srv1_4444").getPath(), idata.getInstallPath());
		assertEquals(new File(root, "data/srv1_4444").getPath(), idata.getVariable("APPDATA_PATH"));
		assertEquals(new File(root, "data/srv1_4444/logs").getPath(), idata.getVariable("LOGDIR_PATH"));

		idata.setInstallPath(new File(root, "installations").getPath());
		idata.setVariable("installMode", "update");
		idata.setVariable("subDir", "old");
		// In update mode the expected paths come from subDir and the APPDATA_PATH attribute rather
		// than from schedulerId.
		idata.setAttribute("APPDATA_PATH", new File(root, "olddata").getPath());
		new SetInstallPath().executeAction(idata, null);
		assertEquals(new File(root, "installations/old").getPath(), idata.getInstallPath());
		assertEquals(new File(root, "olddata").getPath(), idata.getVariable("APPDATA_PATH"));
	}
}
