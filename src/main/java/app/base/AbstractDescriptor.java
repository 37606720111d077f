/*
 * Abstract Declaration subtype that adds no members of its own.
 */
package app.base;

import app.model.Declaration;

@SuppressWarnings("unused")
public abstract class AbstractDescriptor
        extends Declaration {
}
