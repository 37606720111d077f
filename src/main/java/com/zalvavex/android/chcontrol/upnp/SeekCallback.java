/*
 * Issues an AVTransport Seek through jupnp and posts SeekSuccess or SeekFailure to the connector's
 * handler. Both of those queue a fresh position request, so position info is fetched again whether
 * or not the seek worked.
 */
package com.zalvavex.android.chcontrol.upnp;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.callback.Seek;

public class SeekCallback extends Seek {
    public final ActiveConnector connector;

    public final long tag;

    public SeekCallback(ActiveConnector connector, UnsignedIntegerFourBytes instanceId, Service service, String unit, long tag) {
        // unit is passed unchanged to Seek's three-argument constructor, which jupnp reads as a
        // relative-time target.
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
