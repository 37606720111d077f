/*
 * Wraps a generic Request action for a given URL, with optional action inputs and a login
 * requirement that the shorter constructors default to true.
 */
package com.zalvavex.android.chcontrol.torlenia;

import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.ClientInfo;

public abstract class ServiceRequest extends TorleniaActionCallback
{
	public static Logger LOGGER = Logger.getLogger(ServiceRequest.class.getName());
    public static final String CLASS_NAME = ServiceRequest.class.getName();

    public ServiceRequest(Service service, String mUrl)
    {

        this(service, mUrl, null, Boolean.TRUE);
	}

    public ServiceRequest(Service service, String mUrl, Boolean needsLogin)
    {

        this(service, mUrl, null, needsLogin);
	}

    public ServiceRequest(Service service, String mUrl, Map inputs)
    {

        this(service, mUrl, inputs, Boolean.TRUE);
	}

    public ServiceRequest(Service service, String mUrl, Map inputs, Boolean needsLogin)
    {
        // needsLogin reaches the superclass as given, so a null Boolean passed in is not replaced
        // by the default.
        super(new ActionInvocation(service.getAction("Request"), new ClientInfo()), mUrl, needsLogin);
        if(inputs != null){
	    	// Each map entry becomes an action input; a key that is not a String fails the cast
	    	// with a ClassCastException.
	    	for(Map.Entry en : (Set<Map.Entry>)inputs.entrySet()){
                getActionInvocation().setInput((String)en.getKey(), en.getValue());
			}
		}
	}
}
