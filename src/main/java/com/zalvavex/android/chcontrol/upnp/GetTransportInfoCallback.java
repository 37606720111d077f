/*
 * Fetches transport info from the renderer's AVTransport service through jupnp. It forwards the
 * outcome as a TransportInfoReceived or TransportInfoFailure runnable posted on the connector's
 * handler, and that runnable later reads connector and tag back from this object.
 */
package com.zalvavex.android.chcontrol.upnp;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.model.TransportInfo;

public class GetTransportInfoCallback extends GetTransportInfo {
    /**
     * Same tag the connector gave when it created this callback; it tells ActiveConnector which
     * action the posted runnable is reporting on.
     */
    public final long tag;
    public final ActiveConnector connector;

    public GetTransportInfoCallback(ActiveConnector connector, UnsignedIntegerFourBytes instanceId, Service serv, long tag) {
        super(instanceId,serv);
        this.connector=connector;
        this.tag=tag;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
        ActiveConnector.getHandler(connector).post(new TransportInfoFailure(this,defaultMsg));
    }

    @Override
    public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {
        ActiveConnector.getHandler(connector).post(new TransportInfoReceived(this,transportInfo));
    }
}
