/*
 * Holds one shared ComponentImpl as the default Component, created when the class loads.
 */
package holder;

import impl.ComponentImpl;

public abstract class Defaults {
  public static final Component defaultImpl = new ComponentImpl();
}
