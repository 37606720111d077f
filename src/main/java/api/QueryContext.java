package api;

/**
 * What a ContentLister is asked under, passed to findAll with the wanted class. No caller reads a
 * member of it, so it declares none.
 */
public interface QueryContext {
}
