/*
 * Invokes the GetSearchCapabilities action and hands its SearchCaps output, as a string, to the
 * subclass's onSearchCapabilities. Subclasses also supply the failure handling that ActionCallback
 * leaves abstract.
 */
package app.browse.task;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

abstract public class SearchCapsCallback extends ActionCallback {
	
	public SearchCapsCallback(Service service) {
        super(new ActionInvocation(service.getAction("GetSearchCapabilities")));
    }
	
	public void success(ActionInvocation invocation) {
        ActionArgumentValue outArgSearchCaps = invocation.getOutput("SearchCaps");
        
        Object value = outArgSearchCaps.getValue();
        String searchCaps = null;
        
        // A null output value is passed on as null rather than as the text "null".
        if(value != null) {
        	searchCaps = value.toString();
        }
        
		onSearchCapabilities(invocation, searchCaps);
	}
    
	abstract public void onSearchCapabilities(ActionInvocation invocation, String searchCaps);
    
    
    	
}
