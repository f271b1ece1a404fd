package com.jalsavex.izpack.process;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the ProcessPanel jobs. IzPack creates the class of each executeclass and calls run by
 * reflection; its result tells whether the job worked. Each line goes to the panel and to the log
 * file named by the attribute processPanelLogFile, which MoveInstallLog moves at the end.
 */
public abstract class ProcessHelper {
	protected AutomatedInstallData		idata;
	protected AbstractUIProcessHandler	handler;
	protected boolean					ok		= true;
	protected boolean					verbose	= true;
	protected String					newline	= System.getProperty("line.separator");

	public abstract boolean run (AbstractUIProcessHandler handler, String[] args) throws Exception;

	protected void log (String line) {
		show(line, line.length());
	}

	protected void log (String format, Object[] args) {
		log(Integer.MAX_VALUE, format, args);
	}

	/**
	 * The panel shows only the first width characters of the line; the log file gets it whole.
	 */
	protected void log (int width, String format, Object[] args) {
		String line = String.format(format, args);
		show(line, Math.min(width, line.length()));
	}

	/**
	 * Logs the message, the stack trace only to the log file, and marks the job as failed.
	 */
	protected void log (Exception e) {
		ok = false;
		log(e.getMessage() != null ? e.getMessage() : e.toString());
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		writeLogFile(trace.toString().trim());
	}

	protected void logOnlyToLogFile (String format, Object... args) {
		writeLogFile(String.format(format, args));
	}

	private void show (String line, int width) {
		if (verbose) {
			if (handler != null) {
				handler.logOutput(line.substring(0, width), false);
			}
			else {
				System.out.println(line.substring(0, width));
			}
		}
		writeLogFile(line);
	}

	// The log file is created in the temp directory by the first line of the first job.
	private void writeLogFile (String line) {
		try {
			File logFile = (File) idata.getAttribute("processPanelLogFile");
			if (logFile == null) {
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				logFile = new File(System.getProperty("java.io.tmpdir"), String.format("Install_V%1$s_%2$s.log", idata.getVariable("APP_VER"), timestamp));
				idata.setAttribute("processPanelLogFile", logFile);
			}
			FileWriter out = new FileWriter(logFile, true);
			out.write(line + newline);
			out.close();
		}
		catch (IOException e) {}
	}

	protected String repeat (char c, int count) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++) {
			s.append(c);
		}
		return s.toString();
	}

	/**
	 * The install path as it follows "file:///" in a file URL: "C:\Program Files\x" gives
	 * "C:/Program%20Files/x".
	 */
	protected String encodeInstallPath () {
		String installPath = idata.getInstallPath().replace('\\', '/').replaceFirst("^/", "");
		try {
			return URLEncoder.encode(installPath, "UTF-8").replaceAll("%2F", "/").replaceAll("\\+", "%20").replaceFirst("^([a-zA-Z])%3A", "$1:");
		}
		catch (UnsupportedEncodingException e) {
			return installPath;
		}
	}

	protected boolean isSelectedPack (String id) {
		for (Pack pack : idata.selectedPacks) {
			if (id.equals(pack.id)) {
				return true;
			}
		}
		return false;
	}
}
