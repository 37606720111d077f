package impl;

import holder.Component;

/**
 * The Component that holder.Defaults creates as its shared default.
 */
public class ComponentImpl implements Component {
}
