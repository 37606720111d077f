package com.zalvavex.android.chcontrol.upnp;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.callback.Seek;

/**
 * Cling Seek action that carries the connector and the action tag; both outcomes are posted to the
 * connector's handler.
 */
public class SeekCallback extends Seek {
    public final ActiveConnector connector;

    public final long tag;

    public SeekCallback(ActiveConnector connector, UnsignedIntegerFourBytes instanceId, Service service, String unit, long tag) {
        // With this three-argument Cling constructor, the String passed as unit is used as the
        // relative-time seek target.
        super(instanceId,service,unit);
        this.connector=connector;
        this.tag=tag;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
        ActiveConnector.getHandler(connector).post(new SeekFailure(this,defaultMsg));
    }

    @Override
    public void success(ActionInvocation conf) {
        ActiveConnector.getHandler(connector).post(new SeekSuccess(this));
    }
}
