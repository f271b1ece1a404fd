/*
 * Builds installations in a temporary install path the way IzPack leaves them, a serialized pack
 * list followed by the variables, and runs both validators on them. setUp selects update mode.
 * Each test checks the status, the message id, and what the validators copy into the install data:
 * numOfPrevInstallations, subDir, APPDATA_PATH and the scheduler variables.
 */
package com.jalsavex.izpack.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator.Status;
import com.jalsavex.izpack.InstallDataTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * The validators of TargetPanel and of the update's subDir panel, as IzPack calls them.
 */
public class ValidatorsTest extends InstallDataTestBase {

	private final LookForPreviousInstallationValidator			validator		= new LookForPreviousInstallationValidator();
	private final LookForPreviousInstallationInSubDirValidator	subDirValidator	= new LookForPreviousInstallationInSubDirValidator();
	private File												installPath;

	@Before
	public void setUp () throws Exception {
		installPath = tmp.newFolder("installations");
		idata.setInstallPath(installPath.getPath());
		idata.setVariable("installMode", "update");
	}

	// what IzPack leaves in an install path: the installed packs, then the variables
	private File addInstallation (String subDir, String schedulerPort, boolean withAppDataPath) throws Exception {
		File dir = new File(installPath, subDir);
		dir.mkdirs();
		Properties vars = new Properties();
		vars.setProperty("schedulerHost", "host");
		vars.setProperty("schedulerPort", schedulerPort);
		vars.setProperty("launchScheduler", "yes");
		if (withAppDataPath) {
			// The data directory is a real folder, since load rejects an APPDATA_PATH that isn't a
			// directory; leaving it out builds an incomplete installation.
			vars.setProperty("APPDATA_PATH", tmp.newFolder("data_" + subDir).getPath());
		}
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, AutomatedInstallData.INSTALLATION_INFORMATION)));
		// The empty list fills the slot of the installed packs, which load reads and drops before
		// reading the variables.
		out.writeObject(new ArrayList<Object>());
		out.writeObject(vars);
		out.close();
		return dir;
	}

	@Test
	public void anUpdateTakesTheOnlyInstallation () throws Exception {
		addInstallation("a", "4711", true);
		assertEquals(Status.OK, validator.validateData(idata));
		assertEquals("1", idata.getVariable("numOfPrevInstallations"));
		// A single installation is loaded at once: APPDATA_PATH as an attribute and the port as a
		// variable, and no subDir.0 is expected.
		assertEquals(new File(tmp.getRoot(), "data_a").getPath(), idata.getAttribute("APPDATA_PATH"));
		assertEquals("4711", idata.getVariable("schedulerPort"));
		assertNull(idata.getVariable("subDir.0"));

		// The subDir validator is expected to fill subDir with the only installation's name.
		assertEquals(Status.OK, subDirValidator.validateData(idata));
		assertEquals("a", idata.getVariable("subDir"));
	}

	@Test
	public void anUpdateNeedsACompleteInstallation () throws Exception {
		// An empty install path gives install.notexist.error and a count of 0.
		assertEquals(Status.ERROR, validator.validateData(idata));
		assertEquals("install.notexist.error", validator.getErrorMessageId());
		assertEquals("0", idata.getVariable("numOfPrevInstallations"));

		// Without APPDATA_PATH among the stored variables, the installation counts as incomplete.
		addInstallation("a", "4711", false);
		assertEquals(Status.ERROR, validator.validateData(idata));
		assertEquals("install.incomplete.error", validator.getErrorMessageId());

		// In install mode, neither a previous installation nor an existing path is needed.
		idata.setVariable("installMode", "install");
		assertEquals(Status.OK, validator.validateData(idata));
		idata.setInstallPath(new File(installPath, "none").getPath());
		assertEquals(Status.OK, validator.validateData(idata));
	}

	@Test
	public void theSubDirIsChosenAmongSeveralInstallations () throws Exception {
		addInstallation("a", "4711", true);
		addInstallation("b", "4712", true);
		assertEquals(Status.OK, validator.validateData(idata));
		assertEquals("2", idata.getVariable("numOfPrevInstallations"));
		// With two installations, nothing is loaded until a subDir is chosen.
		assertNull(idata.getAttribute("APPDATA_PATH"));

		idata.setVariable("subDir", "");
		assertEquals(Status.ERROR, subDirValidator.validateData(idata));
		assertEquals("update.subdir.isempty", subDirValidator.getErrorMessageId());
		idata.setVariable("subDir", "c");
		assertEquals(Status.ERROR, subDirValidator.validateData(idata));
		assertEquals("install.notexist.error", subDirValidator.getErrorMessageId());

		idata.setVariable("subDir", "b");
		// The panel's launchScheduler value is expected to survive loading b, even though b stores
		// yes.
		idata.setVariable("launchScheduler", "no");
		assertEquals(Status.OK, subDirValidator.validateData(idata));
		assertEquals(new File(tmp.getRoot(), "data_b").getPath(), idata.getAttribute("APPDATA_PATH"));
		assertEquals("4712", idata.getVariable("schedulerPort"));
		assertEquals("no", idata.getVariable("launchScheduler"));
	}

	@Test
	public void theRestartChecksStopBothValidators () throws Exception {
		// 65536 is one past the highest port number, so this installation fails the restart check.
		addInstallation("a", "65536", true);
		assertEquals(Status.ERROR, validator.validateData(idata));
		assertEquals("scheduler.port.error", validator.getErrorMessageId());

		addInstallation("b", "4712", true);
		assertEquals(Status.OK, validator.validateData(idata));
		idata.setVariable("subDir", "a");
		assertEquals(Status.ERROR, subDirValidator.validateData(idata));
		assertEquals("scheduler.port.error", subDirValidator.getErrorMessageId());

		// With withRestartJS set to "False", the port check is skipped and the bad port of a no
		// longer stops the validator.
		idata.setVariable("withRestartJS", "False");
		assertEquals(Status.OK, subDirValidator.validateData(idata));
	}

	@Test
	public void joeAndDashboardNeedWritablePaths () throws Exception {
		File file = write(new File(tmp.getRoot(), "file"), "");
		idata.setVariable("installMode", "joe");
		// A path below a plain file fails, because the first existing ancestor is that file, not a
		// directory.
		idata.setInstallPath(new File(file, "installation").getPath());
		assertEquals(Status.ERROR, validator.validateData(idata));
		assertEquals("access.installpath.error", validator.getErrorMessageId());

		idata.setInstallPath(installPath.getPath());
		// Once the install path passes, a data path below the file gives the data path's message
		// instead.
		idata.setVariable("APPDATA_PATH", new File(file, "data").getPath());
		assertEquals(Status.ERROR, validator.validateData(idata));
		assertEquals("access.appdatapath.error", validator.getErrorMessageId());
	}
}
