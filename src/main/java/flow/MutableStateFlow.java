/*
 * Flow whose current value can be replaced through setValue.
 */
package flow;

public interface MutableStateFlow extends Flow {

	public abstract void setValue(Object value);

}
