package flow;

/**
 * Common type of the flows here: state flows and the wrappers around them. It declares no
 * members; a MutableStateFlow adds setValue.
 */
public interface Flow {
}
