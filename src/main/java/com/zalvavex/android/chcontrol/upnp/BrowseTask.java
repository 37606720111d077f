/*
 * Declares a cancellable browse request against a UPnP service. A caller hands it a ControlPoint
 * through execute2 and learns the outcome through a BrowseListener. LoadStatus names the outcomes
 * an implementation can report, each with a display label.
 */
package com.zalvavex.android.chcontrol.upnp;

import java.util.concurrent.Future;

import app.browse.task.ResourceNode;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Service;

public interface BrowseTask {

    ControlPoint getControlPoint();

    ActionCallback setControlPoint(ControlPoint controlPoint);

    ResourceNode getTarget();

    void setListener(BrowseListener listener);

    /**
     * Hands the task to the given control point to run and returns the pending result, so callers
     * can wait on it or drop it.
     */
    Future execute2(ControlPoint controlPoint);

    boolean isCancelRequested();

    void cancel();

    Service getService();

    boolean isCancelled();

    long getDefaultMaxResults();

    public enum LoadStatus {
        NO_CONTENT("No Content"),
        LOADING("Loading..."),
        OK("OK"),
        ERROR("ERROR"),
        INTERRUPTED("INTERRUPTED"),
        LOGIN("LOGIN");
        public String label;

        LoadStatus(String s) {
            this.label = s;
        }

        /**
         * Gives the six constants in declaration order, the same set and order that values()
         * returns.
         */
        public static LoadStatus[] all() {
            return new LoadStatus[]{NO_CONTENT, LOADING, OK, ERROR, INTERRUPTED, LOGIN};
        }
    }

    public interface BrowseListener {
        void onLoading(BrowseTask BrowseTask);

        void onIdle(BrowseTask BrowseTask);

        void onError(BrowseTask BrowseTask, String message);

        void onNoContent(BrowseTask BrowseTask);

        void onComplete(BrowseTask BrowseTask);

        void onInterrupted(BrowseTask BrowseTask);

    }
}
