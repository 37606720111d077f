package app.zip.extra;

public class UnicodeCommentExtraField extends ZipExtraFieldBase {
    /**
     * Only the header id is set here; everything else comes from ZipExtraFieldBase.
     */
    public static final ZipShort HEADER_ID = new ZipShort(25461);

    @Override
    public ZipShort getHeaderId() {
        return HEADER_ID;
    }

}
