/*
 * Runs the configuration jobs on files in a temporary data directory and checks the rewritten
 * files, the lines sent to the panel and the log file. A dynamic proxy implements the handler
 * interface and collects each logOutput line. setUp points APPDATA_PATH at the parent of config,
 * the install path at a folder with a space in its name, and the log attribute at a file in the
 * temporary root.
 */
package com.jalsavex.izpack.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.jalsavex.izpack.InstallDataTestBase;
import com.jalsavex.izpack.util.MoveInstallLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the ProcessPanel jobs as IzPack does: run(handler, args) on the data in APPDATA_PATH/config.
 */
public class ProcessJobsTest extends InstallDataTestBase {

	private final List<String>				lines	= new ArrayList<String>();
	/**
	 * Every proxy method returns null; only logOutput is recorded, with its first argument as the
	 * line.
	 */
	private final AbstractUIProcessHandler	handler	= (AbstractUIProcessHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AbstractUIProcessHandler.class }, (proxy, method, args) -> {
				if (method.getName().equals("logOutput")) {
					lines.add((String) args[0]);
				}
				return null;
			});
	private File							config;
	private File							logFile;

	@Before
	public void setUp () throws Exception {
		config = tmp.newFolder("data", "config");
		logFile = new File(tmp.getRoot(), "install.log");
		idata.setVariable("APPDATA_PATH", config.getParent());
		// The space in "Program Files" lets the factory.ini test expect it written as %20.
		idata.setInstallPath(new File(tmp.getRoot(), "Program Files/scheduler").getPath());
		idata.setVariable("APP_VER", "1.7.4150");
		idata.setVariable("installMode", "update");
		// With this attribute set, writeLogFile appends here instead of creating a timestamped
		// file in java.io.tmpdir.
		idata.setAttribute("processPanelLogFile", logFile);
	}

	@Test
	public void schedulerXmlGetsThePluginsFromVersion1_7_4150 () throws Exception {
		// The umlaut in spooler_id checks that UTF-8 text survives the rewrite; the tmp file is
		// expected to be gone afterwards.
		File schedulerXml = write(new File(config, "scheduler.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><spooler><config port=\"4444\" spooler_id=\"Z\u00fcrich\"/></spooler>");
		File tmpXml = write(new File(config, "tmp_scheduler.xml"), "<spooler><config/></spooler>");
		assertTrue(new ConfigureSchedulerXml().run(handler, new String[0]));
		String xml = read(schedulerXml);
		assertTrue(xml.contains("<allowed_host host=\"localhost\" level=\"all\"/>"));
		assertTrue(xml.contains("webservice.WebServicePlugin"));
		assertTrue(xml.contains("url_path=\"/scheduler_home/\""));
		assertTrue(xml.contains("spooler_id=\"Z\u00fcrich\""));
		assertTrue(lines.contains("... append security plugin"));
		assertTrue(read(logFile).contains("... append security plugin"));
		assertFalse(tmpXml.exists());

		// One build below 1.7.4150, the rewritten file must hold no plugin element.
		idata.setVariable("APP_VER", "1.7.4149");
		write(schedulerXml, "<spooler><config/></spooler>");
		assertTrue(new ConfigureSchedulerXml().run(handler, new String[0]));
		assertFalse(read(schedulerXml).contains("plugin java_class"));
	}

	@Test
	public void factoryIniTakesOnlyTheUpdateKeysInUpdateMode () throws Exception {
		// In update mode the expected merge keeps mail_on_error from the old file, takes html_dir
		// and the new log_dir from the tmp file, joins the first class_path with the new one by
		// ":", leaves the second, and appends the log4j option to the old options.
		File factoryIni = write(new File(config, "factory.ini"), "[spooler]\nhtml_dir = old\nmail_on_error = yes\n\n[java]\nclass_path = /lib/a.jar\nclass_path = /lib/c.jar\noptions = -Xmx1g\n");
		File tmpIni = write(new File(config, "tmp_factory.ini"),
				"[spooler]\nhtml_dir = new\nmail_on_error = no\nlog_dir = logs\n[java]\nclass_path = /lib/b.jar\noptions =\n[smtp]\nmail.smtp.port = 25\n");
		assertTrue(new ConfigureFactoryIni().run(handler, new String[] { "-t" }));
		String ini = read(factoryIni);
		assertTrue(ini.contains("html_dir = new"));
		assertTrue(ini.contains("mail_on_error = yes"));
		assertTrue(ini.contains("log_dir"));
		assertTrue(ini.contains("class_path = /lib/a.jar:/lib/b.jar"));
		assertTrue(ini.contains("class_path = /lib/c.jar"));
		assertTrue(ini.contains("-Xmx1g -Dlog4j.configuration=\"file:///" + tmp.getRoot().getPath().substring(1) + "/Program%20Files/scheduler/lib/log4j.properties\""));
		assertTrue(ini.contains("[smtp]"));
		assertTrue(tmpIni.exists());

		idata.setVariable("installMode", "install");
		lines.clear();
		// In install mode the tmp values replace the old ones, no line reaches the panel, and the
		// tmp file is expected to be deleted.
		assertTrue(new ConfigureFactoryIni().run(handler, new String[] { "-s" }));
		assertTrue(read(factoryIni).contains("mail_on_error = no"));
		assertEquals(0, lines.size());
		assertFalse(tmpIni.exists());
	}

	@Test
	public void webXmlGetsTheRestServiceOnce () throws Exception {
		File webXml = write(new File(config, "web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">"
				+ "<servlet><servlet-name>a</servlet-name></servlet><servlet-mapping><servlet-name>a</servlet-name></servlet-mapping><welcome-file-list/></web-app>");
		assertTrue(new ConfigureWebXml().run(handler, new String[0]));
		String xml = read(webXml);
		assertFalse(xml.contains("xmlns=\"\""));
		assertTrue(xml.indexOf("<servlet-name>a</servlet-name>") < xml.indexOf("<servlet-class>com.sun.jersey.spi.container.servlet.ServletContainer"));
		assertTrue(xml.indexOf("<url-pattern>/rest/*</url-pattern>") < xml.indexOf("<welcome-file-list/>"));
		assertTrue(xml.indexOf("</servlet>\n") < xml.indexOf("<servlet-mapping>"));

		// A second run finds the service and must leave the file unchanged byte for byte.
		assertTrue(new ConfigureWebXml().run(handler, new String[0]));
		assertTrue(lines.contains("... nothing to do"));
		assertEquals(xml, read(webXml));

		// a servlet that scans several packages, the REST service's among them
		write(webXml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><web-app><servlet><init-param><param-name>com.sun.jersey.config.property.packages</param-name>"
				+ "<param-value>com.x; com.jalsavex.auth.rest</param-value></init-param></servlet></web-app>");
		// The param-value lists two packages separated by "; ", and the run must still find
		// com.jalsavex.auth.rest among them.
		lines.clear();
		assertTrue(new ConfigureWebXml().run(handler, new String[0]));
		assertTrue(lines.contains("... nothing to do"));
	}

	@Test
	public void removeCommentsKeepsASingleSlash () throws Exception {
		assertEquals("dir = /usr/local" + System.getProperty("line.separator"),
				new ConfigureFactoryIni().removeComments(new BufferedReader(new StringReader("dir = /usr/local\n// note\n/* block */\n"))));
	}

	@Test
	public void aNewInstallationRenamesTheTmpFile () throws Exception {
		write(new File(config, "tmp_web.xml"), "<web-app/>");
		assertTrue(new ConfigureWebXml().run(handler, new String[0]));
		// Without a web.xml, the tmp file's content becomes web.xml, followed by a line separator.
		assertEquals("<web-app/>" + System.getProperty("line.separator"), read(new File(config, "web.xml")));
		assertFalse(new File(config, "tmp_web.xml").exists());
	}

	@Test
	public void aFailingJobReturnsFalse () throws Exception {
		write(new File(config, "scheduler.xml"), "<spooler>");
		// An unclosed root makes the parse fail: the job returns false, the panel gets a failure
		// line, and the log file gets the exception's trace.
		assertFalse(new ConfigureSchedulerXml().run(handler, new String[0]));
		assertTrue(lines.contains("... configuration failed"));
		assertTrue(read(logFile).contains("SAXParseException"));
	}

	@Test
	public void theLogFileMovesToTheLogDirectory () throws Exception {
		// With the attribute cleared, the first logged line creates Install_V<APP_VER>_<14-digit
		// timestamp>.log in java.io.tmpdir.
		idata.setAttribute("processPanelLogFile", null);
		write(new File(config, "tmp_web.xml"), "<web-app/>");
		new ConfigureWebXml().run(handler, new String[0]);
		File tmpLog = (File) idata.getAttribute("processPanelLogFile");
		assertEquals(new File(System.getProperty("java.io.tmpdir")), tmpLog.getParentFile());
		assertTrue(tmpLog.getName().matches("Install_V1\\.7\\.4150_\\d{14}\\.log"));

		File logDir = tmp.newFolder("logs");
		idata.setVariable("LOGDIR_PATH", logDir.getPath());
		// MoveInstallLog is expected to move that file into LOGDIR_PATH and point the attribute at
		// its new place.
		new MoveInstallLog().executeAction(idata, null);
		File movedLog = new File(logDir, tmpLog.getName());
		assertEquals(movedLog, idata.getAttribute("processPanelLogFile"));
		assertTrue(read(movedLog).contains("|   Configuration of ./config/web.xml"));
		assertFalse(tmpLog.exists());
	}
}
