/*
 * Sends a Logout action to a LoginService's logout URI without requiring a prior login, and on a
 * JSON reply clears the service's logged-in flag.
 */
package com.zalvavex.android.chcontrol.torlenia;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.ClientInfo;
import org.json.JSONObject;

import torlenia.TorleniaError;
import torlenia.LoginService;

public abstract class LogoutRequest extends TorleniaActionCallback
{
	public static final String LOG_TAG = "com.zalvavex.android.chcontrol.torlenia.i";

    public LogoutRequest(Service service)
    {
	    super(new ActionInvocation(service.getAction("Logout"), new ClientInfo()), null);

        if(service instanceof LoginService){
	    	LoginService myService= (LoginService)service;

            // The URL is set only for a LoginService; other services keep the null URL given to
            // the superclass.
            setUrl(myService.getLogoutUri().toString());
            setNeedsLogin(false);
	    }
	}

    @Override
    public Boolean onResponse(ActionInvocation invocation, JSONObject json, long mLastTime)
    {

        // The reply body is never inspected: any response for a LoginService counts as a completed
        // logout.
        LoginService myService= (invocation.getAction().getService() instanceof LoginService) ? (LoginService)invocation.getAction().getService() : null;
        if(myService == null){
	    	reportError(invocation, TorleniaError.NO_SERVICE, "Incorrect service???");
	        return null;
	    }

        myService.setLoggedIn(false);
	    return Boolean.TRUE;
	}
}
