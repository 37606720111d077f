/*
 * Builds and interprets a Login action for a LoginService. The constructor picks the credential
 * inputs by service id, settles the request URL and marks the call as needing login. When the JSON
 * reply arrives, onResponse classifies it by link type, sets the service's logged-in flag and
 * reports credential errors through reportError. Replies that count as a successful login go to
 * handleListing, which acts only on LISTING replies and pulls search and logout links from the
 * parsed container onto the service.
 */
package com.zalvavex.android.chcontrol.torlenia;

import android.util.Log;

import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import java.net.URI;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.ClientInfo;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.json.JSONObject;

import torlenia.TorleniaError;
import torlenia.LoginService;

public abstract class LoginRequest extends TorleniaActionCallback
{
	public static final String LOG_TAG = "com.zalvavex.android.chcontrol.torlenia.h";

    public LoginRequest(Service service)
    throws ValidationException
    {
        // Passes no override URL and zero retries, so for a LoginService the URL falls back to the
        // service's stored login URI.
        this(service, null, 0);
    }

    public LoginRequest(Service service, String mUrl, int retries)
    throws ValidationException
    {
        super(new ActionInvocation(service.getAction("Login"), new ClientInfo()), mUrl, retries);

        if(service instanceof LoginService){
	    	LoginService myService= (LoginService)service;

            // Only the user/password id sets credential inputs. LoginNone and LoginOauth2 send
            // none, and any other id is rejected with a ValidationException.
            if("LoginUserPass".equals(myService.getServiceId().getId())){
	            getActionInvocation().setInput("username", myService.getClientSecret());
	            getActionInvocation().setInput("password", myService.getClientId());
	        }else if(!"LoginNone".equals(myService.getServiceId().getId()) && !"LoginOauth2".equals(myService.getServiceId().getId())){
	            throw new ValidationException("Validation of device graph failed, call getErrors() on exception");
	        }

            // An explicit URL also replaces the service's stored login URI, so the fallback below
            // reads that same address for later requests built without a URL.
            if(mUrl != null){
	            myService.setLoginUri(URI.create(mUrl));
	        }

            // Falls back to the service's login URI only when the superclass was given no URL.
            if(super.getUrl() == null){
	            setUrl(myService.getLoginUri().toString());
	        }

            setNeedsLogin(true);
	    }
	}

    /**
     * Returns false for anything that is not a LISTING. For a listing it returns true and calls
     * updateUris, passing null for any link that was not found.
     */
    public static boolean handleListing(LoginService myService, JSONObject json)
    {
		if(TorleniaJsonParser.getLinkType(json) == TorleniaJsonParser.LinkType.LISTING){
	        String mSearchUrl = null;
	        String logout = null;
	        String mLogoutName = null;

	        try{
	            DIDLObject item = TorleniaJsonParser.parseDidl(UPNPContentItem.IDType.of(TorleniaManager.Type.NONE), json, null);

	            if(item instanceof Container){
			    	Iterator<Container> iterator = ((Container) item).getContainers().iterator();

	                while(iterator.hasNext()){
			    		DIDLObject disc= iterator.next();

	                    String mId = disc.getId();

	                    if(mId == null){
				            continue;
				        }

	                    // Child ids match case-insensitively. Children without an id are skipped,
	                    // and a later duplicate id overwrites the value from an earlier one.
	                    if("search".equalsIgnoreCase(mId)){
	                        mSearchUrl= disc.getFirstResource().getValue();
	                    }else if("logout".equalsIgnoreCase(mId)){
	                        logout= disc.getFirstResource().getValue();

				            // Drops the title's first run of non-whitespace and the spaces after
				            // it, keeping the rest; for example, "Logout guest" gives "guest".
				            Matcher matcher= Pattern.compile("^\\S*\\s*(.*)$", Pattern.CASE_INSENSITIVE).matcher(disc.getTitle());
	                        if(matcher.find() && matcher.groupCount() >= 1){
				                mLogoutName= matcher.group(1);
							}
						}
					}
				}
			}catch(Exception exception){
	            // keep whatever was found before the failure
			}
			myService.updateUris(logout, mSearchUrl, mLogoutName);
	        return true;
		}
	    return false;

    }

    /**
     * Returns TRUE when logged in, or when a login form appears on a call that doesn't need login.
     * Returns FALSE for other login-typed replies, and null after reporting an error.
     */
    @Override
    public Boolean onResponse(final ActionInvocation invocation, final JSONObject json, final long mLastTime)
    {
        Log.i(LOG_TAG, "(success) json: " + json.toString());

        LoginService myService= (LoginService)invocation.getAction().getService();
        if(myService == null){
	    	reportError(invocation, TorleniaError.NO_SERVICE, "Incorrect service???");
	        return null;
	    }

        TorleniaJsonParser.LinkType myLinkType= TorleniaJsonParser.getLinkType(json);
        if(myLinkType == TorleniaJsonParser.LinkType.NONE){
            reportError(invocation, TorleniaError.REQUEST_RESPONSE_JSON, json.toString());
	        return null;
	    }

        // Any reply whose link id is "login" means the session is not logged in.
        if("login".equals(myLinkType.getId())){
	        myService.setLoggedIn(false);
	        // A form is accepted only when this request didn't require login. Otherwise a form or
	        // a message means the credentials were rejected.
	        if(myLinkType == TorleniaJsonParser.LinkType.FORM && !getNeedsLogin()){
	            return Boolean.TRUE;
	        }else if(myLinkType == TorleniaJsonParser.LinkType.MESSAGE || myLinkType == TorleniaJsonParser.LinkType.FORM){
	            reportError(invocation, TorleniaError.SERVICE_INVALID_CREDENTIALS, "Incorrect credentials: reenter");
		        return null;
		    }else{
		        return Boolean.FALSE;
			}
		}else if("oauth".equals(myLinkType.getId())){
	        myService.setLoggedIn(false);
            reportError(invocation, TorleniaError.SERVICE_INVALID_CREDENTIALS, "Incorrect credentials: reenter");
            return null;
		}else{
            // Every other link type counts as a successful login; handleListing ignores the reply
            // unless it is a listing.
            handleListing(myService, json);

            myService.setLoggedIn(true);
            return Boolean.TRUE;
		}
	}
}
