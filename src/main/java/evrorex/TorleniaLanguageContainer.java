package evrorex;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

/**
 * Container whose class is set to torleniaLanguage on construction; it adds no properties.
 */
public class TorleniaLanguageContainer extends Container {
   public static final DIDLObject.Class LANGUAGE_CLASS = new DIDLObject.Class("object.container.torleniaLanguage");

   public TorleniaLanguageContainer() {
      this.setClazz(LANGUAGE_CLASS);
   }
}
