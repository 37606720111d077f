package stream;

import streams.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

import builder.StreamBuilder;

import source.SourceInputStream;

import util.io.CountingInputStream;

import decoder.DecoderLimitException;
import decoder.MultiDecoderInputStream;
import decoder.SingleDecoderInputStream;

import compress.LimitExceededException;

/**
 * Counting stream that reads through one of two decoder streams, chosen by the options.
 */
public class DecodedInputStream extends CountingInputStream {

    public final SourceInputStream mSource;
    public final InputStream mStream;

    /**
     * Wraps the input in a SourceInputStream, then uses the multi-decoder stream when bounded is
     * set and the single-decoder stream otherwise. Both receive limit.
     */
    public DecodedInputStream(Options options) throws IOException {
        SourceInputStream.Builder builder = SourceInputStream.builder();
        mSource = ((SourceInputStream.Builder) builder.setInputStream(options.getInputStream())).get();
        if (options.bounded) {
            mStream = new MultiDecoderInputStream(mSource, options.limit);
        } else {
            mStream = new SingleDecoderInputStream(mSource, options.limit);
        }
    }
    public DecodedInputStream(InputStream input) throws IOException {
        // Default options are unbounded with a limit of -1, so this constructor always uses the
        // single-decoder stream.
        this((Options) newOptions().setInputStream(input));
    }

    @Override
    public int read() throws IOException {
        try {
            int byt = mStream.read();
            // One byte is counted per successful read; end of stream passes -1 to onRead.
            onRead(byt != -1 ? 1 : -1 );
            return byt;
        } catch (DecoderLimitException e) {
            // Decoder limit failures become LimitExceededException, keeping the required amount,
            // the limit and the cause.
            throw new LimitExceededException(e.getRequired(), e.getLimit(), e);
        }
    }

    @Override
    public int read(byte[] buf, int offset, int len) throws IOException {
        // A zero-length request returns 0 without reaching the decoder, as InputStream requires.
        if (len == 0) {
            return 0;
        }

        try {
            int read = mStream.read(buf, offset, len);
            onRead(read);
            return read;
        } catch (DecoderLimitException e) {
            throw new LimitExceededException(e.getRequired(), e.getLimit(), e);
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
            // Skipped bytes are not passed to onRead.
            return StreamUtils.skip(mStream, n);
        } catch (DecoderLimitException e) {
            throw new LimitExceededException(e.getRequired(), e.getLimit(), e);
        }
    }

    public static class Options extends StreamBuilder<DecodedInputStream> {
        public boolean bounded;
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
