/*
 * Sends a Stop action to the renderer through jupnp and posts StopSuccess or StopFailure to the
 * connector's handler. The completion of the action is reported to ActiveConnector from there
 * rather than inside the library callback.
 */
package com.zalvavex.android.chcontrol.upnp;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.callback.Stop;

public class StopCallback extends Stop {
    /**
     * Tag that the posted runnables pass to finishAction or runAction.
     */
    public final long tag;
    public final ActiveConnector connector;


    public StopCallback(ActiveConnector connector, UnsignedIntegerFourBytes instanceId, Service service, long tag) {
        super(instanceId,service);
        this.connector=connector;
        this.tag=tag;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
        ActiveConnector.getHandler(connector).post(new StopFailure(this,defaultMsg));
    }

    @Override
    public void success(ActionInvocation conf) {
        ActiveConnector.getHandler(connector).post(new StopSuccess(this));
    }
}
