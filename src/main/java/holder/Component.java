package holder;

/**
 * The type of Defaults.defaultImpl. No caller reads a member of it, so it declares none.
 */
public interface Component {
}
