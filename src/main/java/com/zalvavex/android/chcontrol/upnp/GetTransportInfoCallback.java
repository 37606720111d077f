package com.zalvavex.android.chcontrol.upnp;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.model.TransportInfo;

/**
 * Cling GetTransportInfo action that carries the connector and the action tag; results and
 * failures are posted to the connector's handler.
 */
public class GetTransportInfoCallback extends GetTransportInfo {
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
        // transportInfo is posted as received, without a null check.
        ActiveConnector.getHandler(connector).post(new TransportInfoReceived(this,transportInfo));
    }
}
