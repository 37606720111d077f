/*
 * DIDL container model for a radio entry, exposing album art, short and long descriptions and
 * artists. Getters read properties from the container's property list. getArtistName reduces the
 * first artist to a plain name, while the other accessors return whole property objects.
 */
package evrorex;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.container.Container;

/**
 * Container tagged with the torleniaRadio class. Both setters replace the first matching property
 * instead of appending, and return this for chaining.
 */
public class TorleniaRadioContainer extends Container {
   public static final DIDLObject.Class RADIO_CLASS = new DIDLObject.Class("object.container.torleniaRadio");

   public TorleniaRadioContainer() {
      this.setClazz(RADIO_CLASS);
   }

   /**
    * Returns every album art URI property rather than only the first, so several images can be
    * listed; the array is empty when none are set.
    */
   public DIDLObject.Property[] getAlbumArtUris() {
      return this.getProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
   }

   public String getLongDescription() {
      // Yields null when no long description property is present.
      return this.getFirstPropertyValue(DIDLObject.Property.UPNP.LONG_DESCRIPTION.class);
   }

   public TorleniaRadioContainer setDescription(String description) {
      this.replaceFirstProperty(new DIDLObject.Property.DC.DESCRIPTION(description));
      return this;
   }

   public TorleniaRadioContainer setLongDescription(String description) {
      this.replaceFirstProperty(new DIDLObject.Property.UPNP.LONG_DESCRIPTION(description));
      return this;
   }

   public String getDescription() {
      return this.getFirstPropertyValue(DIDLObject.Property.DC.DESCRIPTION.class);
   }

   /**
    * The name of the first artist, or null without one.
    */
   public String getArtistName() {
      // The artist property value is a PersonWithRole; only its name is returned, and the role is
      // dropped.
      PersonWithRole artist = this.getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class);
      return artist == null ? null : artist.getName();
   }

   /**
    * Unlike getArtistName, returns all artist properties with their roles intact, not just the
    * first.
    */
   public DIDLObject.Property[] getArtistProperties() {
      return this.getProperties(DIDLObject.Property.UPNP.ARTIST.class);
   }

}
