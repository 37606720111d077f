package app.iter;

import app.collection.EmptyIterators;

import java.util.Iterator;

public final class EmptyIterable implements IterableSource {
    public static final EmptyIterable EMPTY = new EmptyIterable();

    @Override
    public Iterator iterator() {
        // Every call returns the same shared empty iterator.
        return EmptyIterators.INSTANCE;
    }
}
