/*
 * Turns one Browse call into a page of children under a ResourceNode: run() signals loading, the
 * inherited request fetches JSON, onResponse parses it to DIDL, and buildChildNodes filters the
 * entries and posts their insertion to the main thread. Every status, including the ones
 * reportError derives from failures, is posted to the main looper and mapped there to a
 * BrowseListener callback, with cancellation overriding whatever status was asked for. Paging is
 * carried by a chain of actions: a reply's next-page URL is kept in nextUrl, and the parent
 * constructor builds the follow-up that appends to the same node, with the page counter advanced
 * and the item count carried over.
 */
package com.zalvavex.android.chcontrol.torlenia;

import torlenia.TorleniaDevice;
import torlenia.TorleniaError;
import torlenia.NextPageUrlProperty;
import torlenia.SubClassProperty;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.browse.task.ResourceNode;

import com.zalvavex.android.chcontrol.upnp.BrowseTask;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Future;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.ClientInfo;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.json.JSONObject;

/**
 * Runs one Browse request against an Torlenia service and parses the JSON reply into DIDL. It fills
 * the target node's resource on the main thread and reports a LoadStatus to the listener. Further
 * pages are fetched by new actions built from this one through nextUrl.
 */
public class TorleniaBrowseAction extends TorleniaActionCallback implements BrowseTask
{
	public static final String TAG2 = "com.zalvavex.android.chcontrol.torlenia.d";
	
	/**
	 * Set by cancel(); read when run() starts and again when each posted status is delivered.
	 */
	public boolean cancelled = false;
	/**
	 * Time of the first cancel() call in milliseconds, or -1 until then; later calls leave it
	 * unchanged.
	 */
	public long cancelTime = -1;
	
	public Service service;
	public ResourceNode state;
	/**
	 * 0 for the first request; each follow-up built from a parent adds one, so it counts requests
	 * rather than items. Only 0 clears the node and lets LOADING through.
	 */
	public long offset;
	/**
	 * Cap compared with loadedCount to decide whether another page is offered.
	 */
	public long maxResults;
    /**
     * Items actually added to the node across the whole chain, carried over from the parent
     * action.
     */
    public long loadedCount;
    
    /**
     * Next-page URL from the latest reply, or null when none was given; only a non-null value lets
     * an OK status ask for more.
     */
    public String nextUrl;
    
    public BrowseListener callback;

    
    /**
     * Starts a first page with no listener, with offset and loaded count at zero.
     */
    public TorleniaBrowseAction(Service service, ResourceNode state, long maxResults)
    {
        this(service, state, null, 0, 0, maxResults);
    }

    public TorleniaBrowseAction(Service service, ResourceNode state, BrowseListener callback, long offset, long loaded, Long maxResults)
    {
        super(new ActionInvocation(service.getAction("Browse"), new ClientInfo()), null);
        
        // The request URL is normally the node's suffix; a node whose value is a DeviceEntry uses
        // the device's descriptor URL instead, and the cast there requires the service's device to
        // be a TorleniaDevice.
        String url = state.getSuffix();
        
        // Include the device url.
        if (state.getNode() != null && state.getNode().getValue() instanceof DeviceEntry)
            url = ((TorleniaDevice)service.getDevice()).getIdentity().getDescriptorURL().toString();
        
        super.setUrl(url);
        
        this.service = service;
        this.state = state;
        // A null cap falls back to getDefaultMaxResults(), which is 1000.
        this.maxResults = maxResults != null ? maxResults : getDefaultMaxResults();
        
        this.offset = offset;
        this.loadedCount = loaded;
        
        this.nextUrl = null;
        this.cancelled = false;
        this.cancelTime = -1;
        this.callback = callback;
    }

    public TorleniaBrowseAction(TorleniaBrowseAction parent, long maxResults)
    {
        // Same service, node and listener, offset one higher, and the parent's loadedCount so the
        // cap applies to the whole chain.
        this(parent.service, parent.state, parent.callback, parent.nextOffset(), parent.loadedCount, maxResults);
     
        // Replaces the URL set by the delegated constructor with the parent's next-page URL.
        super.setUrl(parent.nextUrl);
    }
    
    @Override
    public void run()
    {
    	// A cancelled action sends no request and reports INTERRUPTED.
    	if (cancelled)
    	{
    		notifyState(LoadStatus.INTERRUPTED);
    		return;
    	}
    	
    	// Only the first attempt reports LOADING, so retries by the base class do not signal it
    	// again.
    	if (getRetries() == 0)
    	{
    		notifyState(LoadStatus.LOADING);
    	}
    	
    	super.run();
    }
    
