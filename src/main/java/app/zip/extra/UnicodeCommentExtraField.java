package app.zip.extra;

import org.apache.commons.compress.archivers.zip.AbstractUnicodeExtraField;
import org.apache.commons.compress.archivers.zip.ZipShort;

public class UnicodeCommentExtraField extends AbstractUnicodeExtraField {
    /**
     * Only the header id is set here; everything else comes from AbstractUnicodeExtraField.
     */
    public static final ZipShort HEADER_ID = new ZipShort(25461);

    @Override
    public ZipShort getHeaderId() {
        return HEADER_ID;
    }

}
