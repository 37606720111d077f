package evrorex;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

/**
 * Container tagged with the torleniaFeed class. setDescription returns this for chaining and
 * replaces the first description instead of adding another.
 */
public class TorleniaFeedContainer extends Container {
   public static final DIDLObject.Class FEED_CLASS = new DIDLObject.Class("object.container.torleniaFeed");

   public TorleniaFeedContainer() {
      this.setClazz(FEED_CLASS);
   }

   public String getLongDescription() {
      return this.getFirstPropertyValue(DIDLObject.Property.UPNP.LONG_DESCRIPTION.class);
   }

   public TorleniaFeedContainer setDescription(String description) {
      this.replaceFirstProperty(new DIDLObject.Property.DC.DESCRIPTION(description));
      return this;
   }

   public String getDescription() {
      return this.getFirstPropertyValue(DIDLObject.Property.DC.DESCRIPTION.class);
   }
}
