/*
 * Decodes XZ data from the stream held by an Options builder and counts decoded bytes through
 * onRead. The bounded flag chooses which decoder is used, and limit is handed to it. When reading
 * or skipping hits the decoder's memory limit, the error is rethrown as the Commons Compress
 * MemoryLimitException, so callers only need to catch one type.
 */
package stream;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import builder.StreamBuilder;

import org.apache.commons.io.input.BoundedInputStream;

import util.io.CountingInputStream;

import org.tukaani.xz.MemoryLimitException;
import org.tukaani.xz.SingleXZInputStream;
import org.tukaani.xz.XZInputStream;

/**
 * Counting stream that reads through one of two decoder streams, chosen by the options.
 */
public class DecodedInputStream extends CountingInputStream {

    public final BoundedInputStream mSource;
    public final InputStream mStream;

    /**
     * Wraps the input in a BoundedInputStream, then uses the multi-stream XZ decoder when bounded
     * is set and the single-stream one otherwise. Both receive limit.
     */
    public DecodedInputStream(Options options) throws IOException {
        BoundedInputStream.Builder builder = BoundedInputStream.builder();
        // Takes the input from the options builder and wraps it before decoding.
        mSource = builder.setInputStream(options.getInputStream()).get();
        if (options.bounded) {
            // In XZ for Java this limit is in KiB, and the default -1 sets no memory limit.
            mStream = new XZInputStream(mSource, options.limit);
        } else {
            mStream = new SingleXZInputStream(mSource, options.limit);
        }
    }
    public DecodedInputStream(InputStream input) throws IOException {
        // Fresh options leave bounded false and limit -1, so this path uses the single-stream
        // decoder with no memory limit.
        this((Options) newOptions().setInputStream(input));
    }

    @Override
    public int read() throws IOException {
        try {
            int byt = mStream.read();
            // At end of stream onRead receives -1 rather than 0.
            onRead(byt != -1 ? 1 : -1 );
            return byt;
        } catch (MemoryLimitException e) {
            // Decoder limit failures become the Commons Compress MemoryLimitException, keeping the
            // required amount, the limit and the cause.
            throw new org.apache.commons.compress.MemoryLimitException(e.getMemoryNeeded(), e.getMemoryLimit(), e);
        }
    }

    @Override
    public int read(byte[] buf, int offset, int len) throws IOException {
        // A zero-length request returns before the decoder is touched.
        if (len == 0) {
            return 0;
        }

        try {
            int read = mStream.read(buf, offset, len);
            onRead(read);
            return read;
        } catch (MemoryLimitException e) {
            throw new org.apache.commons.compress.MemoryLimitException(e.getMemoryNeeded(), e.getMemoryLimit(), e);
        }
    }

    @Override
    public int available() throws IOException {
        return mStream.available();
    }

    @Override
    public void close() throws IOException {
        mStream.close();
    }

    @Override
    public long skip(long n) throws IOException {
        try {
            // Skipped bytes are read straight from the decoder, so they bypass onRead and are not
            // counted.
            return IOUtils.skip(mStream, n);
        } catch (MemoryLimitException e) {
            throw new org.apache.commons.compress.MemoryLimitException(e.getMemoryNeeded(), e.getMemoryLimit(), e);
        }
    }

    public static class Options extends StreamBuilder<DecodedInputStream> {
        public boolean bounded;
        /**
         * -1 is passed to the decoder unchanged.
         */
        public int limit = -1;
        @Override
        public DecodedInputStream get() throws IOException {
            return new DecodedInputStream(this);
        }
    }

    public static Options newOptions() {
        return new Options();
    }
}
