package app.zip.extra;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * A zip archive on disk, read through Commons Compress. Close it when done.
 */
public class ArchiveFile implements Closeable {

    public final ZipFile zipFile;

    public ArchiveFile(File file) throws IOException {
        zipFile = ZipFile.builder().setFile(file).get();
    }

    /**
     * Entries in the order of the central directory.
     */
    public Enumeration<ArchiveEntry> getEntries() {
        List<ArchiveEntry> entries = new ArrayList<>();
        Enumeration<ZipArchiveEntry> enumeration = zipFile.getEntries();
        while (enumeration.hasMoreElements()) {
            entries.add(new ArchiveEntry(enumeration.nextElement()));
        }
        return Collections.enumeration(entries);
    }

    /**
     * The entry's uncompressed content; null for a null entry, as for one of another archive.
     */
    public InputStream getInputStream(ArchiveEntry entry) throws IOException {
        return zipFile.getInputStream(entry == null ? null : entry.entry);
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }
}
