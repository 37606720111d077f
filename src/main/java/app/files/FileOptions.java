/*
 * Shared option and empty-array constants for java.nio.file and Commons IO calls, so callers pass
 * ready-made arrays instead of building new ones at each call.
 */
package app.files;

import java.nio.file.CopyOption;
import java.nio.file.FileVisitOption;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;

import org.apache.commons.io.file.DeleteOption;

public abstract class FileOptions {
    /**
     * CREATE with TRUNCATE_EXISTING makes an existing file start empty, so a write replaces all
     * earlier content.
     */
    public static final OpenOption[] WRITE_OPTIONS = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING};
    /**
     * CREATE with APPEND keeps earlier content and puts every write at the end of the file.
     */
    public static final OpenOption[] APPEND_OPTIONS = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND};
    public static final CopyOption[] NO_COPY_OPTIONS = new CopyOption[0];
    public static final DeleteOption[] EMPTY_ITEMS = new DeleteOption[0];
    public static final FileAttribute[] NO_ATTRIBUTES = new FileAttribute[0];
    public static final FileVisitOption[] NO_VISIT_OPTIONS = new FileVisitOption[0];
    public static final LinkOption[] NO_LINK_OPTIONS = new LinkOption[0];
    /**
     * NOFOLLOW_LINKS makes checks act on a symbolic link itself rather than on its target.
     */
    public static final LinkOption[] NOFOLLOW_OPTIONS = new LinkOption[]{LinkOption.NOFOLLOW_LINKS};
    public static final LinkOption DEFAULT_LINK_OPTION = null;
    public static final OpenOption[] NO_OPEN_OPTIONS = new OpenOption[0];
    public static final Path[] NO_PATHS = new Path[0];
}
