/*
 * Circular output window for a decompressor. Bytes enter through putByte, through copyMatch
 * repeating earlier output at a distance, or through fillFrom reading raw input, and drainTo
 * copies out the span not yet flushed. setLimit must run before writing, because hasSpace and
 * copyMatch stop writePos at limit. A match cut off at the limit keeps its remainder in
 * pendingLength until repeatPending finishes it. filled tracks how much history is valid and so
 * bounds the legal distances.
 */
package app.window;

import java.io.DataInputStream;
import java.io.IOException;

import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.CorruptedInputException;

public final class SlidingWindow {

    public final byte[] buffer;
    public final int windowSize;
    public int flushPos = 0;
    public int writePos = 0;
    public int filled = 0;
    public int limit = 0;
    public int pendingLength = 0;
    public int lastDistance = 0;

    /**
     * A preset keeps only its last windowSize bytes, which count as already flushed; e.g. a
     * 10-byte preset in an 8-byte window copies preset[2..10) and sets all three positions to 8.
     */
    public SlidingWindow(int windowSize, byte[] preset, ArrayCache byteArrays) {
        this.windowSize = windowSize;
        this.buffer = byteArrays.getByteArray(windowSize, false);

        if (preset != null) {
            writePos = filled = flushPos = Math.min(preset.length, windowSize);
            System.arraycopy(preset, preset.length - writePos, buffer, 0, writePos);
        }
    }

    public void fillFrom(DataInputStream in, int distance) throws IOException {
        int len = Math.min(windowSize - writePos, distance);
        in.readFully(buffer, writePos, len);

        writePos += len;
        if (filled < writePos) {
            filled = writePos;
        }
    }

    /**
     * The length is taken before writePos wraps to 0 at the window end; e.g. window 8, flushPos 5
     * and writePos 8 returns 3 and leaves both positions at 0.
     */
    public int drainTo(byte[] out, int offset) {
        int len = writePos - flushPos;

        if (writePos == windowSize) {
            writePos = 0;
        }

        System.arraycopy(buffer, flushPos, out, offset, len);
        flushPos = writePos;

        return len;
    }

    /**
     * Distance 0 is the last written byte; with writePos 2 and window 8, distance 3 wraps to index
     * 6.
     */
    public int byteAt(int distance) {
        int pos = writePos - distance - 1;
        if (distance >= writePos) {
            pos += windowSize;
        }

        return buffer[pos] & 0xff;
    }

    public int getWritePos() {
        return writePos;
    }

    public boolean hasPendingMatch() {
        return pendingLength > 0;
    }

    public boolean hasSpace() {
        return writePos < limit;
    }

    public void copyBufferTo(ArrayCache byteArrays) {
        byteArrays.putArray(buffer);
    }

    public void putByte(byte b) {
        buffer[writePos++] = b;

        if (filled < writePos) {
            filled = writePos;
        }
    }

    public void copyMatch(int distance, int length) throws CorruptedInputException {
        if (distance < 0 || distance >= filled) {
            throw new CorruptedInputException();
        }

        int left = Math.min(limit - writePos, length);
        pendingLength = length - left;
        lastDistance = distance;

        int offset = writePos - distance - 1;
        int copySize;

        // the source starts before the buffer start: copy the wrapped-around tail first
        if (offset < 0) {
            offset += windowSize;
            copySize = Math.min(windowSize - offset, left);
            System.arraycopy(buffer, offset, buffer, writePos, copySize);
            writePos += copySize;
            left -= copySize;

            if (left == 0) {
                return;
            }

            offset = 0;
        }

        // Copying at most writePos - offset bytes per pass lets an overlapping match repeat its
        // own output, and the copied span doubles each pass.
        do {
            copySize = Math.min(left, writePos - offset);
            System.arraycopy(buffer, offset, buffer, writePos, copySize);
            writePos += copySize;
            left -= copySize;
        } while (left > 0);

        if (filled < writePos) {
            filled = writePos;
        }
    }

    public void repeatPending() throws CorruptedInputException {
        if (pendingLength > 0) {
            copyMatch(lastDistance, pendingLength);
        }
    }

    public void reset() {
        writePos = filled = flushPos = 0;
        limit = 0;
        // Zeroing the last slot makes byteAt(0) read 0 right after a reset.
        buffer[windowSize - 1] = 0;
    }

    public void setLimit(int bytesAvailable) {
        if (windowSize - writePos <= bytesAvailable) {
            limit = windowSize;
        } else {
            limit = writePos + bytesAvailable;
        }
    }
}
