/*
 * Invokes GetSortCapabilities; on success the SortCaps output is turned into a string and
 * delivered to onSortCapabilities, with failure handling left to subclasses.
 */
package app.browse.task;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

abstract public class SortCapsCallback extends ActionCallback {
	
	public SortCapsCallback(Service service) {
        super(new ActionInvocation(service.getAction("GetSortCapabilities")));
    }
	
	public void success(ActionInvocation invocation) {
        ActionArgumentValue outArgSortCaps = invocation.getOutput("SortCaps");
        
        Object value = outArgSortCaps.getValue();
        String sortCaps = null;
        
        // Null stays null; any other value is passed as its toString text.
        if(value != null) {
        	sortCaps = value.toString();
        }
        
		onSortCapabilities(invocation, sortCaps);
	}
    
	abstract public void onSortCapabilities(ActionInvocation invocation, String sortCaps);
    
    
    	
}
