package app.model;

/**
 * Base of the descriptors (app.base.AbstractDescriptor). No caller reads a member of it, so it
 * declares none.
 */
public abstract class Declaration {
}