	@Override
	public Boolean onResponse(final ActionInvocation invocation, JSONObject j, long start)
	{
		try
		{
			// Stays NONE unless the device identity is an TorleniaDeviceIdentity. It selects the ID
			// type used for parsing.
			TorleniaManager.Type type = TorleniaManager.Type.NONE;

			if (actionInvocation.getAction().getService().getDevice().getIdentity() instanceof TorleniaDeviceIdentity)
				type = ((TorleniaDeviceIdentity) actionInvocation.getAction().getService().getDevice().getIdentity()).getType();
			
	    	// Parsing runs on the calling thread; only the node update is posted to the main
	    	// thread.
	    	DIDLObject didl = TorleniaJsonParser.parseDidl(UPNPContentItem.IDType.of(type), j, null);
	    	
			return buildChildNodes(invocation, didl);
		}
		catch (final java.lang.Exception ex)
		{
			// Any parse exception marks the invocation failed, hands it to failure(), and null is
			// returned instead of TRUE.
			actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Unable to parse received: " + ex, ex));
			failure(actionInvocation, null);
		}
		
		return null;        
	}

	public Boolean buildChildNodes(final ActionInvocation invocation, final DIDLObject newDIDLObject)
	{
		Boolean result = null;

		try
		{
			// LinkedHashSet keeps reply order, containers first and then items, and drops entries
			// equal to one already collected.
			final Set<UPNPContentItem> results = new LinkedHashSet<UPNPContentItem>();
			
			if (newDIDLObject instanceof Container)
			{
				for (final DIDLObject subObject : ((Container)newDIDLObject).getContainers())
				{
					// Entries whose sub-class value maps to no IDType are skipped.
					UPNPContentItem.IDType id = UPNPContentItem.IDType.of(subObject.getFirstProperty(SubClassProperty.class).getValue());
					if (id != null)
						results.add(new UPNPContentItem(subObject, id, state.getName()));
				}
				
				for (final DIDLObject subObject : ((Container)newDIDLObject).getItems())
				{
					UPNPContentItem.IDType id = UPNPContentItem.IDType.of(subObject.getFirstProperty(SubClassProperty.class).getValue());
					if (id != null)
						results.add(new UPNPContentItem(subObject, id, state.getName()));
				}
			}
			else if (newDIDLObject instanceof Item)
			{
				UPNPContentItem.IDType id = UPNPContentItem.IDType.of(newDIDLObject.getFirstProperty(SubClassProperty.class).getValue());
				if (id != null)
					results.add(new UPNPContentItem(newDIDLObject, id, state.getName()));
			}
			
			// updateNextUrl and addResults run before notifyState so the OK branch sees the new
			// nextUrl and loadedCount; the status is itself posted again, so the listener hears of
			// it after this runnable has finished.
			final Runnable onResult = new Runnable()
			{	
				@Override
				public void run()
				{	
					updateNextUrl(newDIDLObject);
					updateItem(newDIDLObject);
					
					if (results.size() > 0)
					{
						addResults(results);
						notifyState(LoadStatus.OK);
					}
					else
					{
						notifyState(LoadStatus.NO_CONTENT);   									
					}
				}
			};
			
			new Handler(Looper.getMainLooper()).post(onResult);
			
			// TRUE means the update was queued, not that it has been applied.
			result = Boolean.TRUE;
		}
	 	catch (Exception ex)
	 	{
	 		// Any exception while building the set fails the invocation and returns null; nothing
	 		// is posted.
	 		invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Can't create tree child nodes: " + ex, ex));
	 		failure(invocation, null);
	 	}   	

	 	return result;
	}
	
	public final void updateItem(DIDLObject itemUpdate)
	{		
		// Only applies when the target node holds a UPNPContentItem.
		if (state.getNode() != null && state.getNode().getValue() instanceof UPNPContentItem)
		{
			UPNPContentItem existing = (UPNPContentItem)state.getNode().getValue();
			
			// A cached item is replaced by one built from the reply when the reply describes an
			// equal object; the replacement keeps the old parent ID.
			if (existing.isCached() && itemUpdate != null && itemUpdate.equals(existing.getDidlObject()))
			{
				itemUpdate.setParentID(existing.getDidlObject().getParentID());
				
				existing = new UPNPContentItem(itemUpdate, existing);
				state.getNode().setValue(existing);
			}
			
			// reset() runs on whichever item the node now holds, replaced or not.
			existing.reset();
		}
	}
	
	public final void updateNextUrl(DIDLObject obj)
	{
		Log.i(TAG2, "(updateNextUrl) mNextUrl: " + this.nextUrl);
		
		// A reply without the next-page property leaves nextUrl as it was; for a fresh action that
		// is null, which ends paging.
		if (obj != null)
		{
			DIDLObject.Property<String> node = obj.getFirstProperty(NextPageUrlProperty.class);
	        if (node != null)
	        	nextUrl = node.getValue();
		}
	}
	
	public long nextOffset()
	{
		return offset + 1;
	}
	
