package builder;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.build.AbstractStreamBuilder;

/**
 * A commons-io stream builder of T: setInputStream returns the builder itself, to be cast to the
 * subclass, and the subclass's get builds T from the stream set.
 */
public abstract class StreamBuilder<T> extends AbstractStreamBuilder<T, StreamBuilder<T>> {

    /**
     * Public here, so the class a builder makes can read the stream set on it.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return super.getInputStream();
    }
}
