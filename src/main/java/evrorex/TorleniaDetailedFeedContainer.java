/*
 * DIDL container model for a feed that carries both a Dublin Core description and a UPnP long
 * description. Each setter overwrites the first existing property of its kind and returns the
 * container so calls can be chained.
 */
package evrorex;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

/**
 * Uses the same torleniaFeed class string as TorleniaFeedContainer, so the two cannot be told apart
 * by class alone.
 */
public class TorleniaDetailedFeedContainer extends Container {
   public static final DIDLObject.Class FEED_CLASS = new DIDLObject.Class("object.container.torleniaFeed");

   public TorleniaDetailedFeedContainer() {
      this.setClazz(FEED_CLASS);
   }

   public String getLongDescription() {
      // Returns null when no long description property has been set.
      return this.getFirstPropertyValue(DIDLObject.Property.UPNP.LONG_DESCRIPTION.class);
   }

   public TorleniaDetailedFeedContainer setLongDescription(String longDescription) {
      // replaceFirstProperty keeps at most one long description, so calling the setter repeatedly
      // never accumulates entries.
      this.replaceFirstProperty(new DIDLObject.Property.UPNP.LONG_DESCRIPTION(longDescription));
      return this;
   }

   public TorleniaDetailedFeedContainer setDescription(String description) {
      this.replaceFirstProperty(new DIDLObject.Property.DC.DESCRIPTION(description));
      return this;
   }

   public String getDescription() {
      return this.getFirstPropertyValue(DIDLObject.Property.DC.DESCRIPTION.class);
   }
}
