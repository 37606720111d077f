package app.browse.task;

import com.zalvavex.android.chcontrol.upnp.ContentItemList;

public class ResourceNode {
	
	public String name;

	public int index;

	public ValueNode node;

	public ContentItemList resource;

	public String suffix;
				
	public ResourceNode(ValueNode node, String name, String suffix, ContentItemList resource, int index) {
		this.init(node, name, suffix, resource, index);
	}

	/**
	 * @param node
	 * @param name
	 * @param suffix
	 * @param resource can be null, and will then be replaced by a new list built from name and suffix
	 * @param index
	 */
	public final void init(ValueNode node, String name, String suffix, ContentItemList resource, int index) {
		this.name = name;
		this.node = node;
		this.suffix = suffix;
		this.index = index;
		

		this.resource = resource;
		// The new list is built from name and suffix as already assigned above.
		if(resource == null) {
			this.resource = new ContentItemList(this.name, this.suffix);
		}
	}
	
	/**
	 * Create a resource node with a new resource list
	 *
	 * @param node
	 * @param name
	 * @param suffix
	 * @param index
	 */
	public ResourceNode(ValueNode node, String name, String suffix, int index) {
		this(node, name, suffix, null, index);
	}
	
	public ResourceNode(ValueNode node, String name, String suffix) {
		// Index -1 is used when no index is given.
		this(node, name, suffix, null, -1);
	}
	
	/**
	 * Create the node with the same node, name and index from 
	 * another node but only change the suffix.
	 * 
	 * @param copy
	 * @param suffix
	 */
	public ResourceNode(ResourceNode copy, String suffix) {
		// The copy gets a new resource list; the one in copy is not shared.
		this(copy.node, copy.name, suffix, null, copy.index);
	}
	
	public ResourceNode(ValueNode node, String name) {
		
		// Checked up front because the suffix is taken from the node's name.
		if(node == null) {
			throw new NullPointerException("node cannot be null"); 
		}
		
		this.init(node, name, node.getName(), null, -1);
	}

	public String getSuffix() {
		return suffix;
	}
	
	public ContentItemList getResource() {
		return resource;
	}

	public ValueNode getNode() {
		return node;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getName() {
		return name;
	}
	
	public String getFullName() {
		// Throws NullPointerException when name or suffix is null.
		return name.concat(suffix); 
	}
	
	public void setResource(ContentItemList resource) {
		this.resource = resource;
	}
	
	@Override
	public String toString() {
		// The node's name takes precedence over the full name.
		if(node != null) {
			return node.toString();
		} else {
			return getFullName();
		}
	}

	
	
}
