package app.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final xor), the
 * 16-bit check that firmware files carry and that the devices report for their stored files.
 * Results are unsigned, 0 to 0xFFFF.
 */
public abstract class CrcUtils {

    public static int computeCrc(InputStream inputStream) throws IOException {
        return computeCrcFrom(inputStream, Long.MAX_VALUE);
    }

    /**
     * Checks only the first count bytes, or fewer if the stream ends before.
     */
    public static int computeCrcFrom(InputStream inputStream, long count) throws IOException {
        int crc = 0xFFFF;
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read < 0) {
                break;
            }
            for (int i = 0; i < read; i++) {
                crc ^= (buffer[i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
                crc &= 0xFFFF;
            }
            count -= read;
        }
        return crc;
    }
}
