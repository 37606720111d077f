package torlenia;

import java.net.URL;

import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.protocol.SendingSync;
import org.jupnp.transport.RouterException;

/**
 * Sends one Torlenia action as an HTTP GET through the router's stream client and keeps the
 * response. After run() the output message is null when nothing came back.
 */
public class InfoSessionD extends SendingSync<TorleniaActionRequestMessage, TorleniaActionResponseMessage> {

    public InfoSessionD(UpnpService upnpService, ActionInvocation actionInvocation, URL url) {
        super(upnpService, new TorleniaActionRequestMessage(actionInvocation, url));
    }

    @Override
    protected TorleniaActionResponseMessage executeSync() throws RouterException {
        StreamResponseMessage response = getUpnpService().getRouter().send(getInputMessage());
        return response != null ? new TorleniaActionResponseMessage(response) : null;
    }
}
