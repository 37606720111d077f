/*
 * Extends the library music-artist container with a Dublin Core description property, kept in the
 * object's own property list, and passes the three constructors through to the parent unchanged.
 */
package app.browse.task;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicArtist;

/**
 * A {@link MusicArtist} with a description property.
 */
public class ArtistContainer extends MusicArtist 
{
	
	/**
	 * Replaces any existing description rather than adding a second one, and returns this so calls
	 * can be chained.
	 */
	public ArtistContainer setDescription(String description) {
		this.replaceFirstProperty(new DIDLObject.Property.DC.DESCRIPTION(description));
		return this;
	}
	
	public String getDescription() {
		return getFirstPropertyValue(DIDLObject.Property.DC.DESCRIPTION.class);
	}

	public ArtistContainer() {
		super();
	}

	public ArtistContainer(Container container) {
		super(container);
	}

	public ArtistContainer(String id, String parentID, String title,
			String creator, Integer childCount) {
		super(id, parentID, title, creator, childCount);
	}

}
