package evrorex;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

/**
 * Container with class torleniaPlace set on construction; adds no properties.
 */
public class TorleniaPlaceContainer extends Container {
   public static final DIDLObject.Class PLACE_CLASS = new DIDLObject.Class("object.container.torleniaPlace");

   public TorleniaPlaceContainer() {
      this.setClazz(PLACE_CLASS);
   }
}
