/*
 * Runs an installer step that merges one configuration file, given by a name and a subdirectory
 * under getConfigDir(). run reads the installMode variable and the -f, -d, -s and -t arguments,
 * falling back to the subclass getters for name and subdirectory. It then picks one of three
 * paths. If the file is writable, the subclass process(configFile, configTmpFile) merges it. If it
 * exists but is read-only, only a failure is logged. If it is missing but a writable "tmp_" copy
 * exists, that copy is moved into place. The remaining helpers prepare values and text for
 * subclasses.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.StringTokenizer;

public abstract class ProcessConfigFileHelper extends ProcessHelper {
	/**
	 * Replaced by the installMode installer variable when it is set; only the value "update"
	 * changes what run logs.
	 */
	protected String	installMode	= "install";

	protected abstract String getConfigFilename ();

	protected abstract String getConfigDir ();

	protected abstract String getConfigSubDir ();

	protected abstract void process (File configFile, File configTmpFile) throws Exception;

	@Override
	public boolean run (AbstractUIProcessHandler handler, String[] args) throws Exception {
		try {

			this.idata = AutomatedInstallData.getInstance();
			this.handler = handler;
			// Reset on every call; run returns this flag, and exceptions inside run are logged at
			// the outer catch rather than rethrown.
			ok = true;
			if (idata.getVariable("installMode") != null) {
				installMode = idata.getVariable("installMode");
			}

			String configFilename = null;
			String configSubDir = null;
			boolean silent = false;
			boolean test = false;
			int argsLength = args.length;
			// A flag such as -f given as the last argument has no value and is ignored, and a
			// repeated flag keeps its last value. For example, {"-f","a.ini","-s"} gives
			// configFilename "a.ini" and silent mode.
			for (int i = 0; i < argsLength; i++) {
				if (args[i].equals("-f") && i + 1 < argsLength) { 	   // -f <filename>
					configFilename = args[i + 1];
				}
				if (args[i].equals("-d") && i + 1 < argsLength) { 	   // -d <sub directory>
					configSubDir = args[i + 1];
				}
				if (args[i].equals("-s")) { // silent textConsole 
					silent = true;
				}
				if (args[i].equals("-t")) { // test
					test = true;
				}
			}
			verbose = (silent) ? false : true;

			if (configFilename == null) {
				configFilename = getConfigFilename();
			}
			if (configSubDir == null) {
				configSubDir = getConfigSubDir();
			}
			// Either getter may return null; the thrown exception is caught by the outer catch and
			// only logged.
			if (configFilename == null || configSubDir == null) {
				throw new IllegalArgumentException("The filename parameter is missing.");
			}

			File configDir = new File(getConfigDir(), configSubDir);
			File configFile = new File(configDir, configFilename);
			// The copy sits in the same directory, so "factory.ini" pairs with "tmp_factory.ini".
			File configTmpFile = new File(configDir, "tmp_" + configFilename);

			// Checked before process or rename runs, because both can consume the tmp file; the
			// log messages treat its presence as a previous installation.
			boolean withTmpFile = configTmpFile.exists();
			log("");
			log(60, "+" + repeat('-', 120), new Object[] {});
			log("|   Configuration of ./%2$s/%1$s", new Object[] { configFilename, configSubDir.replace('\\', '/') });
			log(60, "+" + repeat('-', 120), new Object[] {});
			// canWrite is false for a missing file, so the next branch only sees files that exist
			// but are read-only.
			if (configFile.canWrite()) {
				try {
					if (withTmpFile) {
						log("... %1$s of a previous installation found", new Object[] { configFilename });
					}
					process(configFile, configTmpFile);
					log("... done");
				}
				catch (Exception e) {
					log("... error occurred:");
					log(e);
					log("... configuration failed");
					if (withTmpFile) {
						log("... please look at %1$s for new configuration entries", new Object[] { configTmpFile.getAbsolutePath() });
					}
				}
			}
			else if (configFile.exists()) {
				if (withTmpFile) {
					log("... %1$s of a previous installation found", new Object[] { configFilename });
				}
				else {
					log("... %1$s found", new Object[] { configFilename });
				}
				log("... but it has no write permissions");
				log("... configuration failed");
				if (withTmpFile) {
					log("... please look at %1$s for new configuration entries", new Object[] { configTmpFile.getAbsolutePath() });
				}
			}
			else if (configTmpFile.canWrite()) {
				if (installMode.equals("update")) {
					log("... %1$s of a previous installation not found", new Object[] { configFilename });
					log("... a default %1$s will be used", new Object[] { configFilename });
				}
				// A failed move throws, which skips the "done" message; the outer catch logs it.
				if (!rename(configTmpFile, configFile)) {
					log("... configuration failed");
					throw new Exception(String.format("%1$s couldn't renamed to %2$s", configTmpFile.getAbsolutePath(), configFile.getAbsolutePath()));
				}
				log("... done");
			}

			// With -t the tmp file is kept; after a successful rename it no longer exists, so this
			// does nothing.
			if (!test && configTmpFile.canWrite()) {
				configTmpFile.delete();
			}

		}
		catch (Exception e) {
			log(e);
		}
		return ok;
	}

	/**
	 * ".sh" and ".cmd" files are moved byte for byte with renameTo. Any other file is read line by
	 * line, rewritten with the newline separator, and the source deleted. Any I/O exception is
	 * logged and yields false.
	 */
	private boolean rename (File src, File dest) {
		String srcName = src.getName().toLowerCase();
		boolean ret = true;

		try {
			if (srcName.endsWith(".sh") || srcName.endsWith(".cmd")) {
				ret = src.renameTo(dest);
			}
			else {
				BufferedReader in = new BufferedReader(new FileReader(src));
				StringWriter writer = new StringWriter();
				String line = "";
				while ((line = in.readLine()) != null) {
					writer.append(line + newline);
				}
				in.close();

				BufferedWriter out = new BufferedWriter(new FileWriter(dest));
				out.write(writer.toString());
				out.close();
				src.delete();
				ret = true;
			}
		}
		catch (Exception e) {
			log(e);
			ret = false;
		}
		return ret;
	}

	/**
	 * Trims the value and swaps quote kinds, so single quotes become double and double become
	 * single. For example, 'a "b"' becomes "a 'b'".
	 */
	protected String normalizeValue (String str) {
		StringTokenizer st = new StringTokenizer(str.trim(), "'", true);
		String s = "";
		String t = "";
		while (st.hasMoreTokens()) {
			t = st.nextToken();
			s += (t.equals("'")) ? "\"" : t.replace('"', '\'');
		}
		return s;
	}

	/**
	 * The key test is case-sensitive and masks the whole value. Otherwise only the first
	 * "-password=" run up to a blank or quote is masked, so "-u=x -password=s -y" becomes "-u=x
	 * -password=*** -y".
	 */
	protected String maskPasswordForLog (String key, String val) {
		if (key.indexOf("password") > -1) {
			val = "***";
		}
		else if (val.indexOf("-password") > -1) {
			val = val.replaceFirst("-password=[^\\p{Blank}]*([\\p{Blank}]*|')", "-password=***$1");
		}
		return val;
	}

	protected String removeComments (BufferedReader in, char... lineCommentChars) throws IOException {
		StringWriter content = new StringWriter();
		StringWriter output = new StringWriter();
		String line = "";
		while ((line = in.readLine()) != null) {
			// Backslashes not followed by a quote are doubled so StreamTokenizer's escape handling
			// inside quotes leaves them literal; word tokens undo this at the TT_WORD case.
			// Appending newline to every line puts TT_EOF on a new line number, which flushes the
			// last line into output.
			content.append(line.replaceAll("\\\\(?!['\"])", "\\\\\\\\") + newline);
		}
		in.close();

		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(content.toString()));
		// Tab and 0x20 to 0xFF are word characters, so the text between quotes and comments,
		// spaces included, comes back as one word. A slash ends a word and starts a comment only
		// as "//" or "/*"; a single one is kept.
		tokenizer.resetSyntax();
		tokenizer.slashStarComments(true);
		tokenizer.slashSlashComments(true);
		tokenizer.eolIsSignificant(false);
		tokenizer.whitespaceChars(0x0, 0x8);
		tokenizer.whitespaceChars(0xA, 0x1F);
		tokenizer.wordChars(0x9, 0x9);
		tokenizer.wordChars(0x20, 0xFF);
		tokenizer.ordinaryChar('/');
		// Callers pass line comment characters such as '#'; each then drops the rest of its line.
		if (lineCommentChars != null) {
			for (char commentChar : lineCommentChars) {
				tokenizer.commentChar(commentChar);
			}
		}
		tokenizer.quoteChar('"');
		tokenizer.quoteChar('\'');
		int token = 0;
		int lastline = -1;
		int lineno;
		String currentLine = "";
		String sval = "";
		while (token != StreamTokenizer.TT_EOF) {
			token = tokenizer.nextToken();
			sval = "";
			switch (token) {
			case StreamTokenizer.TT_WORD:
				sval = tokenizer.sval.replaceAll("\\\\\\\\", "\\\\");
				break;
			case StreamTokenizer.TT_NUMBER:
				sval = tokenizer.nval + "";
				break;
			case '\"':
				// StreamTokenizer strips the enclosing quotes and resolves escapes, so the quotes
				// are put back and inner quotes re-escaped.
				sval = "\"" + tokenizer.sval.replaceAll("\"", "\\\\\"") + "\"";
				break;
			case '\'':
				sval = "'" + tokenizer.sval.replaceAll("'", "\\\\'") + "'";
				break;
			case '/':
				sval = "/";
				break;
			default:
				break;
			}
			// Tokens on the same source line are joined without separators. Lines that produce no
			// token, such as blank or comment-only lines, leave no line in the output.
			if ((lineno = tokenizer.lineno()) == lastline) {
				currentLine += sval;
			}
			else { // the beginning of a new line
				if (lastline != -1) {
					output.append(currentLine + newline);
				}
				currentLine = sval;
			}
			lastline = lineno;
		}
		return output.toString();
	}

}
