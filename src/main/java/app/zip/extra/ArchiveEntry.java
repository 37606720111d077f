package app.zip.extra;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * One entry of an ArchiveFile; getInputStream of the same file reads its content.
 */
public final class ArchiveEntry {

    public final ZipArchiveEntry entry;

    public ArchiveEntry(ZipArchiveEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }

    /**
     * Uncompressed size in bytes, -1 when the archive does not tell it.
     */
    public long getSize() {
        return entry.getSize();
    }
}
