package app.browse.task;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.container.Container;

/**
 * Extension of the container DIDL item to allow emulating the presence
 * of a search item on the server.
 */
public class SearchContainer extends Container
{
	/**
	 * UPnP class string that marks this container as a search entry.
	 */
	public final static Class SEARCH_CLASS = new Class("object.container.searchContainer");


	/**
	 * Simply create a container as usual.
	 */
	public SearchContainer(String id, String parentID, String title,
			String creator, Integer childCount) {
		// Passes an empty suggestion list.
		this(id, parentID, title, creator, childCount, new ArrayList());
	}

	/**
	 * Create a container; the suggestions are not used.
	 */
	public SearchContainer(String id, String parentID, String title,
			String creator, Integer childCount, List suggestions) {
		super(id, parentID, title, creator, SEARCH_CLASS, childCount);
		
		// Every instance has the searchable flag cleared.
		super.setSearchable(false);
	}
	
	
}
