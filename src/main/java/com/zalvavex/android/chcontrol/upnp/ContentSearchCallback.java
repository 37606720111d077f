/*
 * Sends a UPnP ContentDirectory Search action to a media server service and turns the DIDL reply
 * into content items that are added under a resource tree node. The constructor fills the action
 * inputs. run posts LOADING and then executes the action. success parses the reply and hands it to
 * received, which builds the items and posts a job to the main looper that adds them to the tree
 * and posts the final state. Every state change goes to the listener on the main thread, while
 * cancelled and receivedCount are shared between the executing thread and main-thread jobs. A
 * following page is built with the copy constructor, which starts at getTotalReceived.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SearchResult;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

import app.browse.task.TorleniaDidlParser;
import app.browse.task.DidlContentList;
import app.browse.task.ResourceNode;
import app.browse.task.SearchContainer;

public class ContentSearchCallback extends ActionCallback implements BrowseTask {
	public static final String TAG = "com.zalvavex.android.chcontrol.upnp.n";

	public Service service;
	public ResourceNode tree;
	public String searchCriteria;
	public String filter;
	public SortCriterion[] sortCriteria;
	public long startIndex;
	public long requestedCount;
	public BrowseListener listener;
	public long receivedCount;
	public boolean cancelled;
	public long cancelTime;

	/**
	 * Builds a search with no listener, filter "*", sorting by original track number and then
	 * title, and a start index of 0.
	 */
	public ContentSearchCallback(Service service, ResourceNode resource,
			String searchCriteria, long requestedCount) {

		this(service, resource, null, searchCriteria, "*", new SortCriterion[] {
				new SortCriterion(true, "upnp:originalTrackNumber"),
				new SortCriterion(true, "dc:title") }, 0, requestedCount);

	}

	/**
	 * Builds the next page of an earlier search, starting where it stopped: if s started at 0 and
	 * added 50 items, this one starts at 50.
	 */
	public ContentSearchCallback(ContentSearchCallback s, long requestedCount) {
		this(s.service, s.tree, s.listener, s.searchCriteria, s.filter,
				s.sortCriteria, s.getTotalReceived(), requestedCount);
	}

	public ContentSearchCallback(Service service, ResourceNode tree,
			BrowseListener listener, String searchCriteria, String filter,
			SortCriterion[] sortCriteria, long startIndex,
			Long requestedCount) {

		super(new ActionInvocation(service.getAction("Search")));

		// Searches container "0" unless the node holds a SearchContainer, in which case the search
		// is scoped to that container's parent ID.
		String containerId = "0";

		// Stays null, and is sent as the SortCriteria input, when no device entry is found.
		String sortCriteriaString = null;
		if (tree.getNode() != null) {
			if (tree.getNode().getValue() instanceof SearchContainer) {
				containerId = ((SearchContainer) tree.getNode().getValue())
						.getParentID();
			}

			// The device entry is the node's own value or, failing that, the root device of the
			// node's parent, and its filterSortCriteria decides which criteria get sent.
			DeviceEntry deviceEntry = null;
			if (tree.getNode().getValue() instanceof DeviceEntry) {
				deviceEntry = (DeviceEntry) tree.getNode().getValue();
			} else {
				if (tree.getNode().getParent() != null) {
					deviceEntry = tree.getNode().getParent()
							.getRootDevice();
				}
			}

			if (deviceEntry != null) {
				sortCriteriaString = SortCriterion.toString(deviceEntry
						.filterSortCriteria(sortCriteria));
			}

		}

		// Standard spec params
		getActionInvocation().setInput("ContainerID", containerId);
		getActionInvocation().setInput("SearchCriteria", searchCriteria);
		getActionInvocation().setInput("Filter", filter);
		getActionInvocation().setInput("StartingIndex", new UnsignedIntegerFourBytes(startIndex));
		// A null requestedCount falls back to getDefaultMaxResults (999), the same value that is
		// stored in the field below.
		getActionInvocation().setInput("RequestedCount",
				new UnsignedIntegerFourBytes(
						requestedCount == null ? getDefaultMaxResults()
								: requestedCount.longValue()));
		getActionInvocation().setInput("SortCriteria", sortCriteriaString);

		this.service = service;
		this.tree = tree;
		this.searchCriteria = searchCriteria;
		this.filter = filter;
		this.startIndex = startIndex;
		this.requestedCount = requestedCount == null ? getDefaultMaxResults()
				: requestedCount.longValue();
		this.sortCriteria = sortCriteria;
		// Counts only the items this page actually added to the tree, and getTotalReceived adds it
		// to startIndex.
		this.receivedCount = 0L;
		this.cancelled = false;
		this.cancelTime = -1l;
		this.listener = listener;
	}

	@Override
	public void run() {
		// A task cancelled before it runs never sends the request and reports only INTERRUPTED.
		if (cancelled) {
			postState(LoadStatus.INTERRUPTED);
		} else {
			postState(LoadStatus.LOADING);
			super.run();
		}
	}

	@Override
	public Future execute2(ControlPoint controlPoint) {
		return controlPoint.execute(this);
	}

	@Override
	public ResourceNode getTarget() {
		return this.tree;
	}

	@Override
	public boolean isCancelled() {
		// Turns true only 10 seconds after the first cancel, whereas isCancelRequested turns true
		// at once: for a cancel at time t, this stays false until t+10000 ms.
		return this.cancelled && System.currentTimeMillis() > (this.cancelTime + 10000);
	}

	@Override
	public boolean isCancelRequested() {
		return this.cancelled;
	}

	public long getTotalReceived() {
		return this.startIndex + this.receivedCount;
	}

	@Override
	public void cancel() {

		// Records the time only on the first call, so repeated cancels do not extend the 10-second
		// window.
		if (!this.cancelled) {
			this.cancelTime = System.currentTimeMillis();
		}

		this.cancelled = true;
	}

	@Override
	public void setListener(BrowseListener listener) {
		this.listener = listener;
	}

	@Override
	public String toString() {
		if (this.tree != null) {
			return "[" + TAG + ", " + this.tree.toString() + "]";
		}
		return null;
	}

	@Override
	public long getDefaultMaxResults() {
		return 999;
	}

	@Override
	public Service getService() {
		return this.service;
	}

	@Override
	public void success(ActionInvocation invocation) {

		SearchResult searchResult = new SearchResult(
				invocation.getOutput("Result").getValue().toString(),
				(UnsignedIntegerFourBytes) invocation.getOutput("NumberReturned").getValue(),
				(UnsignedIntegerFourBytes) invocation.getOutput("TotalMatches").getValue(),
				(UnsignedIntegerFourBytes) invocation.getOutput("UpdateID").getValue());

		// Parses only replies that have a positive count and a non-empty string; anything else
		// becomes an empty DidlContentList and ends as NO_CONTENT.
		if (searchResult.getCountLong() > 0 && searchResult.getResult().length() > 0) {
			try {
				DIDLContent didl = new TorleniaDidlParser().parse(searchResult.getResult());
				received(invocation, didl);
			} catch (Exception ex) {
				// A parse error is stored on the invocation and goes down the same error path as a
				// failed action.
				invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED,
								"Can't parse DIDL XML response: " + ex, ex));
				failure(invocation, null);
			}
		} else {
			received(invocation, new DidlContentList());
		}

	}

	/**
	 * Builds the items on the calling thread into a LinkedHashSet, which keeps arrival order and
	 * drops entries that are equal. A DidlContentList supplies every object in one list; other
	 * DIDL content yields its containers first and then its items.
	 */
	public void received(final ActionInvocation invocation, DIDLContent didl) {
		final Set<UPNPContentItem> items = new LinkedHashSet<>();
		try {
			if(didl instanceof DidlContentList) {
				for(DIDLObject it : ((DidlContentList) didl).getAllObjects()) {
					items.add(new UPNPContentItem(it, UPNPContentItem.IDType.UPNP, this.tree.getName()));
				}
			} else {
				for (Container childContainer : didl.getContainers())
					items.add(new UPNPContentItem(childContainer, UPNPContentItem.IDType.UPNP, this.tree.getName()));
				for (Item childItem : didl.getItems())
					items.add(new UPNPContentItem(childItem, UPNPContentItem.IDType.UPNP, this.tree.getName()));
			}

			// Tree changes and the final state run on the main looper, so addItemsToTree never
			// runs on the thread that received the reply.
			Runnable job = new Runnable() {
				public void run() {
					if (items.size() > 0) {
						ContentSearchCallback.this.addItemsToTree(items);
						postState(LoadStatus.OK);
					} else {
						postState(LoadStatus.NO_CONTENT);
					}
				}
			};
			(new Handler(Looper.getMainLooper())).post(job);
		} catch (Exception ex) {
			// A failure while building items is reported as ACTION_FAILED through failure.
			invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED,
							"Can't create tree child nodes: " + ex, ex));
			failure(invocation, null);
		}

	}

	@Override
	public void failure(ActionInvocation invocation, UpnpResponse response, String defaultMsg) {
		Log.e(TAG, "(" + this + ".failure) message: " + defaultMsg);
		this.postStateOnMain(LoadStatus.ERROR, defaultMsg);

	}

	/**
	 * Suspends tree notifications so observers see one batch. The first page (startIndex 0) clears
	 * the old children, while later pages append. receivedCount grows only when addItem returns
	 * true.
	 */
	private void addItemsToTree(Set<UPNPContentItem> items) {
		this.tree.getResource().suspendNotifications();
		if (this.startIndex == 0L) {
			this.tree.getResource().clear();
		}

		for (UPNPContentItem ni: items){
			if (this.tree.getResource().addItem(ni)) {
				this.receivedCount += 1L;
			}
		}

		this.tree.getResource().resumeNotifications();
	}

	private void postState(LoadStatus state) {
		postStateOnMain(state, null);
	}

	/**
	 * Posts each state to the main looper, so handleState and every listener callback run on the
	 * main thread in the order they were posted.
	 */
	private void postStateOnMain(final LoadStatus state, final String message) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			public void run() {
				ContentSearchCallback.this.handleState(state, message);
			}
		});
	}

	private void handleState(LoadStatus state, String message) {
		// Cancellation overrides any state, so after cancel the listener only receives
		// onInterrupted.
		if (this.cancelled) {
			state = LoadStatus.INTERRUPTED;
		}

		switch (state) {
			case ERROR:
				this.notifyError(message);
				break;
			case LOADING:
				// Loading is announced only for the first page, so fetching later pages does not
				// reset the view to a loading state.
				if (this.startIndex == 0L) {
					this.notifyLoading();
				}
				break;
			case NO_CONTENT:
				this.notifyNoContent();
				break;
			case OK:
				// A full page (receivedCount equal to requestedCount) reports completion. A short
				// one, such as 40 added out of 999 requested, goes to onNoContent.
				if (this.receivedCount == this.requestedCount) {
					this.notifyOk();
				} else {
					this.notifyNoContent();
				}
				break;
			case INTERRUPTED:
				this.notifyInterrupted();
				break;
			default:
				break;
		}

	}

	/**
	 * Each notify method does nothing while no listener is set.
	 */
	private void notifyOk() {
		if (this.listener != null) {
			this.listener.onComplete(this);
		}

	}

	private void notifyNoContent() {
		if (this.listener != null) {
			this.listener.onNoContent(this);
		}

	}

	private void notifyError(String message) {
		if (this.listener != null) {
			this.listener.onError(this, message);
		}

	}

	private void notifyInterrupted() {
		if (this.listener != null) {
			this.listener.onInterrupted(this);
		}

	}

	private void notifyLoading() {
		if (this.listener != null) {
			this.listener.onLoading(this);
		}

	}

}
