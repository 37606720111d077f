/*
 * Requests the current playback position from the renderer's AVTransport service via jupnp. Each
 * reply, failed or received, is wrapped in PositionInfoFailure or PositionInfoReceived and posted
 * to the connector's handler, which keeps parsing and task queuing out of the library callback.
 */
package com.zalvavex.android.chcontrol.upnp;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.model.PositionInfo;

public class GetPositionInfoCallback extends GetPositionInfo {
    /**
     * Identifies the pending action; both posted runnables read it back through this callback when
     * they report to ActiveConnector.
     */
    public final long tag;
    public final ActiveConnector connector;

    public GetPositionInfoCallback(ActiveConnector connector, UnsignedIntegerFourBytes instanceId, Service serv, long tag) {
        super(instanceId,serv);
        this.connector=connector;
        this.tag=tag;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
        ActiveConnector.getHandler(connector).post(new PositionInfoFailure(this,defaultMsg));
    }

    @Override
    public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
        ActiveConnector.getHandler(connector).post(new PositionInfoReceived(this,positionInfo));
    }
}
