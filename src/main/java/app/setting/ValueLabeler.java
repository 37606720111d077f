/*
 * Turns an integer setting value into its display text.
 */
package app.setting;

public interface ValueLabeler {
	String labelFor(int value);
}
