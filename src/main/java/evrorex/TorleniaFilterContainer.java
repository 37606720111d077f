package evrorex;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

/**
 * Container whose class is set to torleniaFilter on construction; it adds no properties.
 */
public class TorleniaFilterContainer extends Container {
   public static final DIDLObject.Class FILTER_CLASS = new DIDLObject.Class("object.container.torleniaFilter");

   public TorleniaFilterContainer() {
      this.setClazz(FILTER_CLASS);
   }
}
