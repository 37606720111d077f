/*
 * Decodes Brotli data read from the given stream, which is wrapped in a BoundedInputStream built
 * with only its input set. Every read goes through the decoder and reports its decoded count to
 * onRead.
 */
package io;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.BoundedInputStream;
import org.brotli.dec.BrotliInputStream;

import util.io.CountingInputStream;

/**
 * Counting wrapper over a BrotliInputStream; mark, reset, skip, available and close all delegate
 * to it.
 */
public class MarkableStream extends CountingInputStream {

    public final BoundedInputStream mSource;
    public final BrotliInputStream   mStream;
    public MarkableStream(InputStream input) throws IOException {
        BoundedInputStream.Builder builder = BoundedInputStream.builder();
        mSource = builder.setInputStream(input).get();
        mStream = new BrotliInputStream(mSource);
    }

    @Override
    public int read() throws IOException {
        int ch = mStream.read();
        // A single-byte read reports 1 per byte and 0 at end of stream.
        onRead(ch == -1 ? 0 : 1);
        return ch;
    }

    @Override
    public synchronized void mark(int increment) {
        mStream.mark(increment);
    }

    @Override
    public boolean markSupported() {
        return mStream.markSupported();
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int offset, int len) throws IOException {
        int read;
        // A zero-length request returns before the decoder is touched and counts nothing.
        if (len == 0)
            return 0;

        read = mStream.read(buf, offset, len); // bytes read
        // At end of stream the decoder's -1 is passed to onRead unchanged.
        onRead(read);
        return read;
    }

    @Override
    public synchronized void reset() throws IOException {
        mStream.reset();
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
        // IOUtils.skip reads from the decoder directly, so skipped bytes never pass through onRead
        // and are not counted.
        return IOUtils.skip(mStream, n);
    }

    @Override
    public String toString() {
        return mStream.toString();
    }
}
