/*
 * Runs a Torlenia "Search" action one page at a time and fills a ResourceNode with the results.
 * The invocation carries the query as input "q" and the type as "t", and a BrowsableService
 * supplies the URL it is sent to. onResponse parses the JSON reply into a DIDL object, and
 * createChildNodes turns its containers and items into UPNPContentItem nodes. A main-looper
 * runnable then applies those nodes to the tree, and postStateAsync passes a status to
 * handleState, which picks the listener callback. The copy constructor builds the action for the
 * following page from this one's next offset, running item count and next-page URL.
 */
package com.zalvavex.android.chcontrol.torlenia;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.browse.task.ResourceNode;

import com.zalvavex.android.chcontrol.upnp.BrowseTask;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import java.util.Iterator;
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

import torlenia.TorleniaError;
import torlenia.BrowsableService;
import torlenia.NextPageUrlProperty;
import torlenia.SubClassProperty;

public class TorleniaSearchAction extends TorleniaActionCallback implements BrowseTask
{
	public static final String LOG_TAG = "com.zalvavex.android.chcontrol.torlenia.k";

    public Service service;
    public BrowseTask.BrowseListener listener;
    public ResourceNode tree;
    /**
     * Cap on the running item count; once itemCount reaches it, an OK status reports completion
     * even when a next page exists.
     */
    public long maxResults;
    /**
     * Page index, 0 for the first page; only page 0 clears the tree and reports LOADING.
     */
    public long offset;
    /**
     * Items actually added to the tree over all pages so far, carried into continuation actions.
     */
    public long itemCount;
    /**
     * Stays null unless a reply carries NextPageUrlProperty; null means no further page is
     * offered.
     */
    public String nextUrl;
    public String query;
    public String type;
    public boolean interrupted;
    /**
     * -1 until the first cancel(), then the time of that call in wall-clock milliseconds.
     */
    public long cancelTime;

    public TorleniaSearchAction(Service service, ResourceNode tree, BrowseTask.BrowseListener listener, String s, String s1, long 	offset, long totalItems, Long maxResultCount)
    {
        super(new ActionInvocation(service.getAction("Search"), new ClientInfo()), null);
	    getActionInvocation().setInput("q", s);
	    getActionInvocation().setInput("t", s1);

        if(service instanceof BrowsableService){
	    	super.setUrl(((BrowsableService)service).getSearchUri().toString());
		}

        this.service = service;
        this.tree = tree;
        // A null maxResultCount falls back to getDefaultMaxResults, which is 1000.
        this.maxResults = (maxResultCount == null ? getDefaultMaxResults() : maxResultCount.longValue());
        this.offset = offset;
        this.itemCount = totalItems;
        nextUrl = null;
        query = s;
        type = s1;
        interrupted = false;
        cancelTime = -1L;
        this.listener = listener;
	}

    public TorleniaSearchAction(Service service, ResourceNode tree, String s, long maxResultCount)
    {
        // Searches type "all" from the first page with no listener; setListener can attach one
        // later.
        this(service, tree, null, s, "all", 0L, 0L, Long.valueOf(maxResultCount));
	}

    public TorleniaSearchAction(TorleniaSearchAction other, long maxResultCount)
    {
        this(other.service, other.tree, other.listener, other.query, other.type, other.getNextOffset(), other.itemCount, Long.valueOf(maxResultCount));
        // Replaces the search URI set by the delegated constructor with the next-page URL from the
        // earlier reply.
        super.setUrl(other.nextUrl);
	}

    private void updateNextUrl(DIDLObject didl)
    {
        Log.i(LOG_TAG, "(updateNextUrl) mNextUrl: " + nextUrl);

	    // A reply without NextPageUrlProperty leaves nextUrl as it was, which is null for a fresh
	    // action.
	    if( didl!= null && (DIDLObject.Property) didl.getFirstProperty(NextPageUrlProperty.class) != null){
		    String mNextUrl = didl.getFirstProperty(NextPageUrlProperty.class).getValue();
	        nextUrl = mNextUrl;
		}
	}

    private void updateTree(Set items)
    {
        // Notifications are held while the page is applied; page 0 replaces the old contents and
        // later pages append.
        tree.getResource().suspendNotifications();
        if(offset == 0L){
	    	tree.getResource().clear();
		}
		Iterator iterator = items.iterator();
        while(iterator.hasNext()){
	    	UPNPContentItem node= (UPNPContentItem)iterator.next();
	        // Only items the resource accepts are counted, so itemCount can grow by less than the
	        // page size.
	        if(tree.getResource().addItem(node)){
	            itemCount++;
	        }
	    }
	    tree.getResource().resumeNotifications();
	}

