package torlenia;

import org.jupnp.model.message.StreamResponseMessage;

/**
 * HTTP response to a {@link TorleniaActionRequestMessage}; the body is the JSON reply.
 */
public class TorleniaActionResponseMessage extends StreamResponseMessage {

    public TorleniaActionResponseMessage(StreamResponseMessage source) {
        super(source);
    }
}
