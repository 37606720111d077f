package evrorex;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;

/**
 * Container with class torleniaPlace set on construction; adds no properties.
 */
public class TorleniaPlaceContainer extends Container {
   public static final DIDLObject.Class PLACE_CLASS = new DIDLObject.Class("object.container.torleniaPlace");

   public TorleniaPlaceContainer() {
      this.setClazz(PLACE_CLASS);
   }
}