    private void updateContainer(DIDLObject didl)
    {

	}

    private void postState(BrowseTask.LoadStatus loadStatus)
    {
        postStateAsync(loadStatus, null);
	}



    private void notifyError(String message)
    {
        if(listener != null){
	    	listener.onError(this, message);
		}

	}

    private void notifyComplete()
    {
        if(listener != null){
	    	listener.onNoContent(this);
		}

	}

    private void postStateAsync(BrowseTask.LoadStatus loadStatus, String message)
    {
        // Posting to the main looper makes handleState and every listener callback run on the main
        // thread.
        Handler mHandler= new Handler(Looper.getMainLooper());
        Runnable dispatch= new Runnable()
        {
            public void run()
            {
                handleState(loadStatus, message);

			}

	    };
        mHandler.post(dispatch);
	}

    private void handleState(BrowseTask.LoadStatus loadStatus, String message)
    {
        // A cancel overrides whatever status arrives, so a page that finishes after cancel() still
        // reports INTERRUPTED.
        BrowseTask.LoadStatus loadStatus1= (interrupted ? BrowseTask.LoadStatus.INTERRUPTED : loadStatus);
        switch(loadStatus1){
	    case OK:
	        // Another page exists and the cap is not reached, so the listener's onComplete asks
	        // for more. Example: 950 items with a next URL gives onComplete; 1000 items gives
	        // onNoContent.
	        if(nextUrl != null && itemCount < maxResults){
	            notifyLoadMore();
		        break;
		    }else{
			    notifyComplete();
		        break;
		    }
		case NO_CONTENT:
		    notifyComplete();
	        break;
	    case LOADING:
	        // Later pages load without a second loading notice.
	        if(offset == 0L){
                notifyLoading();
			}
	    	break;
	    case INTERRUPTED:
	        notifyInterrupted();
		    break;
	    case LOGIN:
	        if(listener != null){
		    	listener.onIdle(this);
			}
		    break;
	    case ERROR:
	        notifyError(message);
		    break;
		default:
	        break;
	    }
	}

    private void notifyLoadMore()
    {
        if(listener != null){
	    	listener.onComplete(this);
		}

	}

    private void notifyLoading()
    {
        if(listener != null){
	    	listener.onLoading(this);
		}

	}

    private void notifyInterrupted()
    {
        if(listener != null){
	    	listener.onInterrupted(this);
		}

	}

    @Override
	public Future execute2(ControlPoint controlpoint)
    {
        return controlpoint.execute(this);
	}

    /**
	 * @return the tree
	 */
	@Override
	public ResourceNode getTarget()
	{
	    return tree;
	}

	@Override
	public boolean isCancelRequested()
	{
		return interrupted;
	}

	@Override
	public void cancel()
	{
        // Only the first cancel sets cancelTime, so repeated calls do not push back the 10 s
        // window in isCancelled.
        if(!interrupted){
	    	cancelTime= System.currentTimeMillis();
		}

        interrupted= true;
	}

    @Override
	public void setListener(BrowseTask.BrowseListener loadListener)
    {
        listener = loadListener;
	}

    @Override
    public void reportError(ActionInvocation actionInvocation, TorleniaError error, String message)
    {
        Log.e(LOG_TAG, "(" + this + ".failure) error: " + error + ", message: " + message);
        // Invalid credentials become LOGIN, which reaches the listener as onIdle; every other
        // error goes out as ERROR with its message.
        if(error == TorleniaError.SERVICE_INVALID_CREDENTIALS){
	    	postStateAsync(BrowseTask.LoadStatus.LOGIN, message);
            return;
	    }

        postStateAsync(BrowseTask.LoadStatus.ERROR, message);
	}

	@Override
	public long getDefaultMaxResults()
	{
	    return 1000L;
	}

    @Override
    public Service getService()
    {
	    return service;
	}

    @Override
    public boolean isCancelled()
    {
        // A cancel at 5000 ms makes this true from 5001 ms past 10000, i.e. after 15000 ms; with
        // no cancel it stays false.
        return cancelTime != -1L && System.currentTimeMillis() > cancelTime + 10000L;
	}

