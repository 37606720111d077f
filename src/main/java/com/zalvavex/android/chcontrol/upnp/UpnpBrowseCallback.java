/*
 * Runs one ContentDirectory Browse action for a tree node and loads the returned DIDL objects into
 * that node's content list. The constructor fills the action inputs. run posts LOADING and lets
 * the jUPnP callback send the request, then success parses the Result XML. received turns each
 * object into a UPNPContentItem and posts the list update to the main thread. Status reaches the
 * listener only through dispatchStatus on the main looper, where a pending cancel turns any status
 * into INTERRUPTED. A follow-up page is built with the copy constructor, which starts where this
 * page's items end.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Future;

import app.browse.task.TorleniaDidlParser;
import app.browse.task.DidlContentList;
import app.browse.task.ResourceNode;
import app.browse.task.ValueNode;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class UpnpBrowseCallback extends ActionCallback implements BrowseTask {
    public static final String TAG = "com.zalvavex.android.chcontrol.upnp.b";
    public ResourceNode target;
    public BrowseFlag browseFlag;
    public String filter;
    public SortCriterion[] sortCriteria;
    /**
     * Index of the first child requested; 0 marks a first page, which clears the list before
     * adding and is the only page that reports loading.
     */
    public long startingIndex;
    public long requestedCount;
    public Service service;
    /**
     * Items actually added to the list by this page, compared with requestedCount to tell a full
     * page from a short one.
     */
    public long receivedCount;
    public boolean cancelRequested = false;
    /**
     * Time of the first cancel request in milliseconds, -1 until then; isCancelled measures its
     * grace period from here.
     */
    public long cancelTime = -1;
    public BrowseTask.BrowseListener listener;

    public UpnpBrowseCallback(Service service, ResourceNode target, BrowseTask.BrowseListener listener, BrowseFlag browseFlag, String filter, SortCriterion[] orderBy,
                              long startFrom, Long count) {
        super(new ActionInvocation(service.getAction("Browse")));
        String objectID = target.getSuffix();
        // Q&D TO DETERMINE WHETHER WE'RE A ROOT DEVICE
        ValueNode value = target.getNode();
        DeviceEntry rootDevice = null;
        String sortCriteriaString = null;
        // A node whose value is a DeviceEntry is a device root, so the object ID becomes "0".
        // Otherwise the parent's root device, if any, is used only to filter the sort order. With
        // no root device found, sortCriteriaString stays null.
        if (value != null) {
            if (value.getValue() instanceof DeviceEntry) {
                rootDevice = (DeviceEntry) value.getValue();
                objectID = "0"; // means browse the root items
            } else if (value.getParent() != null) {
                rootDevice = value.getParent().getRootDevice();
            }

            if (rootDevice != null) {
                sortCriteriaString = SortCriterion.toString(rootDevice.filterSortCriteria(orderBy));
            }
        }

        getActionInvocation().setInput("ObjectID", objectID);
        getActionInvocation().setInput("BrowseFlag", browseFlag.toString());
        getActionInvocation().setInput("Filter", filter);
        getActionInvocation().setInput("StartingIndex", new UnsignedIntegerFourBytes(startFrom));
        // A null count falls back to getDefaultMaxResults, 999, and the same rule sets
        // requestedCount below.
        getActionInvocation().setInput("RequestedCount", new UnsignedIntegerFourBytes(count != null ? count : getDefaultMaxResults()));
        getActionInvocation().setInput("SortCriteria", sortCriteriaString);

        this.service = service;
        this.target = target;
        this.browseFlag = browseFlag;
        this.filter = filter;
        this.startingIndex = startFrom;
        this.requestedCount = count != null ? count : getDefaultMaxResults();
        this.sortCriteria = orderBy;
        this.receivedCount = 0;
        this.cancelRequested = false;
        this.cancelTime = -1;
        this.listener = listener;
    }

    public UpnpBrowseCallback(Service service, ResourceNode target, long count) {
        // Default first page: direct children with all properties ("*"), sorted ascending by
        // album, track number and title, starting at index 0 with no listener.
        this(service, target, null, BrowseFlag.DIRECT_CHILDREN, "*",
                new SortCriterion[]{
                        new SortCriterion(true, "upnp:album"),
                        new SortCriterion(true, "upnp:originalTrackNumber"),
                        new SortCriterion(true, "dc:title")}, 0L, count);
    }

    public UpnpBrowseCallback(UpnpBrowseCallback that, long count) {
        // Continues a paged browse from getTotalReceived, reusing the listener, flag, filter and
        // sort. For example, after a first page from 0 that added 999 items, the next page starts
        // at 999.
        this(that.service, that.target, that.listener, that.browseFlag, that.filter, that.sortCriteria, that.getTotalReceived(), count);
    }

    public ResourceNode getTarget() {
        return target;
    }

    public void setListener(BrowseTask.BrowseListener listener) {
        this.listener = listener;
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    public void cancel() {
        // Only the first call records the time, so repeated cancels do not push back the grace
        // period that isCancelled uses.
        if (!cancelRequested) {
            cancelTime = System.currentTimeMillis();
        }
        cancelRequested = true;
    }

    private void notifyNoContent() {
        if (listener != null) {
            listener.onNoContent(this);
        }
    }

    private void notifyError(String message) {
        if (listener != null) {
            listener.onError(this, message);
        }
    }

    private void notifyInterrupted() {
        if (listener != null) {
            listener.onInterrupted(this);
        }
    }

    private void notifyLoading() {
        if (listener != null) {
            listener.onLoading(this);
        }
    }

    private void notifyComplete() {
        if (listener != null) {
            listener.onComplete(this);
        }
    }

    private void addItems(Set<UPNPContentItem> items) {

        // Notifications are held for the whole batch, so the listener gets one change event from
        // resumeNotifications instead of one per item.
        target.getResource().suspendNotifications();

        // A first page replaces the earlier contents; later pages append.
        if (startingIndex == 0) {
            target.getResource().clear();
        }
        for (UPNPContentItem item : items) {

            if (item.getDidlObject() instanceof Container) {
                // Containers without a title are skipped and not counted.
                if (item.getDidlObject().getTitle() == null) {
                    continue;
                }

                // a ">> Hide Contents" container without a child count is left out
                if (!item.getDidlObject().getTitle().equals(">> Hide Contents") || (((Container) item.getDidlObject()).getChildCount() != null)) {
                    // Only items that addItem accepts are counted, so skipped containers leave
                    // receivedCount below the number the server returned.
                    if (target.getResource().addItem(item)) {
                        receivedCount++;
                    }
                }

            } else if (target.getResource().addItem(item)) {
                receivedCount++;
            }
        }
        target.getResource().resumeNotifications();
    }

    private void postStatus(LoadStatus status) {
        postToMain(status, null);
    }

    private void postToMain(final LoadStatus status, final String message) {
        // Posting to the main looper makes dispatchStatus and the listener callbacks run on the
        // main thread, whatever thread run or failure was called on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                dispatchStatus(status, message);
            }

        });
    }

    private void dispatchStatus(LoadStatus status, String message) {
        // A cancel requested before the posted status runs overrides that status, so the listener
        // then gets onInterrupted whatever the original outcome.
        final LoadStatus statusFinal = cancelRequested ? LoadStatus.INTERRUPTED :
                status;
        switch (statusFinal) {
            case NO_CONTENT:
                notifyNoContent();
                return;
            case LOADING:
                // Later pages load silently; only the first page tells the listener it is loading.
                if (startingIndex == 0) {
                    notifyLoading();
                }
                break;
            case OK:
                // A page is complete only when exactly requestedCount items were added. A short
                // page, say 40 of 999, is reported through onNoContent instead.
                if (receivedCount == requestedCount) {
                    notifyComplete();
                    return;
                }
                notifyNoContent();
                return;
            case ERROR:
                notifyError(message);
                return;
            case INTERRUPTED:
                notifyInterrupted();
                return;
        }
    }

    public Future execute2(ControlPoint controlPoint) {
        return controlPoint.execute(this);
    }

    /**
     * Logs the message and posts ERROR to the main thread; like any status, it becomes INTERRUPTED
     * if a cancel was requested by then.
     */
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMessage) {
        Log.e(TAG, "(" + this + ".failure) message: " + defaultMessage);

        postToMain(LoadStatus.ERROR, defaultMessage);
    }

    public long getDefaultMaxResults() {
        return 999L;
    }

    public Service getService() {
        return service;
    }

    public boolean isCancelled() {
        // True only after 10000 ms have passed since the first cancel; cancelRequested alone turns
        // statuses into INTERRUPTED sooner.
        return cancelRequested && System.currentTimeMillis() > cancelTime + 10000L;
    }

    public long getTotalReceived() {
        // Absolute index just past the last item added. For example, a start of 999 plus 500 added
        // items gives 1499.
        return startingIndex + receivedCount;
    }

    public void received(ActionInvocation actionInvocation, final DIDLContent didl) {
        // A LinkedHashSet keeps server order and drops items that UPNPContentItem's equals treats
        // as duplicates.
        final Set<UPNPContentItem> items = new LinkedHashSet<UPNPContentItem>();
        try {
            // A DidlContentList supplies all objects as one sequence; a plain DIDLContent is read
            // as containers first, then items.
            if (didl instanceof DidlContentList) {
                for (DIDLObject obj : ((DidlContentList) didl).getAllObjects()) {
                    items.add(new UPNPContentItem(obj, UPNPContentItem.IDType.UPNP, target.getName()));
                }
            } else {
                for (Container container : didl.getContainers()) {
                    items.add(new UPNPContentItem(container, UPNPContentItem.IDType.UPNP, target.getName()));
                }

                for (Item item : didl.getItems()) {
                    items.add(new UPNPContentItem(item, UPNPContentItem.IDType.UPNP, target.getName()));
                }
            }

            // The items are built on the calling thread, while the list change and status are
            // moved to the main thread.
            Runnable r = new Runnable() {
                public void run() {
                    if (items.size() > 0) {
                        addItems(items);
                        // postStatus posts again, so OK is dispatched in a later main-thread turn,
                        // after the list has been updated.
                        postStatus(LoadStatus.OK);
                    } else {
                        postStatus(LoadStatus.NO_CONTENT);
                    }
                }
            };
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(r);
        } catch (Exception ex) {
            actionInvocation.setFailure(
                    new ActionException(
                            ErrorCode.ACTION_FAILED,
                            "Can't create tree child nodes: " + ex,
                            ex
                    )
            );
            failure(actionInvocation, null);
        }
    }

    public void run() {
        // A task cancelled before it starts never sends the request and only posts INTERRUPTED.
        if (cancelRequested) {
            postStatus(LoadStatus.INTERRUPTED);
        } else {
            postStatus(LoadStatus.LOADING);
            super.run();
        }
    }

    public void success(ActionInvocation actionInvocation) {
        BrowseResult browseResult = new BrowseResult(
                actionInvocation.getOutput("Result").getValue().toString(),
                (UnsignedIntegerFourBytes) actionInvocation.getOutput("NumberReturned").getValue(),
                (UnsignedIntegerFourBytes) actionInvocation.getOutput("TotalMatches").getValue(),
                (UnsignedIntegerFourBytes) actionInvocation.getOutput("UpdateID").getValue()
        );

        // An empty response, with zero items returned or no XML, goes through received with an
        // empty list and ends as NO_CONTENT.
        if (browseResult.getCountLong() <= 0 || browseResult.getResult().length() <= 0) {
            received(actionInvocation, new DidlContentList());
            return;
        }


        try {
            // Parse errors are caught below and reported as an ACTION_FAILED failure rather than
            // thrown.
            received(actionInvocation, new TorleniaDidlParser().parse(browseResult.getResult()));
        } catch (Exception ex) {
            actionInvocation.setFailure(
                    new ActionException(
                            ErrorCode.ACTION_FAILED,
                            "Can't parse DIDL XML response: " + ex, ex
                    )
            );
            failure(actionInvocation, null);
        }
    }

    public String toString() {
        // Returns null rather than a string when there is no target.
        return (target != null ? "[" + TAG + ", " + target.toString() + "]" : null);
    }

}
