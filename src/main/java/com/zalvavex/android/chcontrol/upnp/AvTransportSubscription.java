/*
 * Keeps a GENA subscription to an AVTransport service alive and turns its events into calls on a
 * subclass. Each lifecycle callback from jupnp becomes a SubscriptionEvent that postState queues
 * on the handler. There updateState runs a two-state machine (IDLE, CONNECTED) and asks the
 * subclass, through onAction, to subscribe, restart, unsubscribe or react to a new connection.
 * Event notifications are parsed from the LastChange variable and handed to onEventValues one
 * media instance at a time. The noStartAction and noStopAction flags each suppress one CONNECTED
 * or UNSUBSCRIBE action and are cleared once the matching transition happens.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.os.Handler;
import android.util.Log;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.Event;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.lastchange.InstanceID;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.util.Exceptions;

public abstract class AvTransportSubscription extends SubscriptionCallback
{

    public static final String logTag = "com.zalvavex.android.chcontrol.upnp.h";

    /**
     * Read and written only by updateState and resetState; updateState runs on the handler's
     * thread when reached through postState.
     */
    public SubscriptionState state;

    /**
     * One-shot flag: when set, the next IDLE to CONNECTED transition skips onAction(CONNECTED) and
     * then clears it.
     */
    public boolean noStartAction;
    public boolean noStopAction;

    public Handler handler;

    //------------------------------- CONSTRUCTORS -----------------------------
    public AvTransportSubscription(Service avTransportService) {
        // 1800 is the subscription duration, in seconds, requested from the service.
        super(avTransportService, 1800);
        this.state = SubscriptionState.IDLE;
        this.noStartAction = false;
        this.noStopAction = false;
        // The no-argument Handler binds to the Looper of the constructing thread, so the object
        // must be built on a thread that has one; every queued state update runs there.
        this.handler = new Handler();
    }

    // ------------------------------ INTERFACE IMPLEMENTATION ----------------
    // This will be called once service confirms that it has accepted subscription request.
    // When the subscription is established, a CONNECTED event is generated
    @Override
    public void established(GENASubscription sub) {
        Log.i(logTag, "Subscription with service established, listening for events.");
        // The state is not changed here; the event is queued so updateState runs on the handler's
        // thread and not on jupnp's callback thread.
        postState(SubscriptionEvent.SUCCEED);
    }

    // This will be called every time subscription ends (e.g. due to renewal failure or super.end() call). Reason is null if ended normally.
    @Override
    public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
        if (reason == null) {
            Log.i(logTag, "Subscription with service ended.");
            postState(SubscriptionEvent.ENDED);
        } else { // Abnormal reason of termination
            Log.w(logTag, "Subscription with service ended. Reason: " + reason);

            // Only UNSUBSCRIBE_FAILED and DEVICE_WAS_REMOVED end the subscription for good; every
            // other reason is treated as recoverable.
            switch (reason) {
                case UNSUBSCRIBE_FAILED:
                    postState(SubscriptionEvent.ENDED);
                    break;
                case DEVICE_WAS_REMOVED:
                    postState(SubscriptionEvent.ENDED);
                    break;
                default: // Any other reason: restart the subscription.
                    postState(SubscriptionEvent.RESTART);
                    break;
            }

        }
    }

    @Override
    public void eventReceived(GENASubscription sub) {

        Log.i(logTag, "Event received, sequence number: " + sub.getCurrentSequence());

        // With LastChange objects we've encapsulated the ugly details of LastChange
        // event XML content.

        LastChange lastChange;
        Event lastChangesEvent;

        try {
            // If the notification has no LastChange variable, get returns null and toString
            // throws; the catch below logs it and drops the event.
            String lastChangesXML =
                    sub
                            .getCurrentValues()
                            .get("LastChange")
                            .toString();


            LastChangeParser parser = new AVTransportLastChangeParser();

            // Encapsulating the lastChanges in this Event object.
            lastChangesEvent =
                    (lastChangesXML != null && lastChangesXML.length() > 0)
                            ? parser.parse(lastChangesXML)
                            : new Event();

            lastChange = new LastChange(parser, lastChangesEvent);

        } catch (Exception e) {

            Log.e(logTag, "Error parsing LastChange event content: " + e);
            Log.e(logTag, "Cause: " + Exceptions.unwrap(e));

            // A parse failure drops the whole notification; the subscription state is left
            // untouched.
            return;
        }

        // Por cada media instance cambio.
        for (UnsignedIntegerFourBytes mediaInstance : lastChange.getInstanceIDs()) {

            Log.i(
                    logTag,
                    "Processing LastChange event values for instance: " + mediaInstance
            );

            InstanceID instanceID =
                    lastChangesEvent
                            .getInstanceID(mediaInstance);

            // Copies the instance's changed values into an array sized to the collection, which is
            // the form onEventValues takes.
            EventedValue[] values =
                    instanceID
                            .getValues()
                            .toArray(
                                    new EventedValue[
                                            instanceID.getValues().size()
                                            ]
                            );

            // getValue is a long, and intValue keeps only its low 32 bits, so instance 0 is passed
            // as 0.
            onEventValues(mediaInstance.getValue().intValue(), values);

        }

    }

    // Avisa en el log y reinicia la suscripcion.
    @Override
    public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
        Log.w(logTag, "Events missed (" + numberOfMissedEvents + "), consider restarting this control point!");
        // Missed events are handled like a lost connection: in either state the subclass is asked
        // to RESTART.
        postState(SubscriptionEvent.RESTART);
    }

    @Override
    public void failed(
            GENASubscription sub,
            UpnpResponse reponse,
            Exception ex,
            String defaultMsg
    ) {

        Log.e(logTag, defaultMsg);

        // In IDLE a FAILED event makes the subclass subscribe again; in CONNECTED it is ignored.
        postState(SubscriptionEvent.FAILED);

    }

    //-------------------------------  HELPERS -------------------------------

    // The state is updated on the handler's thread.
    public final synchronized void postState(SubscriptionEvent event) {
        // Each event becomes its own StateUpdateTask, so updates run one at a time on the
        // handler's thread, in the order they were posted.
        handler.post(new StateUpdateTask(event));
    }

    public final void updateState(SubscriptionEvent event) {

        Log.i(
                logTag,
                "(updateState)" +
                        " State: " + state +
                        ", Reason: " +  event +
                        ", noStopAction: " + noStopAction +
                        ", noStartAction: " + noStartAction
        );

        // IDLE reacts to all four events; CONNECTED reacts only to RESTART and ENDED and ignores
        // FAILED and SUCCEED.
        switch (state) {
            case IDLE:
                if (event == SubscriptionEvent.FAILED) {
                    // if it error, try again to subscribe.
                    onAction(SubscriptionAction.SUBSCRIBE);
                } else if (event == SubscriptionEvent.SUCCEED) {
                    state = SubscriptionState.CONNECTED;
                    // Example: after setNoStartAction, a SUCCEED moves the state to CONNECTED
                    // without calling onAction, and the flag is cleared so the next connection
                    // reports normally.
                    if (!noStartAction) {
                        onAction(SubscriptionAction.CONNECTED);
                    }
                    noStartAction = false;
                } else if (event == SubscriptionEvent.RESTART) {
                    onAction(SubscriptionAction.RESTART);
                } else if (event == SubscriptionEvent.ENDED) {
                    state = SubscriptionState.IDLE;
                    onAction(SubscriptionAction.UNSUBSCRIBE);
                }
                break;
            case CONNECTED:
                if (event == SubscriptionEvent.RESTART) {
                    // The state drops to IDLE before onAction, so a SUCCEED that follows the
                    // restart goes through the connect branch again.
                    state = SubscriptionState.IDLE;
                    onAction(SubscriptionAction.RESTART); // The renewal of the subscription failed, restart it
                } else if (event == SubscriptionEvent.ENDED) {
                    state = SubscriptionState.IDLE;
                    // Same one-shot rule as noStartAction: a flagged ENDED returns to IDLE
                    // silently and clears noStopAction.
                    if (!noStopAction) {
                        onAction(SubscriptionAction.UNSUBSCRIBE);
                    }
                    noStopAction = false;
                }
                break;
            default:
                state = SubscriptionState.IDLE;
                break;
        }

    }

    /**
     * Forces IDLE without calling onAction and leaves both flags as they are.
     */
    public void resetState() {
        state = SubscriptionState.IDLE;
    }

    public boolean isConnected() {
        return state == SubscriptionState.CONNECTED;
    }

    public void setNoStartAction() {
        noStartAction = true;
    }

    public void setNoStopAction() {
        noStopAction = true;
    }


    // ------------------------------- ABSTRACT METHODS -------------------------
    public abstract void onEventValues(int instanceId, EventedValue[] changedValues);
    /**
     * Called from updateState with the action the state machine chose.
     */
    public abstract void onAction(SubscriptionAction action);

    public class StateUpdateTask implements Runnable {

        public SubscriptionEvent event;

        public StateUpdateTask(SubscriptionEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            AvTransportSubscription.this.updateState(event);
        }

    }

    // ------------------------------- ENUMERATIONS -----------------------------
    public enum SubscriptionState {
        IDLE,
        CONNECTED
        ;

        public String label = this.name();

        // Este metodo es como un GetObjectsOfType(typeOf(SubscriptionState));
        public static SubscriptionState[] all() {
            return
                new SubscriptionState[] {
                        IDLE,
                        CONNECTED
                }
            ;
        }

    }

    public enum SubscriptionEvent {
        ENDED,
        FAILED,
        SUCCEED,
        RESTART
        ;

        public String label = this.name();

        public static SubscriptionEvent[] all() {
            return
                new SubscriptionEvent[] {
                    ENDED,
                    FAILED,
                    SUCCEED,
                    RESTART
                }
            ;
        };
    }

    public enum SubscriptionAction {
        SUBSCRIBE,
        UNSUBSCRIBE,
        CONNECTED,
        RESTART
        ;
        public String label = this.name();

        public static SubscriptionAction[] all() {

            return
                    new SubscriptionAction[] {
                            SUBSCRIBE,
                            UNSUBSCRIBE,
                            CONNECTED,
                            RESTART
                    }
                    ;

        }

    }

}
