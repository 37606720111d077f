/*
 * Checks Version.compareTo, equals and hashCode on version strings, comparing only by the sign of
 * compareTo.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    private static int compare(String a, String b) {
        return Integer.signum(new Version(a).compareTo(new Version(b)));
    }

    @Test
    public void numbersCompareAsNumbersNotText() {
        // Compared as text 1.10 would sort before 1.9; as numbers 10 is greater than 9.
        assertEquals(1, compare("1.10", "1.9"));
        assertEquals(-1, compare("2.3.9", "2.3.10"));
    }

    @Test
    public void qualifiersComeBeforeTheRelease() {
        assertEquals(-1, compare("1.0-alpha", "1.0-beta"));
        assertEquals(-1, compare("1.0-rc1", "1.0"));
        assertEquals(-1, compare("1.0-SNAPSHOT", "1.0"));
        // A qualifier sorts below the plain release, except sp1, which sorts above it.
        assertEquals(1, compare("1.0-sp1", "1.0"));
    }

    @Test
    public void trailingZerosAreEqual() {
        assertEquals(0, compare("1.0.0", "1"));
        assertTrue(new Version("1.0").equals(new Version("1.0.0")));
        // A dash splits parts like a dot, so 1-0 hashes like 1.0.
        assertEquals(new Version("1.0").hashCode(), new Version("1-0").hashCode());
    }
}
