/*
 * Checks CrcUtils.computeCrc against a fixed expected value for the ASCII digits 1 to 9, and
 * checks that computeCrcFrom with a count of 4 gives the same CRC as the first four bytes alone.
 */
package app.image;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CrcUtilsTest {

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void matchesTheCcittCheckValue() throws Exception {
        assertEquals(0x29B1, CrcUtils.computeCrc(stream("123456789")));
    }

    @Test
    public void partialCrcCoversOnlyTheFirstBytes() throws Exception {
        assertEquals(CrcUtils.computeCrc(stream("1234")), CrcUtils.computeCrcFrom(stream("123456789"), 4));
    }
}
