package util.io;

import java.io.InputStream;

/**
 * Adds read lengths to a running total held in count.
 */
public abstract class CountingInputStream extends InputStream {
    public long count;

    /**
     * Passes a read result straight on, so an end-of-stream -1 leaves count unchanged.
     */
    public void onRead (int len) {
        addCount (len);
    }

    // -1 marks the end of the stream and is not counted
    public void addCount (long len) {
        if (len != -1)
            this.count += len;
    }

}