	public final void addResults(Set<UPNPContentItem> results)
	{
		state.getResource().suspendNotifications();
		
		// Only the first page clears earlier content; later pages append to it.
		if (offset == 0)
			state.getResource().clear();
				
        for (UPNPContentItem result : results)
        {
        	// Entries with ID "search" or "logout" are never added.
        	if (!"search".equals(result.getDidlObject().getId()) && !"logout".equals(result.getDidlObject().getId()))
        	{
	        	// loadedCount grows only when add() accepts the entry, so rejected entries don't
	        	// count toward maxResults.
	        	if (state.getResource().add(result))
	        		loadedCount++;
        	}
        }
        
        state.getResource().resumeNotifications();
	}
	
	public final void notifyState(LoadStatus state)
	{
		notifyState(state, null);
	}
	public final void notifyState(final LoadStatus state, final String message)
	{ 
		// Delivery always happens on the main looper, whatever thread calls this.
		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable runnable = new Runnable()
		{
            @Override
            public void run()
            {
				LoadStatus selected = state;
				
				// Transform the load status if cancelled.
				if (cancelled)
					selected = LoadStatus.INTERRUPTED;
				
				switch (selected)
				{
					case LOADING:
						// LOADING reaches the listener only for the first page.
						if (offset == 0)
							notifyLoading();
						
						break;
						
					case OK:
						// Example: maxResults 1000, 250 loaded and nextUrl set gives
						// notifyLoadMore; with nextUrl null or 1000 loaded it gives
						// notifyComplete.
						if (nextUrl != null && loadedCount < maxResults)
						{
							// More children to be fetched.
							notifyLoadMore();
						}
						else
						{
							notifyComplete();
						}			
						break;
						
					case NO_CONTENT:
						notifyComplete();
						break;
						
					case ERROR:
						notifyError(message);
						break;
						
					case LOGIN:
						notifyLogin();
						break;
						
					case INTERRUPTED:
						notifyInterrupted();
						break;
				}
            }
		};
		
		handler.post(runnable);
	}
	
	public final void notifyLoading()
	{
		if (callback != null)
			callback.onLoading(this);
	}
	
	public final void notifyError(String msg)
	{
		if (callback != null)
			callback.onError(this, msg);
	}
	
	public final void notifyInterrupted()
	{
		if (callback != null)
			callback.onInterrupted(this);
	}

	/**
	 * Delivers onNoContent, used both for an empty reply and for the last page.
	 */
	public final void notifyComplete()
	{
		if (callback != null)
			callback.onNoContent(this);
	}
	
	/**
	 * A credentials failure arrives here as LOGIN and is delivered as onIdle.
	 */
	public final void notifyLogin()
	{
		if (callback != null)
			callback.onIdle(this);
	}
	
	/**
	 * Delivers onComplete, reached only when a next page exists and the cap is not yet met.
	 */
	public final void notifyLoadMore()
	{
		if (callback != null)
			callback.onComplete(this);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// BrowseTask implementation
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public Service getService()
	{
		return service;
	}
	
	@Override
	public void setListener(BrowseListener listener)
	{
		this.callback = listener;		
	}
	
	@Override
	public long getDefaultMaxResults()
	{
		return 1000;
	}
	
	@Override
	public ResourceNode getTarget()
	{
		return state;
	}
	
	@Override
	public Future execute2(ControlPoint controlPoint)
	{
		// Hands this action to the control point and returns its Future.
		return controlPoint.execute(this);
	}
	
	@Override
	public boolean isCancelled()
	{
		// Reports cancellation once 10 seconds have passed since cancel() was first called.
		return cancelled && System.currentTimeMillis() > (cancelTime + 10000);
	}
	
	@Override
	public boolean isCancelRequested()
	{
		// True at once after cancel(), unlike isCancelled().
		return cancelled;
	}
	
	@Override
	public void cancel()
	{
		// Only the first call stamps cancelTime, so repeated calls don't push back the 10-second
		// window in isCancelled().
		if (!cancelled)
			cancelTime = System.currentTimeMillis();
		
		cancelled = true;
	}

	@Override
	public void reportError(ActionInvocation actionInvoke, TorleniaError error, String defaultMessage)
	{
		Log.e(TAG2, "(" + this + ".failure) error: " + error + ", message: " + defaultMessage);
	
		// Invalid credentials become LOGIN; every other error becomes ERROR carrying
		// defaultMessage.
		if (error == TorleniaError.SERVICE_INVALID_CREDENTIALS)
		{
			notifyState(LoadStatus.LOGIN, defaultMessage);
		}
		else
		{
			notifyState(LoadStatus.ERROR, defaultMessage);			
		}
	}

	@Override
	public String toString()
	{
		if (state != null)
			return "[" + TAG2 + ", " + state.toString() + "]";	
		else
			return null;
	}	
}
