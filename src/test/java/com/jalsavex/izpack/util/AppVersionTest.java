/*
 * Checks versionIsEqualOrGreaterThan against APP_VER in the shared data: parts compare as numbers,
 * a missing part counts as 0, a suffix after the digits is ignored, and without APP_VER the answer
 * is false.
 */
package com.jalsavex.izpack.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavex.izpack.InstallDataTestBase;

import org.junit.Test;

public class AppVersionTest extends InstallDataTestBase {

	private boolean isAtLeast (String appVersion, String version) {
		idata.setVariable("APP_VER", appVersion);
		return new AppVersion(idata).versionIsEqualOrGreaterThan(version);
	}

	@Test
	public void partsCompareAsNumbersFromLeftToRight () {
		assertTrue(isAtLeast("1.7.4150", "1.7.4150"));
		// At the second part 10 beats 9, which decides before 9999 is looked at.
		assertTrue(isAtLeast("1.10", "1.9.9999"));
		assertFalse(isAtLeast("1.7.999", "1.7.4150"));
		assertFalse(isAtLeast("1.6.5000", "1.7.4150"));
		assertTrue(isAtLeast("1.7", "1.7.0"));
		assertFalse(isAtLeast("1.7", "1.7.4150"));
		assertTrue(isAtLeast("1.7.4150-SNAPSHOT", "1.7.4150"));
	}

	@Test
	public void withoutAppVerNothingIsReached () {
		assertFalse(new AppVersion(idata).versionIsEqualOrGreaterThan("0"));
	}
}
