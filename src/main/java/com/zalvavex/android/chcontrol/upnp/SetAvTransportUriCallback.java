/*
 * Sets the renderer's current transport URI and metadata through jupnp, then posts SetUriSuccess
 * or SetUriFailure to the connector's handler. On success, the item carried here becomes the
 * connector's expectedItem before the action is finished.
 */
package com.zalvavex.android.chcontrol.upnp;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;

public class SetAvTransportUriCallback extends SetAVTransportURI {
    public final String url;
    /**
     * Read by SetUriSuccess to set connector.expectedItem; the failure path leaves expectedItem as
     * it was.
     */
    public final UPNPContentItem item;
    public final long tag;
    public final ActiveConnector connector;

    public SetAvTransportUriCallback(ActiveConnector connector, UnsignedIntegerFourBytes instanceId, Service serv, String uri, String uriMetaData, String url, UPNPContentItem item,long tag) {
        // uri and uriMetaData go to the library action, and url is kept beside them on this
        // callback.
        super(instanceId,serv,uri,uriMetaData);
        this.connector=connector;
        this.url=url;
        this.item=item;
        this.tag=tag;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
        ActiveConnector.getHandler(connector).post(new SetUriFailure(this,defaultMsg));
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        ActiveConnector.getHandler(connector).post(new SetUriSuccess(this));
    }
}
