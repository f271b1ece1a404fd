/*
 * Merges the key/value pairs held in the ini field into an existing INI file and rewrites it in
 * place, so a subclass must fill ini before calling updateIni. updateIni reads the file line by
 * line and classifies each line with getType. It drops unknown lines, holds blank lines back,
 * turns '#' comments into ';' and passes entries of sections known to ini through updateIniEntry.
 * Every key written is removed from its in-memory section. When a section ends, appendIniSection
 * writes its leftover keys and removes the section from ini. Sections still left in ini at the end
 * are appended as new sections.
 */
package com.jalsavex.izpack.process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ini4j.Profile;
import org.ini4j.Wini;

public abstract class ProcessConfigIniFileHelper extends ProcessConfigFileHelper {
	protected enum LineType {
			SECTION, ENTRY, COMMENT, BEGIN, EMPTY, UNKNOWN
	}

	/**
	 * Consumed by updateIni: written keys and sections are removed, so a second call would not add
	 * them again.
	 */
	protected Wini	ini	= new Wini();

	protected abstract String getConfigDir ();

	protected abstract String getConfigSubDir ();

	protected abstract void process (File configFile, File configTmpFile) throws Exception;

	protected void updateIni (File tmpIni) throws IOException {
		updateIni(tmpIni, null);
	}

