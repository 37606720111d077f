package torlenia;

import java.net.URI;

/**
 * The artistDiscographyURI DIDLLite property.
 * <p>
 * Example: &lt;artistDiscographyURI&gt;http://[url]&lt;/artistDiscographyURI&gt;
 * </p>
 *
 */
public class ArtistDiscographyUriProperty extends TorleniaBaseProperty<URI> implements TorleniaProperty {
    public ArtistDiscographyUriProperty(URI artistUri) {
        // The artist URI is stored as the value of "artistDiscographyURI".
        super(artistUri, "artistDiscographyURI");
    }
}
