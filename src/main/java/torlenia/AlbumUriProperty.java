/*
 * Passes an album URI and the fixed descriptor albumURI to the generic property base; nothing
 * else.
 */
package torlenia;

import java.net.URI;

/**
 * The albumURI DIDLLite property.
 *
 */
public class AlbumUriProperty extends TorleniaBaseProperty<URI> implements TorleniaProperty {
    public AlbumUriProperty(URI albumUri) {
        super(albumUri, "albumURI");
    }
}