    @Override
    public Boolean onResponse(ActionInvocation invocation, JSONObject json, long mLastTime)
    {

        try{
	        // Without a TorleniaDeviceIdentity the reply is parsed with the NONE type.
	        TorleniaManager.Type defaultType= TorleniaManager.Type.NONE;
	        Object identity= actionInvocation.getAction().getService().getDevice().getIdentity();
	        if(identity instanceof TorleniaDeviceIdentity){
	            defaultType= ((TorleniaDeviceIdentity)identity).getType();
			}

			DIDLObject didl= TorleniaJsonParser.parseDidl(UPNPContentItem.IDType.of(defaultType), json, null);

	        return createChildNodes(invocation, didl);

		}catch(Exception exception){
	        // A parse failure becomes ACTION_FAILED on the invocation and is reported through
	        // failure; null is returned instead of a result.
	        actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Unable to parse received: " + exception, exception));
	        failure(actionInvocation, null);

	        return null;
		}
	}

    @Override
	public void run()
    {
        // A cancelled action never sends its request and only reports INTERRUPTED.
        if(interrupted){
		    postState(BrowseTask.LoadStatus.INTERRUPTED);
		    return;
	    }

        // LOADING is posted on the first attempt only, not again on retries.
        if(getRetries() == 0){
	    	postState(BrowseTask.LoadStatus.LOADING);
		}

        super.run();
	}

    @Override
    public String toString()
    {
        if(tree != null){
	    	return "[" + LOG_TAG + ", " + tree.toString() + "]";
		}else{
	        return null;
		}
	}

    public long getNextOffset()
    {
        // Pages are numbered one by one, so the following page is offset + 1; page 0 gives 1.
        return this.offset + 1L;
	}

    public Boolean createChildNodes(ActionInvocation invocation, DIDLObject didl)
    {

        try{
	    	Iterator iterator;
			// A LinkedHashSet keeps the reply's order, containers first and then items, and drops
			// equal nodes.
			final Set nodes= new LinkedHashSet();

	        if(didl instanceof Container){
		    	iterator= ((Container)didl).getContainers().iterator();

	            while(iterator.hasNext()){
			    	DIDLObject disc= (DIDLObject)iterator.next();

	                // A child whose subclass maps to no IDType is skipped; a child without
	                // SubClassProperty throws here and ends in the catch below.
	                UPNPContentItem.IDType idType= UPNPContentItem.IDType.of(disc.getFirstProperty(SubClassProperty.class).getValue());

		            if(idType != null){
			            nodes.add(new UPNPContentItem(disc, idType, tree.getName()));
				    }
			    }

	            iterator= ((Container)didl).getItems().iterator();

	            while(iterator.hasNext()){
			    	DIDLObject disc= (DIDLObject)iterator.next();

	                UPNPContentItem.IDType idType= UPNPContentItem.IDType.of(disc.getFirstProperty(SubClassProperty.class).getValue());

		            if(idType != null){
			            nodes.add(new UPNPContentItem(disc, idType, tree.getName()));
				    }
			    }

			}else if(didl instanceof Item){
		    	// A reply that is a single Item becomes one node.
		    	UPNPContentItem.IDType idType = UPNPContentItem.IDType.of(didl.getFirstProperty(SubClassProperty.class).getValue());

		        if(idType != null){
			        nodes.add(new UPNPContentItem(didl, idType, tree.getName()));
			    }
			}

	        // The tree is changed on the main looper; postState posts once more, so handleState
	        // runs only after the page has been applied.
	        Runnable task= new Runnable()
				{
		            public void run()
		            {
			            // apply the tree
		                updateNextUrl(didl);
		                updateContainer(didl);
				    	if(nodes.size() > 0){
			                updateTree(nodes);
		                    postState(BrowseTask.LoadStatus.OK);
                            return;
					    }

		                postState(BrowseTask.LoadStatus.NO_CONTENT);

					}

			    };
		    Handler mHandler= new Handler(Looper.getMainLooper());
		    mHandler.post(task);

	        // TRUE means only that parsing succeeded; the tree update and the status follow later
	        // on the main thread.
	        return Boolean.TRUE;

		}catch(Exception exception){
	        invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Can't create tree child nodes: " + exception, exception));
	        failure(invocation, null);

	        return null;
		}
	}
}
