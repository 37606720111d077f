package state;

/**
 * Base of the slots a SlotHolder keeps, one for each collector of its flow. It declares no
 * members; AbstractStateFlow is the slot kind of state flows.
 */
public abstract class AbstractFlow {
}
