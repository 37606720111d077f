/*
 * Sends the next-URI action that NextUriAction builds from a URI and its metadata. It then posts
 * SetNextUriSuccess or SetNextUriFailure to the connector's handler, so the action's tag is either
 * finished or passed to runAction from there.
 */
package com.zalvavex.android.chcontrol.upnp;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

import app.browse.task.NextUriAction;

public class SetNextAvTransportUriCallback extends NextUriAction {
    /**
     * Kept beside the uri given to the superclass; the runnables that follow read only connector
     * and tag.
     */
    public final String nextUrl;
    public final long tag;
    public final ActiveConnector connector;

    public SetNextAvTransportUriCallback(ActiveConnector connector, UnsignedIntegerFourBytes instanceId, Service serv, String uri, String uriMetaData, String nextUrl,long tag) {
        super(instanceId,serv,uri,uriMetaData);
        this.connector=connector;
        this.nextUrl=nextUrl;
        this.tag=tag;
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
        ActiveConnector.getHandler(connector).post(new SetNextUriFailure(this,defaultMsg));
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        ActiveConnector.getHandler(connector).post(new SetNextUriSuccess(this));
    }
}
