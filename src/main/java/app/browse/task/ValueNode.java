/*
 * Pairs a name with an arbitrary value and an optional BrowseHistory parent. Equality and hash
 * code use only name and value, so two nodes under different parents compare equal, and the name
 * doubles as the display text.
 */
package app.browse.task;

/**
 * A class comprising the value and it's name
 */
public class ValueNode 
{	
	
	/**
	 * A name for the value
	 */
	public String name;
	
	public Object value;
	
	public BrowseHistory parent;

	/**
	 * Delegates with a null parent.
	 */
	public ValueNode(String name, Object value) {
		this(null, name, value);
		this.name = name;
		this.value = value;
	}
	
	public ValueNode(BrowseHistory parent, String name, Object value) {
		this.parent = parent;
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public Object getValue() {
		return value;
	}
	
	public BrowseHistory getParent() {
		return parent;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	public void setParent(BrowseHistory parent) {
		this.parent = parent; 
	}
	
	@Override
	public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        ValueNode that = (ValueNode) o;

        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;

        // Both fields are compared null-safely, so two nulls count as equal, which matches how
        // hashCode treats null.
        return value != null ? value.equals(that.value) : that.value == null;

    }
	
	
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
    
    @Override
    public String toString() {
		// May return null when no name is set.
		return name;
	}

}
