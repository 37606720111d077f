/*
 * ZIP extra field that packs a 15-bit alignment and an aligned flag in the top bit into one
 * ZipShort. Central-directory data is just those two bytes. Local data adds contentLength zero
 * bytes of padding, and parseFromLocalFileData takes their count from the field length.
 */
package app.zip.extra;

import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipExtraField;
import org.apache.commons.compress.archivers.zip.ZipShort;

public class ResourceAlignmentExtraField implements ZipExtraField {
    /**
     * 41246 is 0xa11e, the id quoted in parseFromCentralDirectoryData's error message.
     */
    public static final ZipShort HEADER_ID = new ZipShort(41246);
    public short alignment;
    public boolean aligned;
    public int contentLength;

    @Override
    public ZipShort getHeaderId() {
        return HEADER_ID;
    }

    @Override
    public ZipShort getLocalFileDataLength() {
        // The length counts the two-byte value plus the padding, the same size as the array
        // getLocalFileDataData builds.
        return new ZipShort(2+this.contentLength);
    }

    @Override
    public ZipShort getCentralDirectoryLength() {
        return new ZipShort(2);
    }

    @Override
    public byte[] getLocalFileDataData() {
        byte[] data = new byte[2+this.contentLength];
        // E.g. alignment 4 with aligned set writes 4 | 32768 = 32772; the trailing padding bytes
        // stay zero.
        ZipShort.putShort(this.alignment | (this.aligned ? 32768 : 0), data, 0);
        return data;
    }

    @Override
    public byte[] getCentralDirectoryData() {
        byte[] centralData = ZipShort.getBytes(this.alignment | (this.aligned ? 32768 : 0));
        return centralData;
    }

    @Override
    public void parseFromCentralDirectoryData(byte[] data, int offset, int length) throws ZipException {
        if (length < 2) {
            throw new ZipException("Too short content for ResourceAlignmentExtraField (0xa11e): " + length);
        } else {
            int content = ZipShort.getValue(data, offset);
            // The low 15 bits give the alignment and bit 15 gives the flag, the reverse of the
            // packing used when writing.
            this.alignment = (short)(content & 32767);
            this.aligned = (content & '\u8000') != 0;
        }
    }

    @Override
    public void parseFromLocalFileData(byte[] data, int offset, int length) throws ZipException {
        this.parseFromCentralDirectoryData(data, offset, length);
        // Runs after parseFromCentralDirectoryData, so input shorter than two bytes throws before
        // the padding length is stored.
        this.contentLength = length - 2;
    }
}
