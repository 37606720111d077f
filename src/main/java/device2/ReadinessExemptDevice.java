package device2;

/**
 * A device whose tabs are shown without waiting for it to become ready: it never answers the
 * config request (PagerAdapter.rebuildItems).
 */
public interface ReadinessExemptDevice extends Device2 {
}
