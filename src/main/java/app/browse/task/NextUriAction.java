package app.browse.task;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * AVTransport SetNextAVTransportURI call, for gapless playback: the renderer plays uri after the
 * current track.
 */
abstract public class NextUriAction extends ActionCallback {

	public NextUriAction(UnsignedIntegerFourBytes instanceId, Service service, String uri, String metadata) {
		super(new ActionInvocation(service.getAction("SetNextAVTransportURI")));
		getActionInvocation().setInput("InstanceID", instanceId);
		getActionInvocation().setInput("NextURI", uri);
		getActionInvocation().setInput("NextURIMetaData", metadata);
	}
}
