/*
 * Asks the renderer's AVTransport service for its media info through jupnp and turns both outcomes
 * into runnables posted on the connector's handler. MediaInfoReceived or MediaInfoFailure then
 * does the follow-up work there instead of inside this library callback.
 */
package com.zalvavex.android.chcontrol.upnp;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.model.MediaInfo;

public class GetMediaInfoCallback extends GetMediaInfo {
    /**
     * Action tag that the posted runnable later passes to ActiveConnector.finishAction or
     * runAction.
     */
    public final long tag;
    public final ActiveConnector connector;

    public GetMediaInfoCallback(ActiveConnector connector, UnsignedIntegerFourBytes instanceId, Service serv, long tag) {
        super(instanceId,serv);
        this.connector=connector;
        this.tag=tag;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
        ActiveConnector.getHandler(connector).post(new MediaInfoFailure(this,defaultMsg));
    }

    @Override
    public void received(ActionInvocation actionInvocation, MediaInfo mediaInfo) {
        ActiveConnector.getHandler(connector).post(new MediaInfoReceived(this,mediaInfo));
    }
}
