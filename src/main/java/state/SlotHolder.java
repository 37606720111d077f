/*
 * Keeps an array of AbstractFlow slots, returned as is by its getter.
 */
package state;

public abstract class SlotHolder {

    public final AbstractFlow[] getSlots() {
        return mSlots;
    }

    public AbstractFlow[] mSlots;
}
