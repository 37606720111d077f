package torlenia;

import java.net.URI;

/**
 * The albumArtURI DIDLLite property.
 * <p>
 * Example: &lt;albumArtURI&gt;http://[url]&lt;/albumArtURI&gt;
 * </p>
 *
 */
public class AlbumArtUriProperty extends TorleniaBaseProperty implements TorleniaProperty {
    public AlbumArtUriProperty(URI albumArtUri) {
        // The album art URI is stored as the value of "albumArtURI".
        super(albumArtUri, "albumArtURI");
    }
}
