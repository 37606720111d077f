/*
 * Shared Sequence whose iterator always comes from Collections.emptyIterator, so it yields no
 * elements.
 */
package app.iter;

import java.util.Collections;
import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class EmptyIterable implements Sequence {
    public static final EmptyIterable EMPTY = new EmptyIterable();

    @Override
    public Iterator iterator() {
        return Collections.emptyIterator();
    }
}
