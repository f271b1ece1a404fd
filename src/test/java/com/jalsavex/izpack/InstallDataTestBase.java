/*
 * Before each test, empties the variables, the attributes the jobs and validators set, and the
 * pack lists of the single shared AutomatedInstallData; also offers UTF-8 file helpers.
 */
package com.jalsavex.izpack;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * IzPack allows one AutomatedInstallData a JVM: the tests share it and start from empty data.
 */
public abstract class InstallDataTestBase {

	/**
	 * Reuses the instance that already exists in the JVM, else creates the first one.
	 */
	protected static final AutomatedInstallData	idata	= (AutomatedInstallData.getInstance() != null) ? AutomatedInstallData.getInstance() : new AutomatedInstallData();

	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	@Before
	public void resetInstallData () {
		idata.getVariables().clear();
		for (String name : new String[] { "processPanelLogFile", "APPDATA_PATH", "foundInstallations" }) {
			idata.setAttribute(name, null);
		}
		idata.selectedPacks.clear();
		idata.availablePacks.clear();
	}

	protected static File write (File file, String content) throws IOException {
		// Creates any missing parent directories, so tests can write into paths that don't exist
		// yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected static String read (File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