	/**
	 * 
	 * @param iniFile
	 * @param setupVars
	 *            = filter for setup variables ("section.key"), null means all
	 * @throws IOException
	 */
	protected void updateIni (File iniFile, List<String> setupVars) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(iniFile));
		StringWriter writer = new StringWriter();
		String line = "";
		Profile.Section curSection = null;
		String curSectionName = null;
		LineType curLineType = LineType.UNKNOWN;
		LineType lastLineType = LineType.BEGIN;
		// Blank lines are only written before a following comment, section or entry. Trailing
		// blank lines are dropped, and keys appended to a section follow its last line directly.
		String emptyLines = "";
		while ((line = in.readLine()) != null) {
			line = line.trim();

			curLineType = getType(line);

			// A line is unknown when it is non-empty, not a section or comment, and has no '='
			// after a first character, such as "foo" or "=x"; it is left out of the rewritten
			// file.
			if (curLineType == LineType.UNKNOWN) {
				continue;
			}

			if (curLineType == LineType.EMPTY) {
				emptyLines += newline;
				continue;
			}

			if (curLineType == LineType.COMMENT) {
				writer.append(emptyLines);
				emptyLines = "";
				line = line.replaceFirst("^#", ";");
			}

			if (curLineType == LineType.SECTION) {
				// lastLineType is BEGIN until a first line is written; curSection is null when the
				// previous header is not in ini.
				if (lastLineType != LineType.BEGIN && curSection != null) {
					writer.append(appendIniSection(curSection));
				}
				writer.append(emptyLines);
				emptyLines = "";
				curSectionName = line.substring(1, line.length() - 1);
				if (hasSection(curSectionName)) {
					curSection = ini.get(curSectionName);
				}
				else {
					curSection = null;
				}
			}

			if (curLineType == LineType.ENTRY) {
				writer.append(emptyLines);
				emptyLines = "";
				// Entries before the first header, or in sections missing from ini, are written
				// unchanged.
				if (curSection != null) {
					line = updateIniEntry(line, curSection, setupVars);
				}
			}

			writer.append(line + newline);
			lastLineType = curLineType;
		}
		in.close();

		if (lastLineType != LineType.BEGIN && curSection != null) { // last section
			writer.append(appendIniSection(curSection));
		}

		// Only sections never met in the file remain in ini here; adding does not remove them, so
		// iterating keySet is not disturbed.
		writer.append(newline + newline + newline);
		for (String sectionName : ini.keySet()) {
			writer.append(addIniSection(ini.get(sectionName)));
		}

		BufferedWriter out = new BufferedWriter(new FileWriter(iniFile));
		out.write(writer.toString());
		out.close();
	}

	protected boolean hasSection (String sectionName) {
		if (sectionName == null) {
			return false;
		}
		return ini.keySet().contains(sectionName);
	}

	protected String updateIniEntry (String line, Profile.Section section, List<String> setupVars) {
		String dbms = idata.getVariable("databaseDbms");
		String withJetty = idata.getVariable("withJetty");
		boolean  flgWithJetty = withJetty != null && withJetty.equalsIgnoreCase("true");

		// Groups are key, separator with its blanks, and value. For example, "port = 80" gives
		// "port", " = " and "80", and the separator spacing is preserved on return.
		Matcher m = Pattern.compile("^([^=\\p{Blank}]+)([\\p{Blank}]*=[\\p{Blank}]*)(.*)").matcher(line);
		if (m.find()) {
			String val = m.group(3);
			String newVal = section.get(m.group(1));

			if (newVal != null && section.getName().equals("java") && m.group(1).equals("class_path")
					&& (setupVars == null || setupVars.contains(section.getName() + "." + m.group(1)))) {
//				normalization of value
				String cpSeparator = System.getProperty("path.separator");
				String normalizedVal = val.replace(idata.getInstallPath(), "${SCHEDULER_HOME}");
				normalizedVal = normalizedVal.replace(idata.getInstallPath().replace('\\', '/'), "${SCHEDULER_HOME}");
				normalizedVal = normalizedVal.replace("$SCHEDULER_HOME", "${SCHEDULER_HOME}");
				normalizedVal = normalizedVal.replace("%SCHEDULER_HOME%", "${SCHEDULER_HOME}");
				normalizedVal = normalizedVal.replace('\\', '/');
				// Wrapping both sides with the separator makes indexOf match whole entries only;
				// the comparison ignores case.
				String wrappedVal = cpSeparator + normalizedVal.toLowerCase() + cpSeparator;

				// For example, with ":" as separator, existing "${SCHEDULER_HOME}/lib/a.jar:x.jar"
				// and new "${SCHEDULER_HOME}/lib/a.jar" match, so the existing value is kept.
				if (wrappedVal.indexOf(cpSeparator + newVal.replace('\\', '/').toLowerCase() + cpSeparator) > -1) {
//					config val is unchanged
					val = normalizedVal;
					if (dbms != null && dbms.equals("pgsql")
							&& val.indexOf("/lib/pgsql/com.jalsavex.hibernate_pgsql.jar" + cpSeparator) == -1) {
						val = "${SCHEDULER_HOME}/lib/pgsql/com.jalsavex.hibernate_pgsql.jar" + cpSeparator + val;
						log("... %1$s=%2$s [section: %3$s] updated", new Object[] { m.group(1), val, section.getName() });
					}
					else {
						logOnlyToLogFile("... %1$s=%2$s [section: %3$s] unchanged", m.group(1), val, section.getName());
					}
				}
				else {
					val = normalizedVal.replaceFirst("^[\\p{Blank}]+", "").replaceFirst("[\\p{Blank}]+$", "");
					val = val.replaceFirst("^" + cpSeparator + "+", "").replaceFirst(cpSeparator + "+$", "");
					if (val.length() != 0) {
						String[] vals = val.split(cpSeparator);
						String[] newVals = newVal.split(cpSeparator);
						List<String> valList = Arrays.asList(vals);
						try {
						// Without Jetty, entries containing "/jetty_ext" are dropped. valList
						// still holds the unfiltered entries for the membership test below.
						if (!flgWithJetty) {
							val = "";
							for (int i=0; i < valList.size(); i++) {
								if (!valList.get(i).contains("/jetty_ext")) {
									val += valList.get(i) + cpSeparator;
								}
							}
							val = val.replaceFirst("^" + cpSeparator + "+", "").replaceFirst(cpSeparator + "+$", "");
						}
					} catch (Exception e) {
					}

					boolean loggingAlreadyExists = false;
					for (String v: valList) {
						if (v.contains("/log/")) {
							loggingAlreadyExists = true;
							break;
						}
					}
						// New entries are added only if absent by exact, case-sensitive
						// comparison. A "/log/" entry is skipped when one already exists, and a
						// "/jetty_ext" entry is skipped without Jetty.
						for (String newV : newVals) {
							if (!valList.contains(newV) && 
									!(newV.contains("/log/") && loggingAlreadyExists) &&
									!(newV.contains("/jetty_ext") && !flgWithJetty)) {
								val += cpSeparator + newV;
							}
						}
					}
					else
						val = newVal;

					if (dbms != null && dbms.equals("pgsql")
							&& val.indexOf("/lib/pgsql/com.jalsavex.hibernate_pgsql.jar" + cpSeparator) == -1) {
						val = "${SCHEDULER_HOME}/lib/pgsql/com.jalsavex.hibernate_pgsql.jar" + cpSeparator + val;
					}
					log("... %1$s=%2$s [section: %3$s] updated", new Object[] { m.group(1), val, section.getName() });
				}
				
				// Removing the key stops appendIniSection from appending it again; the options
				// branch and the generic branch below do the same.
				section.remove("class_path");
			}

			else if (section.getName().equals("java") && m.group(1).equals("options")
					&& (setupVars == null || setupVars.contains(section.getName() + "." + m.group(1)))) {
				// The ini value for options is not used; the file value only gains the log4j
				// setting when it lacks one.
				if (!val.contains("-Dlog4j.configuration=")) {
					val += " -Dlog4j.configuration=\"file:///" + encodeInstallPath() + "/lib/log4j.properties\"";
					log("... %1$s=%2$s [section: %3$s] updated", new Object[] { m.group(1), val, section.getName() });
				}
				section.remove("options");
			}

			else if (section.containsKey(m.group(1))) {
				// A key present with a null value counts as empty. A differing value replaces the
				// file value only when setupVars allows it; otherwise the file value is kept and
				// logged as assumed.
				if (newVal == null) {
					newVal = "";
				}

				if (!newVal.equals(val)) {
					if (setupVars == null || setupVars.contains(section.getName() + "." + m.group(1))) {
						val = newVal;
						newVal = maskPasswordForLog(m.group(1), newVal);
						log("... %1$s=%2$s [section: %3$s] updated", new Object[] { m.group(1), newVal, section.getName() });
					}
					else {
						newVal = maskPasswordForLog(m.group(1), val);
						logOnlyToLogFile("... %1$s=%2$s [section: %3$s] assumed", m.group(1), newVal, section.getName());
					}
				}
				else {
					newVal = maskPasswordForLog(m.group(1), newVal);
					logOnlyToLogFile("... %1$s=%2$s [section: %3$s] unchanged", m.group(1), newVal, section.getName());
				}

				section.remove(m.group(1));
			}

			return m.group(1) + m.group(2) + val;
		}
		return line;
	}

	protected String addIniSection (Profile.Section section) {
		return appendIniSection(section, true);
	}

	protected String appendIniSection (Profile.Section section) {
		return appendIniSection(section, false);
	}

	/**
	 * Keys are padded to column 24, so "port" gets 20 spaces before "= ". A multi-line comment
	 * loses one trailing line break and gets ';' after each remaining one, so "a\nb" becomes ";a"
	 * and ";b". A blank line precedes each comment except before the first key of an added
	 * section.
	 */
	protected String appendIniSection (Profile.Section section, boolean adding) {
		String result = "";
		String comment = null;
		String val = null;
		boolean firstLoop = true;

		if (adding) {
			result += "[" + section.getName() + "]" + newline;
			log("... new section [%1$s] added", new Object[] { section.getName() });
		}

		for (String key : section.keySet()) {
			val = section.get(key);
			if (val == null) {
				val = "";
			}
			comment = section.getComment(key);
			if (comment != null) {
				if (!adding || !firstLoop) {
					result += newline;
				}

				result += ";" + comment.replaceFirst("[\\r\\n]$", "").replaceAll("(\\r*\\n)", "$1;") + newline;
			}
			result += key + repeat(' ', 24 - key.length()) + "= " + val + newline;
			val = maskPasswordForLog(key, val);
			log("... %1$s=%2$s [section: %3$s] added", new Object[] { key, val, section.getName() });
			firstLoop = false;
		}
		// Appended sections leave ini so the final loop in updateIni skips them; added sections
		// stay and get three trailing blank lines instead.
		if (!adding) {
			ini.remove(section);
		}
		else {
			result += newline + newline + newline;
		}

		return result;
	}

	protected LineType getType (String line) {
		// The order of tests matters. "; a=b" is a comment, not an entry, and "[]" is not a
		// section because the name needs at least one character.
		if (line.matches("^\\[[^\\]]+\\]$")) {
			return LineType.SECTION;
		}
		else if (line.startsWith("#") || line.startsWith(";")) {
			return LineType.COMMENT;
		}
		else if (line.matches("^[^=]+\\p{Blank}*=.*$")) {
			return LineType.ENTRY;
		}
		else if (line.length() == 0) {
			return LineType.EMPTY;
		}
		return LineType.UNKNOWN;
	}

}
