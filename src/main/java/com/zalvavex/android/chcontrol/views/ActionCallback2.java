/*
 * Handles the reply to an action call by reading the link type from the JSON and posting the
 * follow-up work to the fragment's handler. A form reply posts a FormRunnable, a message reply
 * posts a MessageRunnable, and any other reply posts the refresh directly. Form and message
 * runnables receive the same RefreshRunnable, which they run or pass on. Errors are only logged.
 */
package com.zalvavex.android.chcontrol.views;

import android.os.Handler;
import android.util.Log;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.json.JSONObject;

import torlenia.TorleniaError;

import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser;
import com.zalvavex.android.chcontrol.torlenia.ServiceRequest;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;

public class ActionCallback2 extends ServiceRequest {

final UpnpLibraryFragment fragment;
final UpnpManager         upnpManager;
final ControlPoint        controlPoint;

public ActionCallback2(UpnpLibraryFragment fragment, Service service,
                       String action, UpnpManager upnpManager, ControlPoint controlPoint) {
    super(service, action);
    this.fragment = fragment;
    this.upnpManager = upnpManager;
    this.controlPoint = controlPoint;
}

@Override
public void reportError(ActionInvocation actionInvocation, TorleniaError error,
                           String description) {
    Log.e(
            ServiceRequest.TAG,
            "(" + this
                    + ".onPopupActionClick) Can't retrieve: " + description);
}

@Override
public Boolean onResponse(
        ActionInvocation actionInvocation, JSONObject jsonObject,
        long callTime) {
    // Built up front so that every branch that posts work, including the exception path, uses the
    // same refresh step.
    Runnable done = new RefreshRunnable(this);
    try {
        if (TorleniaJsonParser.getLinkType(jsonObject) == TorleniaJsonParser.LinkType.FORM) {
            TorleniaJsonParser.FormPage page = TorleniaJsonParser.FormPage.parseForm(jsonObject);
            // If parseForm returns null, nothing is posted, so the listing is not refreshed for
            // that reply.
            if (page != null) {
                Handler handler = UpnpLibraryFragment.getHandler(this.fragment);
                handler.post(new FormRunnable(this, page, actionInvocation, done));
            }
        } else if (TorleniaJsonParser.getLinkType(jsonObject) == TorleniaJsonParser.LinkType.MESSAGE) {
            TorleniaJsonParser.MessagePage message =
                    TorleniaJsonParser.MessagePage.parseMessage(jsonObject);
            Handler handler = UpnpLibraryFragment.getHandler(this.fragment);
            handler.post(new MessageRunnable(this, message, done));
        } else {
            Handler handler = UpnpLibraryFragment.getHandler(this.fragment);
            handler.post(done);
        }
        // TRUE means the reply was dispatched. The posted runnables run later on the handler's
        // thread.
        return Boolean.TRUE;
    } catch (Exception e) {
        // Any exception from parsing still posts the refresh and reports FALSE.
        Handler handler = UpnpLibraryFragment.getHandler(this.fragment);
        handler.post(done);
        return Boolean.FALSE;
    }
}
}
