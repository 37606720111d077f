/*
 * Runs one browse, list or search request at a time against a media server's UPnP remote service
 * or Torlenia service, and reports progress to registered listeners. The entry methods browse,
 * list and search each build a task, store it in currentTask and feed an opening reason to
 * updateStateMachine. The task's callbacks then send further reasons, which go through only when
 * the task's kind matches the current state. The state machine chains follow-up tasks for more
 * pages, queued sub-containers or queued search queries. It returns to idle on completion, error,
 * login or interrupt, and finished lists are kept in cachedContainers for reuse.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import app.browse.task.ResourceNode;
import app.browse.task.SearchContainer;
import app.browse.task.ValueNode;

import torlenia.TorleniaService;

import com.zalvavex.android.chcontrol.torlenia.TorleniaBrowseAction;
import com.zalvavex.android.chcontrol.torlenia.TorleniaDeviceIdentity;
import com.zalvavex.android.chcontrol.torlenia.TorleniaSearchAction;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDN;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;

/**
 * Implements the task listener so every running task reports back here. state, stage and
 * currentTask together describe the single operation in progress. The opening reasons are handled
 * only in the idle state, so a request made while another operation runs is not started.
 */
public class BrowseController
        implements BrowseTask.BrowseListener {
    public static final String TAG = "com.zalvavex.android.chcontrol.upnp.d";
    /**
     * Finished result lists, matched by key without regard to case in findContainer. browse and
     * list reuse a match instead of sending a new request, and search drops entries whose key
     * contains SCH%RES_ before each new search.
     */
    public List<ContentItemList> cachedContainers = new ArrayList<>();
    /**
     * Task whose results are awaited. It is set to null on every return to idle, and a callback's
     * sender is compared with it so that a report from a replaced task only resets the state.
     */
    public BrowseTask currentTask = null;
    /**
     * Progress counter within one operation: 0 until the first LOADING sends START, 1 once START
     * has gone out, then raised by one for each further page. Example in browse mode: LOADING
     * moves 0 to 1 and sends START, MORE at 1 sends FIRST and moves to 2, and DONE at 2 sends
     * LAST.
     */
    public int stage = 0;

    /**
     * Which operation the controller is running. The is... helpers test it to decide whether a
     * task callback applies.
     */
    public enum BrowseState {
        STATE_IDLE,
        STATE_SEARCH,
        STATE_BROWSE,
        STATE_LIST;

        /**
         * Builds a new array of every constant in declaration order on each call, so a caller may
         * change the array without affecting other callers.
         */
        public static BrowseState[] allValues() {
            return new BrowseState[]{
                    STATE_IDLE,
                    STATE_SEARCH,
                    STATE_BROWSE,
                    STATE_LIST
            };
        }
    }

    /**
     * Inputs to updateStateMachine. BROWSE, BROWSE_CACHED, SEARCH, LIST and LIST_CACHED open an
     * operation from idle, while LOADING, MORE, DONE, ERROR, LOGIN and INTERRUPT come from task
     * callbacks, from posted updates or from interrupt().
     */
    public enum BrowseReason {
        REASON_INIT,
        REASON_BROWSE,
        REASON_BROWSE_CACHED,
        REASON_SEARCH,
        REASON_LIST,
        REASON_LIST_CACHED,
        REASON_LOADING,
        REASON_MORE,
        REASON_DONE,
        REASON_INTERRUPT,
        REASON_ERROR,
        REASON_LOGIN;

        /**
         * Same as BrowseState.allValues: a fresh array in declaration order.
         */
        public static BrowseReason[] allValues() {
            return new BrowseReason[]{
                    REASON_INIT,
                    REASON_BROWSE,
                    REASON_BROWSE_CACHED,
                    REASON_SEARCH,
                    REASON_LIST,
                    REASON_LIST_CACHED,
                    REASON_LOADING,
                    REASON_MORE,
                    REASON_DONE,
                    REASON_INTERRUPT,
                    REASON_ERROR,
                    REASON_LOGIN
            };
        }
    }

    /**
     * Outside observers added through addContentListChangeListener; each gets every notification
     * through onContentChanged.
     */
    public interface BrowseListener {

        /**
         * Tells a listener which operation a notification belongs to. BROWSE, SEARCH and LIST are
         * sent by notifyBrowseListeners, notifySearchListeners and notifyListListeners
         * respectively.
         */
        enum NotifyType {
            NONE,
            BROWSE,
            SEARCH,
            LIST;

            public static NotifyType[] allValues() {
                return new NotifyType[]{
                        NONE,
                        BROWSE,
                        SEARCH,
                        LIST
                };
            }
        }

        enum NotifyAction {
            START,    // indicate start of operation (for progress bar)
            FIRST,    // indicate completion of first page of results
            LAST,     // indicate completion of last page of results
            SINGLE,   // indicate completion of single page of results (e.g., first == last)
            INTERRUPT,// indicate termination of operation (due to request)
            ERROR,    // indicate termination of operation (due to error)
            LOGIN;    // indicate termination of operation (for login)


            public static NotifyAction[] allValues() {
                return new NotifyAction[]{
                        START,
                        FIRST,
                        LAST,
                        SINGLE,
                        INTERRUPT,
                        ERROR,
                        LOGIN
                };
            }
        };

        /**
         * Receives the target node, the list being filled, the action and an index. The index is
         * the list target's index for LIST notifications and -1 for browse and search
         * notifications.
         */
        void onContentChanged(NotifyType contentType, ValueNode valueNode,
                              ContentItemList itemList, NotifyAction action, int index);
    }

    /**
     * Registered observers; addContentListChangeListener keeps out a second entry that is equal to
     * an existing one.
     */
    public List<BrowseListener> listeners = new ArrayList<>();
    /**
     * Queue of container ids still to fetch in list mode. The head is the container being fetched
     * and is removed once its DONE arrives, while sub-containers found in results are appended at
     * the tail.
     */
    public List<String> pendingTitles = null;
    /**
     * List that list mode fills with tracks, either given by the caller or created in list. Every
     * LIST notification carries it.
     */
    public ContentItemList resultContainer = null;
    public BrowseState state = BrowseState.STATE_IDLE;
    /**
     * Queries for the current search as pairs of result key and search criteria, rebuilt by search
     * on each call.
     */
    public ArrayList<Pair<String, String>> searchQueries = new ArrayList<>();
    /**
     * Walks searchQueries: search takes the first pair, and each search DONE takes the next pair
     * until none remain.
     */
    public Iterator<Pair<String, String>> queryIterator = null;
    /**
     * Top-level search result list, holding one item per query that found something, or the raw
     * results of a root query.
     */
    public ContentItemList searchResults = null;

    /**
     * A listener already present is not added again, so registering it twice still gives one
     * notification per event.
     */
    public void addContentListChangeListener(BrowseListener listener) {
        if (!listeners.contains(listener)) {
            Log.i(TAG, "(addOnUPNPContentListChangeListener) " + listener.toString());
            listeners.add(listener);
        }
    }

    /**
     * Removal matches by equals; removing a listener that was never added only logs.
     */
    public void removeContentListChangeListener(BrowseListener listener) {
        Log.i(TAG, "(removeOnUPNPContentListChangeListener) " + listener.toString());
        listeners.remove(listener);
    }

    /**
     * Adds a new unique UPNPContentItem to list
     *
     * @param newItem:  item to add
     * @return true if new item added, false if not
     */
    public final boolean addUniqueItem(UPNPContentItem newItem) {
        // if item is not unique, return false
        for (UPNPContentItem item : resultContainer) {
            // Requires resultContainer to be set, as list does before any DONE. The null-id test
            // sits inside the loop, so it rejects only when the list already holds an item; an
            // empty list still takes a null-id item that has a resource.
            if (newItem.getId() == null) {
                return false;
            } else if (newItem.getId().equalsIgnoreCase(item.getId())) {
                return false;
            }
        }

        // no duplicates, add the new item
        // don't add items with no resource
        Res resource = newItem.getResource();
        // Both the Res and its value must be present; a track without a playable value is dropped
        // and false is returned.
        if ((resource != null) && (resource.getValue() != null)) {
            resultContainer.addItem(newItem);
            return true;
        }
        return false;
    }

    /**
     * Reports on the target node's own resource list, the one being browsed, with index -1.
     */
    public final void notifyBrowseListeners(BrowseTask task, BrowseListener.NotifyAction notify) {
        ContentItemList resource = task.getTarget().getResource();
        ValueNode node = task.getTarget().getNode();
        notifyListeners(BrowseListener.NotifyType.BROWSE, node, resource, notify, -1);
    }

    /**
     * Delivers on the calling thread in registration order and skips null entries.
     */
    public final void notifyListeners(BrowseListener.NotifyType type, ValueNode node,
                                      ContentItemList list, BrowseListener.NotifyAction action, int index) {
        for (BrowseListener l : listeners) {
            if (l != null) {
                l.onContentChanged(type, node, list, action, index);
            }
        }
    }

    /**
     * Unlike browse notifications, this carries resultContainer, the merged track list, and the
     * target's index instead of -1.
     */
    public final void notifyListListeners(BrowseTask task, BrowseListener.NotifyAction notify) {
        ValueNode node = task.getTarget().getNode();
        int index = task.getTarget().getIndex();
        notifyListeners(BrowseListener.NotifyType.LIST, node, resultContainer, notify, index);
    }

    /**
     * Carries searchResults, the top-level list, rather than the list of the query that just
     * finished.
     */
    public final void notifySearchListeners(BrowseTask task, BrowseListener.NotifyAction notify) {
        ValueNode node = task.getTarget().getNode();
        notifyListeners(BrowseListener.NotifyType.SEARCH, node, searchResults, notify, -1);
    }

    /**
     * Find a cached copy of the container results, or null if a
     * copy is not currently cached.
     *
     * @param name: name of container to find
     */
    public final ContentItemList findCachedContainer(String name) {
        // Looks up without removing, so the cache is left unchanged.
        return findContainer(name, false);
    }

    /**
     * With remove false, returns the first entry whose key equals name ignoring case. With remove
     * true, every matching entry is emptied, detached and taken out, and null is returned because
     * container is only set in the non-removing branch; browse uses this to force a new request.
     */
    public final ContentItemList findContainer(String name, boolean remove) {
        ContentItemList container = null;

        if (cachedContainers != null) {
            Iterator<ContentItemList> i = cachedContainers.iterator();

            // The loop stops at the first match only when not removing; when removing, it runs to
            // the end so that duplicates go too.
            while (i.hasNext() && (container == null)) {
                ContentItemList entry = i.next();

                if (entry.getKey().equalsIgnoreCase(name)) {
                    if (remove) {
                        // The entry is emptied and its listener dropped before removal, so a
                        // caller still holding the old list sees it empty.
                        entry.clear();
                        entry.setListener(null);
                        i.remove();
                    } else {
                        container = entry;
                    }
                }
            }
        }

        return container;
    }

    /**
     * Process onLoading update.
     *
     * @param task: the interface requesting the update
     */
    @Override
    public void onLoading(BrowseTask task) {
        // check for task and state matches
        if (isBrowseTask(task) && isBrowsing()) {
            // Each callback forwards only when the task kind matches the state: browse tasks in
            // browse or list mode, search tasks in search mode. A callback of another kind, or one
            // arriving after the return to idle, is dropped.
            updateStateMachine(task, BrowseReason.REASON_LOADING);
        } else if (isSearchTask(task) && isSearching()) {
            updateStateMachine(task, BrowseReason.REASON_LOADING);
        } else if (isBrowseTask(task) && isListing()) {
            updateStateMachine(task, BrowseReason.REASON_LOADING);
        }
    }

    /**
     * Process login update.
     *
     * @param task: the interface requesting the update
     */
    @Override
    public void onIdle(BrowseTask task) {
        // check for task and state matches
        if (isBrowseTask(task) && isBrowsing()) {
            // requires login
            updateStateMachine(task, BrowseReason.REASON_LOGIN);
        } else if (isSearchTask(task) && isSearching()) {
            // Search and list tasks get the same LOGIN handling as browse tasks, and each mode
            // marks its own list as ERROR.
            updateStateMachine(task, BrowseReason.REASON_LOGIN);
        } else if ((isBrowseTask(task) && isListing())) {
            updateStateMachine(task, BrowseReason.REASON_LOGIN);
        }
    }

    /**
     * Process onError update.
     *
     * @param task:     the interface requesting the update
     * @param errorMsg: UPNP error
     */
    @Override
    public void onError(BrowseTask task, String errorMsg) {
        // Logged whatever the state, even when the error is then ignored because the task no
        // longer matches.
        Log.e(TAG, "(onError) " + errorMsg);
        // check for task and state matches
        if (isBrowseTask(task) && isBrowsing()) {
            updateStateMachine(task, BrowseReason.REASON_ERROR);
        } else if (isSearchTask(task) && isSearching()) {
            updateStateMachine(task, BrowseReason.REASON_ERROR);
        } else if ((isBrowseTask(task) && isListing())) {
            updateStateMachine(task, BrowseReason.REASON_ERROR);
        }
    }

    /**
     * Process onNoContent update; proceeds as if the task completed.
     *
     * @param task: the interface requesting the update
     */
    @Override
    public void onNoContent(BrowseTask task) {
        // check for task and state matches
        if (isBrowseTask(task) && isBrowsing()) {
            // No content ends the operation the way a last page does. DONE caches or merges the
            // list and goes idle, or in list and search mode moves on to the next queued container
            // or query.
            updateStateMachine(task, BrowseReason.REASON_DONE);
        } else if (isSearchTask(task) && isSearching()) {
            updateStateMachine(task, BrowseReason.REASON_DONE);
        } else if (isBrowseTask(task) && isListing()) {
            updateStateMachine(task, BrowseReason.REASON_DONE);
        }
    }

    /**
     * Process onComplete update; requests the next page of results.
     *
     * @param task: the interface requesting the update
     */
    @Override
    public void onComplete(BrowseTask task) {
        // check for task and state matches
        if (isBrowseTask(task) && isBrowsing()) {
            // Every completed page is answered with MORE, which starts another request; the chain
            // ends when a DONE, error, login or interrupt reason arrives.
            updateStateMachine(task, BrowseReason.REASON_MORE);
        } else if (isSearchTask(task) && isSearching()) {
            updateStateMachine(task, BrowseReason.REASON_MORE);
        } else if (isBrowseTask(task) && isListing()) {
            updateStateMachine(task, BrowseReason.REASON_MORE);
        }
    }

    /**
     * Process onInterrupted update.
     *
     * @param task: the interface requesting the update
     */
    @Override
    public void onInterrupted(BrowseTask task) {
        // A task reporting its own interruption arrives with a non-null sender, which
        // updateStateMachine compares with currentTask before notifying.
        if (isBrowseTask(task) && isBrowsing()) {
            // proceed as interrupted
            updateStateMachine(task, BrowseReason.REASON_INTERRUPT);
        } else if (isSearchTask(task) && isSearching()) {
            updateStateMachine(task, BrowseReason.REASON_INTERRUPT);
        } else if (isBrowseTask(task) && isListing()) {
            updateStateMachine(task, BrowseReason.REASON_INTERRUPT);
        }
    }

    /**
     * Sends INTERRUPT with no sender. The first call only asks currentTask to cancel, and the
     * operation ends when the task reports onInterrupted or when a later call finds it cancelled.
     * While the cancel is requested but not yet done, a further call changes nothing.
     */
    public void interrupt() {
        updateStateMachine(null, BrowseReason.REASON_INTERRUPT);
    }

    /**
     * Central dispatcher for all three modes: the outer switch picks the state and the inner one
     * the reason, and a reason with no case in that state is ignored. Cases that end an operation
     * clear currentTask, set idle and return. sender is null only when the call comes from
     * interrupt().
     */
    public final void updateStateMachine(final BrowseTask sender, BrowseReason cmd) {
        Log.i(TAG, "(updateStateMachine) sender: " + sender
                + ", state: " + state + ", reason: " + cmd);

        switch (state) {
            case STATE_IDLE:
                switch (cmd) {
                    // Starts the first request at stage 0, so its LOADING callback will send
                    // START.
                    case REASON_BROWSE:
                        state = BrowseState.STATE_BROWSE;
                        stage = 0;
                        sender.execute2(sender.getControlPoint());
                        break;
                    // Cached browse: START is sent now and stage set to 1, and the finish is
                    // posted to the main looper so it runs after browse has returned. The posted
                    // BROWSE_CACHED then meets STATE_BROWSE and sends SINGLE.
                    case REASON_BROWSE_CACHED:
                        state = BrowseState.STATE_BROWSE;
                        notifyBrowseListeners(sender, BrowseListener.NotifyAction.START);
                        stage = 1;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                postStateUpdate(BrowseController.this, sender, BrowseReason.REASON_BROWSE_CACHED);
                            }
                        });
                        break;
                    case REASON_SEARCH:
                        state = BrowseState.STATE_SEARCH;
                        stage = 0;
                        sender.execute2(sender.getControlPoint());
                        break;
                    // List mode starts with the request for the first pending title.
                    case REASON_LIST:
                        state = BrowseState.STATE_LIST;
                        stage = 0;
                        sender.execute2(sender.getControlPoint());
                        break;
                    // Cached first container: after START, the posted DONE processes the cached
                    // list as if it had just been fetched, merging its tracks and queuing its
                    // sub-containers.
                    case REASON_LIST_CACHED:
                        state = BrowseState.STATE_LIST;
                        notifyListListeners(sender, BrowseListener.NotifyAction.START);
                        stage = 1;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                postStateUpdate(BrowseController.this, sender, BrowseReason.REASON_DONE);
                            }
                        });
                        break;
                }
                break;

            case STATE_BROWSE:
                switch (cmd) {
                    // Second half of a cached browse; no request was made, so the only closing
                    // notification is SINGLE.
                    case REASON_BROWSE_CACHED:
                        notifyBrowseListeners(sender, BrowseListener.NotifyAction.SINGLE);
                        currentTask = null;
                        state = BrowseState.STATE_IDLE;
                        return;
                    case REASON_LOADING:
                        // Only the first LOADING of the operation marks the list PROGRESS and
                        // sends START; later pages load without notice because stage is above 0.
                        if (stage == 0) {
                            if (sender.getTarget().getResource() != null) {
                                sender.getTarget().getResource().setState(ContentItemList.ItemState.PROGRESS);
                            }
                            notifyBrowseListeners(sender, BrowseListener.NotifyAction.START);
                            stage += 1;
                        }
                        break;
                    case REASON_MORE:
                        // FIRST goes out once, when the first page finishes; later pages only
                        // raise stage.
                        if (stage == 1) {
                            notifyBrowseListeners(sender, BrowseListener.NotifyAction.FIRST);
                        }
                        stage += 1;
                        // fetch the next page
                        if (sender instanceof UpnpBrowseCallback) {
                            // The follow-up task is built from the finished one. UPnP callbacks
                            // ask for 200 results per page here, while the first UPnP browse
                            // request asked for 30; Torlenia actions use their own default.
                            currentTask = new UpnpBrowseCallback((UpnpBrowseCallback) sender, 200L);
                        } else if (sender instanceof TorleniaBrowseAction) {
                            currentTask = new TorleniaBrowseAction((TorleniaBrowseAction) sender, sender.getDefaultMaxResults());
                        }
                        currentTask.execute2(sender.getControlPoint());
                        break;
                    case REASON_DONE:
                        ContentItemList list = sender.getTarget().getResource();
                        if (list != null) {
                            // add an empty item for lists with no content
                            if (list.isEmpty()) {
                                // The placeholder's id is the list's title and its title is "No
                                // content", so listeners always receive at least one entry.
                                Item item = new Item();
                                item.setId(list.getTitle());
                                item.setTitle("No content");
                                list.addItem(new UPNPContentItem(item,
                                        UPNPContentItem.IDType.UPNP,
                                        sender.getTarget().getName()));
                            }
                            if (cachedContainers != null) {
                                // Only finished lists enter the cache. browse removes older
                                // entries under the same name before a refresh and skips the
                                // request on a hit, so repeated browsing does not pile up copies.
                                cachedContainers.add(list);
                            }
                            list.setState(ContentItemList.ItemState.COMPLETE);
                            // Stage 1 here means no MORE came before this DONE, so the whole
                            // result was one response and SINGLE is sent; otherwise LAST closes
                            // the FIRST sent earlier.
                            if (stage == 1) {
                                notifyBrowseListeners(sender, BrowseListener.NotifyAction.SINGLE);
                            } else {
                                notifyBrowseListeners(sender, BrowseListener.NotifyAction.LAST);
                            }
                        }
                        currentTask = null;
                        state = BrowseState.STATE_IDLE;
                        return;
                    case REASON_INTERRUPT:
                        // Call from interrupt(): with no task, just go idle; otherwise the first
                        // pass only requests the cancel and returns while staying in this state.
                        if (sender == null) {
                            if (currentTask == null) {
                                state = BrowseState.STATE_IDLE;
                                return;
                            }
                            if (!currentTask.isCancelRequested()) {
                                currentTask.cancel();
                                return;
                            } else if (currentTask.isCancelled()) {
                                if (currentTask.getTarget().getResource() != null) {
                                    currentTask.getTarget().getResource().setState(ContentItemList.ItemState.ERROR);
                                }
                                notifyBrowseListeners(currentTask, BrowseListener.NotifyAction.INTERRUPT);
                                currentTask = null;
                                state = BrowseState.STATE_IDLE;
                                return;
                            }
                        } else {
                            // A task reporting its own interruption notifies only if it is still
                            // the current one; a report from a replaced task just resets to idle.
                            if (sender.equals(currentTask)) {
                                if (sender.getTarget().getResource() != null) {
                                    sender.getTarget().getResource().setState(ContentItemList.ItemState.ERROR);
                                }
                                notifyBrowseListeners(sender, BrowseListener.NotifyAction.INTERRUPT);
                            }
                            currentTask = null;
                            state = BrowseState.STATE_IDLE;
                        }
                        return;
                    // Error and login both mark the browsed list ERROR and end the operation; they
                    // differ only in the action sent to listeners.
                    case REASON_ERROR:
                        if (sender.getTarget().getResource() != null) {
                            sender.getTarget().getResource().setState(ContentItemList.ItemState.ERROR);
                        }
                        notifyBrowseListeners(sender, BrowseListener.NotifyAction.ERROR);
                        currentTask = null;
                        state = BrowseState.STATE_IDLE;
                        return;
                    case REASON_LOGIN:
                        if (sender.getTarget().getResource() != null) {
                            sender.getTarget().getResource().setState(ContentItemList.ItemState.ERROR);
                        }
                        notifyBrowseListeners(sender, BrowseListener.NotifyAction.LOGIN);
                        currentTask = null;
                        state = BrowseState.STATE_IDLE;
                        return;
                }
                break;

            case STATE_LIST:
                switch (cmd) {
                    case REASON_LOADING:
                        // In list mode PROGRESS and START apply to resultContainer, and only for
                        // the first container fetched, since stage stays above 0 for the rest of
                        // the operation.
                        if (stage == 0) {
                            if (resultContainer != null) {
                                resultContainer.setState(ContentItemList.ItemState.PROGRESS);
                            }
                            notifyListListeners(sender, BrowseListener.NotifyAction.START);
                            stage += 1;
                        }
                        break;
                    case REASON_MORE:
                        // Pages of one container chain like browse pages but send no FIRST; list
                        // listeners hear only START and one closing action.
                        stage += 1;
                        // fetch the next page
                        if (sender instanceof UpnpBrowseCallback) {
                            currentTask = new UpnpBrowseCallback((UpnpBrowseCallback) sender, 200L);
                        } else if (sender instanceof TorleniaBrowseAction) {
                            currentTask = new TorleniaBrowseAction((TorleniaBrowseAction) sender, sender.getDefaultMaxResults());
                        }
                        currentTask.execute2(sender.getControlPoint());
                        break;
                    case REASON_DONE:
                        // Merges the finished container: MusicTrack items go into resultContainer
                        // through addUniqueItem, and other containers are queued by id for a later
                        // fetch. Appending at the tail and fetching from the head walks the tree
                        // level by level.
                        List<UPNPContentItem> resources = sender.getTarget().getResource();
                        if (resources != null) {
                            for (UPNPContentItem item : resources) {
                                // add resource items
                                if (item.getDidlObject() instanceof MusicTrack) {
                                    addUniqueItem(item);
                                }
                                // add containers
                                else if (item.getDidlObject() instanceof Container) {
                                    // Containers with no title are neither queued nor merged.
                                    if (item.getDidlObject().getTitle() != null) {
                                        switch (item.getDidlObject().getTitle()) {
                                            // These four titles are skipped only when their child
                                            // count is null; with a count, the case falls through
                                            // to default and the container is queued like any
                                            // other.
                                            case ">> Complete Album":
                                            case ">> Hide Contents":
                                            case ">> Show All":
                                            case ">> Tag View":
                                                // skip these entries when they have no child count
                                                if (((Container) item.getDidlObject())
                                                        .getChildCount() == null) {
                                                    break;
                                                }
                                            default:
                                                pendingTitles.add(item.getId());
                                        }
                                    }
                                }
                            }
                        }
                        // Drops the head, the container just processed. Example: titles [A], and A
                        // yields tracks t1, t2 and container B, so the queue becomes [A, B], then
                        // [B], and B is fetched next. If B yields only t3, the queue empties and
                        // SINGLE reports t1, t2, t3.
                        if (!pendingTitles.isEmpty()) {
                            pendingTitles.remove(0);
                        }
                        if (pendingTitles.isEmpty()) {
                            if (resultContainer != null) {
                                resultContainer.setState(ContentItemList.ItemState.COMPLETE);
                            }
                            notifyListListeners(sender, BrowseListener.NotifyAction.SINGLE);
                            currentTask = null;
                            state = BrowseState.STATE_IDLE;
                            return;
                        }
                        // The next node is built from the finished target plus the new head id,
                        // and a cached copy under its full name is looked up so the request can be
                        // skipped.
                        ResourceNode node = new ResourceNode(sender.getTarget(), pendingTitles.get(0));
                        ContentItemList foundCache = findCachedContainer(node.getFullName());
                        if (sender instanceof UpnpBrowseCallback) {
                            // Queued containers ask for 200 results per UPnP request; Torlenia
                            // actions keep their default.
                            currentTask =
                                    new UpnpBrowseCallback(sender.getService(), node,
                                            200L);
                        } else if (sender instanceof TorleniaBrowseAction) {
                            currentTask =
                                    new TorleniaBrowseAction(sender.getService(), node,
                                            sender.getDefaultMaxResults());
                        }
                        currentTask.setListener(this);
                        // For a cached container the new task is never executed: its node takes
                        // the cached list and DONE is posted to the main looper. When the post
                        // runs, it reads currentTask and processes that list as if fetched.
                        if (foundCache != null) {
                            node.setResource(foundCache);
                            currentTask.setControlPoint(sender.getControlPoint());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    BrowseController controller = BrowseController.this;
                                    postStateUpdate(controller, getCurrentTask(controller), BrowseReason.REASON_DONE);
                                }
                            });
                            return;
                        } else {
                            currentTask.execute2(sender.getControlPoint());
                            return;
                        }
                    case REASON_INTERRUPT:
                        // Same interrupt handling as browse mode, except that resultContainer
                        // rather than the target's own list is marked ERROR.
                        if (sender == null) {
                            if (currentTask == null) {
                                state = BrowseState.STATE_IDLE;
                                return;
                            }
                            if (!currentTask.isCancelRequested()) {
                                currentTask.cancel();
                                return;
                            } else if (currentTask.isCancelled()) {
                                if (resultContainer != null) {
                                    resultContainer.setState(ContentItemList.ItemState.ERROR);
                                }
                                notifyListListeners(currentTask, BrowseListener.NotifyAction.INTERRUPT);
                                currentTask = null;
                                state = BrowseState.STATE_IDLE;
                                return;
                            }
                        } else {
                            if (sender.equals(currentTask)) {
                                if (resultContainer != null) {
                                    resultContainer.setState(ContentItemList.ItemState.ERROR);
                                }
                                notifyListListeners(sender, BrowseListener.NotifyAction.INTERRUPT);
                            }
                            currentTask = null;
                            state = BrowseState.STATE_IDLE;
                        }
                        return;
                    case REASON_ERROR:
                        if (resultContainer != null) {
                            resultContainer.setState(ContentItemList.ItemState.ERROR);
                        }
                        notifyListListeners(sender, BrowseListener.NotifyAction.ERROR);
                        currentTask = null;
                        state = BrowseState.STATE_IDLE;
                        return;
                    case REASON_LOGIN:
                        if (resultContainer != null) {
                            resultContainer.setState(ContentItemList.ItemState.ERROR);
                        }
                        notifyListListeners(sender, BrowseListener.NotifyAction.LOGIN);
                        currentTask = null;
                        state = BrowseState.STATE_IDLE;
                        return;
                }
                break;

            case STATE_SEARCH:
                switch (cmd) {
                    // START is sent once for the whole search; later queries reach LOADING with
                    // stage above 0 and stay silent, since stage is not reset between queries.
                    case REASON_LOADING:
                        if (stage == 0) {
                            if (searchResults != null) {
                                searchResults.setState(ContentItemList.ItemState.PROGRESS);
                            }
                            notifySearchListeners(sender, BrowseListener.NotifyAction.START);
                            stage += 1;
                        }
                        break;
                    case REASON_MORE:
                        // Further pages of the same query: Torlenia actions ask for 250 results
                        // and UPnP searches for 200. A sender that is not a TorleniaSearchAction
                        // is cast to ContentSearchCallback.
                        stage += 1;
                        // fetch the next page
                        if (sender instanceof TorleniaSearchAction) {
                            currentTask = new TorleniaSearchAction((TorleniaSearchAction) sender, 250L);
                        } else {
                            currentTask = new ContentSearchCallback((ContentSearchCallback) sender, 200L);
                        }
                        currentTask.execute2(sender.getControlPoint());
                        break;
                    case REASON_DONE:

                        // idType comes from the Torlenia device identity, or is UPNP for a UPnP
                        // search; it labels the category item and the placeholder built below.
                        UPNPContentItem.IDType idType = null;
                        if (sender instanceof TorleniaSearchAction) {
                            idType = UPNPContentItem.IDType.of(
                                    ((TorleniaDeviceIdentity)
                                            sender.getService().getDevice().getIdentity()).getType());

                        } else if (sender instanceof ContentSearchCallback) {
                            idType = UPNPContentItem.IDType.UPNP;
                        }
                        ContentItemList results = sender.getTarget().getResource();

                        if (searchResults != null) {
                            // A query that found something becomes one category item in
                            // searchResults, chosen by the key substring that the results list's
                            // key contains. The full list is cached so findCachedContainer can
                            // return it later, and an empty result adds nothing.
                            if ((results != null) && (results.size() > 0)) {
                                SearchContainer container = null;

                                if (results.getKey().contains("SCH%RES_ALB_TTL")) {
                                    container = new SearchContainer("SCH%RES_ALB_TTL",
                                            "SCH%RES_ROOT", "Albums' title",
                                            null, results.size());
                                } else if (results.getKey().contains("SCH%RES_ALB_ART")) {
                                    container = new SearchContainer("SCH%RES_ALB_ART",
                                            "SCH%RES_ROOT", "Albums' artist",
                                            null, results.size());
                                } else if (results.getKey().contains("SCH%RES_ART_NAM")) {
                                    container = new SearchContainer("SCH%RES_ART_NAM",
                                            "SCH%RES_ROOT", "Artist name",
                                            null, results.size());
                                } else if (results.getKey().contains("SCH%RES_TRK_TTL")) {
                                    container = new SearchContainer("SCH%RES_TRK_TTL",
                                            "SCH%RES_ROOT", "Tracks' title",
                                            null, results.size());
                                } else if (results.getKey().contains("SCH%RES_TRK_ART")) {
                                    container = new SearchContainer("SCH%RES_TRK_ART",
                                            "SCH%RES_ROOT", "Tracks' artist",
                                            null, results.size());
                                } else if (results.getKey().contains("SCH%RES_ROOT")) {
                                    // If the results were already in the root, just add them
                                    searchResults.addAll(results);
                                }
                                if (container != null) {
                                    if (cachedContainers != null) {
                                        cachedContainers.add(results);
                                    }
                                    searchResults.addItem(
                                            new UPNPContentItem(container, idType,
                                                    sender.getTarget().getName()));
                                }
                            }
                        }
                        // Are there more queries to process
                        if (queryIterator.hasNext()) {
                            // Each remaining pair starts its own task under a node named by the
                            // pair's key. Follow-up UPnP queries ask for 30 results and Torlenia
                            // ones for 250, and returning here keeps the state SEARCH until the
                            // last query's DONE.
                            Pair<String, String> request = queryIterator.next();
                            ResourceNode node = new ResourceNode(sender.getTarget(), request.first);
                            if (sender instanceof TorleniaSearchAction) {
                                currentTask =
                                        new TorleniaSearchAction(sender.getService(), node, request.second,
                                                250L);
                            } else if (sender instanceof ContentSearchCallback) {
                                currentTask =
                                        new ContentSearchCallback(sender.getService(), node, request.second,
                                                30L);
                            }
                            currentTask.setListener(this);
                            currentTask.execute2(sender.getControlPoint());
                            return;
                        }
                        // Only after the last query does the top list get COMPLETE and SINGLE. If
                        // no query found anything, a "Nothing found" item with id SCH%RES_ROOT is
                        // added first.
                        if (searchResults != null) {
                            if (searchResults.size() <= 0) {
                                // add an empty item for lists with no content
                                Item item = new Item();
                                item.setId("SCH%RES_ROOT");
                                item.setTitle("Nothing found");
                                searchResults.addItem(new UPNPContentItem(item,
                                        idType,
                                        sender.getTarget().getName()));
                            }
                            searchResults.setState(ContentItemList.ItemState.COMPLETE);
                            notifySearchListeners(sender, BrowseListener.NotifyAction.SINGLE);
                        }
                        currentTask = null;
                        state = BrowseState.STATE_IDLE;
                        return;
                    case REASON_INTERRUPT:
                        // Same interrupt handling as browse mode, except that searchResults is the
                        // list marked ERROR.
                        if (sender == null) {
                            if (currentTask == null) {
                                state = BrowseState.STATE_IDLE;
                                return;
                            }
                            if (!currentTask.isCancelRequested()) {
                                currentTask.cancel();
                                return;
                            } else if (currentTask.isCancelled()) {
                                if (searchResults != null) {
                                    searchResults.setState(ContentItemList.ItemState.ERROR);
                                }
                                notifySearchListeners(currentTask, BrowseListener.NotifyAction.INTERRUPT);
                                currentTask = null;
                                state = BrowseState.STATE_IDLE;
                                return;
                            }
                        } else {
                            if (sender.equals(currentTask)) {
                                if (searchResults != null) {
                                    searchResults.setState(ContentItemList.ItemState.ERROR);
                                }
                                notifySearchListeners(sender, BrowseListener.NotifyAction.INTERRUPT);
                            }
                            currentTask = null;
                            state = BrowseState.STATE_IDLE;
                        }
                        return;
                    case REASON_ERROR:
                        if (searchResults != null) {
                            searchResults.setState(ContentItemList.ItemState.ERROR);
                        }
                        notifySearchListeners(sender, BrowseListener.NotifyAction.ERROR);
                        currentTask = null;
                        state = BrowseState.STATE_IDLE;
                        return;
                    case REASON_LOGIN:
                        if (searchResults != null) {
                            searchResults.setState(ContentItemList.ItemState.ERROR);
                        }
                        notifySearchListeners(sender, BrowseListener.NotifyAction.LOGIN);
                        currentTask = null;
                        state = BrowseState.STATE_IDLE;
                        return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Entry used by the posted Runnables; it has the same effect as calling updateStateMachine on
     * the controller.
     */
    public static void postStateUpdate(BrowseController browseController, BrowseTask task, BrowseReason reason) {
        browseController.updateStateMachine(task, reason);
    }

    /**
     * Read when a posted Runnable runs, so it yields the task current at that moment rather than
     * at posting time.
     */
    public static BrowseTask getCurrentTask(BrowseController browseController) {
        return browseController.currentTask;
    }

    /**
     * Prepares text for the double-quoted values of the search criteria. Backslashes are escaped
     * before quotes so that the backslashes added for quotes are not doubled: a"b\ becomes a\"b\\.
     * Null passes through as null.
     */
    private static String escapeSearchString(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns the requested content list. If refresh is true, any cached content
     * list is cleared and a new list is requested from the service. If refresh is
     * false and the content is cached, the cached content is returned without a new
     * request. If refresh is false and the content is not cached, a new list is requested.
     *
     * @param controlPoint - the UPnP control point
     * @param service      - the service used to request the list
     * @param valueNode    - the node representing the selected value
     * @return the content list updated by the service
     */
    public ContentItemList browse(ControlPoint controlPoint, Service service,
                                  ValueNode valueNode, boolean refresh) {
        // The device UDN names the resource node built for the requested value.
        UDN udn = service.getDevice().getIdentity().getUdn();
        // Requested content list
        ResourceNode node = new ResourceNode(valueNode, udn.toString());

        // Torlenia browses ask for 200 results on the first request and UPnP remote services for
        // 30. Any other service type is refused before the state machine runs.
        currentTask = null;
        if (service instanceof TorleniaService) {
            currentTask = new TorleniaBrowseAction(service, node, 200L);
        } else if (service instanceof RemoteService) {
            currentTask = new UpnpBrowseCallback(service, node, 30L);
        } else {
            throw new InvalidParameterException("service doesn't have a known type");
        }
        currentTask.setListener(this);
        currentTask.setControlPoint(controlPoint);

        // Passing refresh as remove means a refresh deletes every cached copy and gets null back.
        // Both a refresh and a cache miss therefore end with refresh true and a new request; only
        // a hit without refresh uses the cache.
        ContentItemList container = findContainer(node.getFullName(), refresh);
        if (container != null) {
            node.setResource(container);
            refresh = false;
        } else {
            refresh = true;
        }
        // Without a cache hit this is the node's own list, the one the task fills and browse
        // returns.
        container = node.getResource();
        if (refresh) {
            container.setState(ContentItemList.ItemState.PROGRESS);
        }

        // mark Torlenia items as cached when they are refreshed
        if (refresh && (valueNode.getValue() instanceof UPNPContentItem)) {
            UPNPContentItem contentItem = (UPNPContentItem) valueNode.getValue();
            if (UPNPContentItem.IDType.isTorlenia(contentItem.getIDType())) {
                ((UPNPContentItem) valueNode.getValue()).setCached(true);
            }
        }

        // From idle this starts the request, or for a cached list sends START and posts the
        // finish. The list is returned at once and fills or completes later; if another operation
        // is running, neither reason has a case and nothing starts.
        updateStateMachine(currentTask,
                refresh ? BrowseReason.REASON_BROWSE : BrowseReason.REASON_BROWSE_CACHED);

        return container;
    }

    /**
     * Returns the requested list of items from a content list. The containers named by
     * the titles are browsed in turn; cached containers are used without a new request.
     *
     * @param controlPoint - the UPnP control point
     * @param service      - the service used to request the list
     * @param valueNode    - the node representing the selected value
     * @param list         - the container for the updated list
     * @param titles       - the list of titles describing the path to retrieve the desired
     *                     for containers
     * @param index        - the index of the requested item
     * @return the list of items updated by the service
     */
    public ContentItemList list(ControlPoint controlPoint, Service service,
                                ValueNode valueNode, ContentItemList list,
                                List<String> titles, int index) {

        ContentItemList container = null;
        UDN udn = service.getDevice().getIdentity().getUdn();

        // resultContainer is replaced on every call, so tracks merge into the caller's list or
        // into a new one built from the device UDN.
        resultContainer = list;
        if (resultContainer == null) {
            resultContainer = new ContentItemList(udn.toString(), "LST%RES_ROOT");
        }

        currentTask = null;
        if (titles != null) {
            // create a modifiable list of titles
            pendingTitles = new ArrayList<String>(titles);

            // The first title is the head of the queue and the first container fetched; titles
            // must hold at least one id, since get(0) throws on an empty list.
            ResourceNode node = new ResourceNode(valueNode, udn.toString(), pendingTitles.get(0), index);
            if (service instanceof TorleniaService) {
                currentTask = new TorleniaBrowseAction(service,
                        node, 200L);
            } else if (service instanceof RemoteService) {
                currentTask = new UpnpBrowseCallback(service,
                        node, 200L);
            } else {
                throw new InvalidParameterException("service doesn't have a known type");
            }
            currentTask.setListener(this);
            currentTask.setControlPoint(controlPoint);

            resultContainer.setState(ContentItemList.ItemState.PROGRESS);

            // A cached first container skips the request, and LIST_CACHED posts a DONE that merges
            // it.
            container = findCachedContainer(node.getFullName());
            if (container != null) {
                node.setResource(container);
                updateStateMachine(currentTask, BrowseReason.REASON_LIST_CACHED);
            } else {
                updateStateMachine(currentTask, BrowseReason.REASON_LIST);
            }
        } else {
            // create a modifiable list of titles
            pendingTitles = new ArrayList<String>();

            // With no titles the queue starts empty and an EmptyTask carries the node. The posted
            // DONE processes the node's list with that empty queue, and if nothing is queued from
            // it the operation ends at once with SINGLE.
            ResourceNode node = new ResourceNode(valueNode, udn.toString(), valueNode.getName(), null, index);

            currentTask = new EmptyTask(node);
            resultContainer.setState(ContentItemList.ItemState.PROGRESS);
            updateStateMachine(currentTask, BrowseReason.REASON_LIST_CACHED);
        }

        return resultContainer;
    }

    /**
     * Task that makes no request: execute2 does nothing, it has no service or control point, and
     * setListener ignores its listener, so it never calls back. The controller moves it on only
     * through posted updates and interrupt().
     */
    public class EmptyTask implements BrowseTask {
        public ResourceNode params;
        public boolean cancelRequested;

        public EmptyTask(ResourceNode params) {
            this.params = params;
            this.cancelRequested = false;
        }

        @Override
        public Future execute2(ControlPoint controlPoint) {
            return null;
        }

        @Override
        public ResourceNode getTarget() {
            return params;
        }

        @Override
        public boolean isCancelRequested() {
            return cancelRequested;
        }

        /**
         * cancel only records the request. Since isCancelled is always true, one interrupt() asks
         * for the cancel and a second ends the list operation with INTERRUPT.
         */
        @Override
        public void cancel() {
            cancelRequested = true;
        }

        @Override
        public void setListener(BrowseTask.BrowseListener listener) {
            // do nothing
        }

        @Override
        public ControlPoint getControlPoint() {
            return null;
        }

        @Override
        public long getDefaultMaxResults() {
            return 0;
        }

        @Override
        public Service getService() {
            return null;
        }

        /**
         * Always reports the task as cancelled.
         */
        @Override
        public boolean isCancelled() {
            return true;
        }

        @Override
        public ActionCallback setControlPoint(ControlPoint newControlPoint) {
            return null;
        }

        @Override
        public String toString() {
            // Null when no node was given.
            return params != null ? params.toString() : null;
        }
    }

    /**
     * Returns the results of a content list search. Previous search results are removed
     * from the cache, one query is built per searchable category, and the queries are
     * run one after the other.
     *
     * @param controlPoint - the UPnP control point
     * @param service      - the service to query
     * @param upnpItem     - The item selected from the menu
     * @param query        - the search parameters
     * @return the list of found in the search
     */
    public ContentItemList search(ControlPoint controlPoint, Service service,
                                  ValueNode upnpItem, String query) {

        // Clear all previous search results (if they exist)
        if (cachedContainers != null) {
            // Drops every cached list whose key contains SCH%RES_, so a new search is never
            // answered from an earlier search's lists.
            Iterator<ContentItemList> i = cachedContainers.listIterator();
            while(i.hasNext()){
                ContentItemList container = i.next();
                if (container.getKey().contains("SCH%RES_")){
                    i.remove();
                }
            }
        }
        searchQueries.clear();
        if (service instanceof TorleniaService) {
            // Torlenia services get a single query that goes to the root and carries the query text
            // unchanged. With Locale.US and "%s", a null query becomes "null".
            searchQueries.add(new Pair<String, String>("SCH%RES_ROOT",
                    String.format(Locale.US, "%s", query)));
        } else if (service instanceof RemoteService) {
            // The device entry comes from the selected value itself or from its parent's root
            // device; without either, the remote search falls back to one root query.
            DeviceEntry d = null;
            if(upnpItem != null){
                if(upnpItem.getValue() instanceof DeviceEntry){
                    d = (DeviceEntry)upnpItem.getValue();
                } else if(upnpItem.getParent() != null){
                    d = upnpItem.getParent().getRootDevice();
                }
            }
            // Category queries are built only if the server can search on upnp:class. Example:
            // with dc:title and upnp:artist searchable but not dc:creator, four queries are made
            // for album title, album artist, artist name and track title.
            if((d != null) && (d.isSearchable("upnp:class"))){
                // Escaped once, then placed inside the quoted values of every criteria string
                // below.
                String quoted = escapeSearchString(query);
                if(d.isSearchable("dc:title")){
                    searchQueries.add(new Pair<String, String>("SCH%RES_ALB_TTL",
                            String.format(Locale.US, "(upnp:class = \"object.container.album.musicAlbum\" and dc:title contains \"%s\")",
                                    quoted)));
                }
                if(d.isSearchable("upnp:artist")){
                    searchQueries.add(new Pair<String, String>("SCH%RES_ALB_ART",
                            String.format(Locale.US, "(upnp:class = \"object.container.album.musicAlbum\" and upnp:artist contains \"%s\")",
                                    quoted)));
                }
                if(d.isSearchable("dc:title")){
                    searchQueries.add(new Pair<String, String>("SCH%RES_ART_NAM",
                            String.format(Locale.US, "(upnp:class = \"object.container.person.musicArtist\" and dc:title contains \"%s\")",
                                    quoted)));
                    searchQueries.add(new Pair<String, String>("SCH%RES_TRK_TTL",
                            String.format(Locale.US, "(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"%s\")",
                                    quoted)));
                }
                // The track-artist query matches either field, so it needs both to be searchable,
                // and the escaped text fills both placeholders.
                if((d.isSearchable("dc:creator"))
                        && (d.isSearchable("upnp:artist"))){
                    searchQueries.add(new Pair<String, String>("SCH%RES_TRK_ART",
                            String.format(Locale.US, "(upnp:class derivedfrom \"object.item.audioItem\" and (dc:creator contains \"%s\" or upnp:artist contains \"%s\"))",
                                    quoted, quoted)));
                }
            }
            // With no usable device entry, or no searchable fields, the search falls back to one
            // root query with the raw text. Torlenia and remote services therefore always get at
            // least one query.
            if (searchQueries.isEmpty()) {
                searchQueries.add(new Pair<String, String>("SCH%RES_ROOT",
                        String.format(Locale.US, "%s", query)));
            }
        }

        // From here on queryIterator decides which query runs next: the first pair is taken now
        // and the rest on each DONE.
        queryIterator = searchQueries.listIterator();
        UDN udn = service.getDevice().getIdentity().getUdn();
        // searchResults is a new list on every search; category items and the final notification
        // go to it.
        searchResults = new ContentItemList(udn.toString(), "SCH%RES_ROOT");
        // Always cache the top level search results
        if (cachedContainers != null) {
            cachedContainers.add(searchResults);
        }

        Pair<String, String> request = queryIterator.next();
        // Requested content list
        ResourceNode node = new ResourceNode(upnpItem, udn.toString(), request.first);

        currentTask = null;
        if (service instanceof TorleniaService) {
            // The first query asks for 250 results on Torlenia and 30 on UPnP, matching the
            // follow-up queries.
            currentTask = new TorleniaSearchAction(service, node, request.second, 250L);
        } else if (service instanceof RemoteService) {
            currentTask = new ContentSearchCallback(service, node, request.second, 30L);
        } else {
            throw new InvalidParameterException("service doesn't have a known type");
        }
        currentTask.setListener(this);
        currentTask.setControlPoint(controlPoint);

        searchResults.setState(ContentItemList.ItemState.PROGRESS);
        // Search uses the same state machine, so it starts only from idle.
        updateStateMachine(currentTask, BrowseReason.REASON_SEARCH);

        return searchResults;
    }

    /**
     * True between operations, when an opening reason will be accepted.
     */
    public boolean isIdle() {
        return state == BrowseState.STATE_IDLE;
    }

    public boolean isSearching() {
        return state == BrowseState.STATE_SEARCH;
    }

    public boolean isBrowsing() {
        return state == BrowseState.STATE_BROWSE;
    }

    public boolean isListing() {
        return state == BrowseState.STATE_LIST;
    }

    /**
     * A browse task is a UpnpBrowseCallback or a TorleniaBrowseAction. EmptyTask is neither, and
     * null gives false.
     */
    public final boolean isBrowseTask(BrowseTask task) {
        boolean isBrowse = false;
        isBrowse |= task instanceof UpnpBrowseCallback;
        isBrowse |= task instanceof TorleniaBrowseAction;
        return isBrowse;
    }

    /**
     * Takes Object; null or any other type gives false.
     */
    public final boolean isSearchTask(Object task) {
        boolean isSearch = false;
        isSearch |= task instanceof ContentSearchCallback;
        isSearch |= task instanceof TorleniaSearchAction;
        return isSearch;
    }
}
