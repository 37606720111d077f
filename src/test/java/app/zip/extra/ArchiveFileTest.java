/*
 * Writes a small zip with one directory entry and one file entry into a temporary folder. It then
 * reads the zip back through ArchiveFile and checks that the entries come out in the order
 * written, with their names, directory flags, size and content.
 */
package app.zip.extra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheEntriesOfAFirmwareZip() throws Exception {
        byte[] image = "firmware image".getBytes(StandardCharsets.US_ASCII);
        File file = folder.newFile("m1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The directory entry carries no data. The next putNextEntry closes it, and closing
            // the stream at the end of the try block finishes the file entry and the zip's central
            // directory.
            out.putNextEntry(new ZipEntry("m1/"));
            out.putNextEntry(new ZipEntry("m1/M1_0102.bin"));
            out.write(image);
        }

        ArchiveFile archive = new ArchiveFile(file);
        Enumeration<ArchiveEntry> entries = archive.getEntries();
        ArchiveEntry dir = entries.nextElement();
        ArchiveEntry bin = entries.nextElement();
        assertFalse(entries.hasMoreElements());
        assertTrue(dir.isDirectory());
        assertEquals("m1/M1_0102.bin", bin.getName());
        assertFalse(bin.isDirectory());
        // The size must be the 14 bytes written: "firmware" is 8, the space is 1 and "image" is 5.
        assertEquals(image.length, bin.getSize());
        try (InputStream in = archive.getInputStream(bin)) {
            assertArrayEquals(image, in.readAllBytes());
        }
        // Closed only after the entry's stream is read and closed.
        archive.close();
    }
}
