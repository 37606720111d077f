/*
 * Wraps a RoutingSettings with an integer priority and orders entries from highest priority to
 * lowest, since comparePriority subtracts this entry's priority from the other entry's.
 */
package app.player.config;

import device2.DeviceSettings2;
import device2.RoutingSettings;

public class PriorityEntry implements Comparable<Object> {
    public RoutingSettings item;
    public int priority;

    /**
     * Priority is -1 unless the item is ready and muted, in which case it is filterPhase plus
     * inputSource; a locked DeviceSettings2 multiplies it by 16. So phase 2 with input 3 gives 5,
     * or 80 when locked, and a locked item that is not muted gives -16.
     */
    public PriorityEntry(RoutingSettings routingSettings) {
        this.item = routingSettings;
        this.priority = -1;
        if (this.item != null && this.item.isReady()) {
            if (this.item.isMuted()) {
                this.priority = this.item.getFilterPhase() + this.item.getInputSource();
            }
            if ((this.item instanceof DeviceSettings2) && ((DeviceSettings2) this.item).isLocked()) {
                this.priority *= 16;
            }
        }
    }

    public int comparePriority(PriorityEntry priorityEntry) {
        return priorityEntry.getPriority() - this.priority;
    }

    public RoutingSettings getItem() {
        return this.item;
    }

    public int getPriority() {
        return this.priority;
    }

    @Override
    public int compareTo(Object object) {
        return comparePriority((PriorityEntry) object);
    }
}
