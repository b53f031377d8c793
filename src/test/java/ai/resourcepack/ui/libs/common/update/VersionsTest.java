/*
 * Checks version ordering, where releases outrank their pre-releases, and the rejection of
 * malformed or missing version text.
 */
package ai.resourcepack.ui.libs.common.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionsTest {

	@Test
	void newerReleasesOutrankOlderOnesAndTheirPreReleases() {
		assertTrue(Versions.isNewer("1.10.0", "1.9.3"));
		// A leading v is accepted, and major 2 beats 1.99.
		assertTrue(Versions.isNewer("v2", "1.99"));
		assertTrue(Versions.isNewer("1.5.0", "1.5.0-dev.1"));
		assertFalse(Versions.isNewer("1.5.0-rc2", "1.5.0"));
		// 1.5 equals 1.5.0, so it is not newer, and a pre-release is never newer than its release.
		assertFalse(Versions.isNewer("1.5", "1.5.0"));
	}

	@Test
	void garbledAnswersAreNeverNewer() {
		// Text that is not a version, or null, never counts as newer.
		assertFalse(Versions.isNewer("<html>", "1.0.0"));
		assertFalse(Versions.isNewer(null, "1.0.0"));
		assertFalse(Versions.wellFormed("1.0 <script>"));
		assertTrue(Versions.wellFormed("1.2.3-rc.1"));
	}
}
