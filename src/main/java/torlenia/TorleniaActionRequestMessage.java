/*
 * Turns a jupnp action invocation into an HTTP GET request message. The main constructor first
 * delegates to the second, which rejects any non-GET operation. It then encodes each non-null
 * input as name=value, joins the pairs with &, and merges them into the target URL through
 * buildUrl. The resulting URI is set on the request and logged with username and password values
 * masked. Any request headers from the invocation's client info are then copied onto the message.
 */
package torlenia;

import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.control.ActionRequestMessage;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;

/**
 * HTTP GET request for UPnP <code>Action</code>.
 * <p>
 * Invocation inputs will be appended to the query string, keyed by the argument name.
 * An action with name <code>GetTransportInfo</code> and argument <code>InstanceID</code> and
 * value <code>0</code> is thus turned into a GET request like <code>&lt;locationURI&gt;?InstanceID=0</code>.
 * Argument values are URL-encoded.
 * </p>
 *
 */
public class TorleniaActionRequestMessage extends StreamRequestMessage implements ActionRequestMessage {

    public static Logger logger = Logger.getLogger(TorleniaActionRequestMessage.class.getName());
    public static final String TAG = TorleniaActionRequestMessage.class.getName();

    public TorleniaActionRequestMessage(ActionInvocation actionInvocation, URL url) {
        // Always passes GET, so the method check in the other constructor cannot fail on this
        // path.
        this(actionInvocation.getAction(), new UpnpRequest(UpnpRequest.Method.GET));

        try {
            StringBuilder getArguments = new StringBuilder();
            for (ActionArgument inputArgument : actionInvocation.getAction().getInputArguments()) {
                String argumentName = inputArgument.getName();
                String argumentValue = actionInvocation.getInput(inputArgument) != null
                        ? actionInvocation.getInput(inputArgument).toString()
                        : null;
                // Inputs with no value are left out entirely rather than sent as empty parameters.
                if (argumentValue == null) continue;
                // The & goes only between pairs: inputs InstanceID=0 and Speed=1 become
                // InstanceID=0&Speed=1.
                if (!getArguments.toString().isEmpty()) {
                    getArguments.append("&");
                }
                // The argument name is appended as is; only the value is encoded.
                getArguments.append(argumentName);
                getArguments.append("=");
                getArguments.append(Uri.encode(argumentValue));
            }
            URI uri = new URI(buildUrl(url, getArguments.toString()));
            UpnpRequest upnpRequest = getOperation();
            upnpRequest.setUri(uri);

            // Mask credentials before logging
            String uriString = upnpRequest.getURI().toString();
            if (uriString != null && (uriString.contains("username") || uriString.contains("password"))) {
                // Each masked value runs up to the next & or #, so username=u1&password=p2 is
                // logged as username=xxx&password=xxx.
                uriString = uriString.replaceAll("(username=)[^&#]*", "$1xxx").replaceAll("(password=)[^&#]*", "$1xxx");
            }
            Log.i(TAG, "(TorleniaOutgoingActionRequestMessage) URI: " + uriString);

        } catch (Exception ex) {
            // Any failure in building or setting the URI, such as a URISyntaxException, surfaces
            // as this IllegalArgumentException without the original cause.
            throw new IllegalArgumentException("Can't send action due to URI malformation");
        }

        if (actionInvocation.getClientInfo() != null) {
            for (Map.Entry<String, List<String>> header : actionInvocation.getClientInfo().getRequestHeaders().entrySet()) {
                Log.i(TAG, "(TorleniaOutgoingActionRequestMessage) key: " + header.getKey() + " entry: " + header.getValue());
            }
            // Copies every client-info request header onto the message; without client info, no
            // headers are added here.
            getHeaders().putAll(actionInvocation.getClientInfo().getRequestHeaders());
        }
    }

    public TorleniaActionRequestMessage(Action action, UpnpRequest upnpRequest) {
        super(upnpRequest);

        if (!getOperation().getMethod().equals(UpnpRequest.Method.GET)) {
            throw new IllegalArgumentException("Can't send action with request method: " + getOperation().getMethod());
        }
    }

    @Override
    public String getActionNamespace() {
        return null;
    }

    public final String buildUrl(URL url, String urlParamString) {
        // The length sum only sizes the StringBuilder up front; the appends below decide the
        // actual text.
        int length = url.getProtocol().length() + 1; // "https" + ':'

        if (url.getAuthority() != null && url.getAuthority().length() > 0) {
            length += 2 + url.getAuthority().length(); // "//" + authority
        }

        if (url.getPath() != null) {
            length += url.getPath().length();
        }

        if (url.getQuery() != null) {
            length += 1 + url.getQuery().length(); // '?' + query
        }

        if (urlParamString != null && urlParamString.length() > 0) {
            length += 1 + urlParamString.length(); // '?' or '&' + parameters
        }

        if (url.getRef() != null) {
            length += 1 + url.getRef().length(); // '#' + fragment
        }

        StringBuilder result = new StringBuilder(length);
        result.append(url.getProtocol());
        result.append(":");

        if (url.getAuthority() != null) {
            result.append("//");
            result.append(url.getAuthority());
        }

        String path = url.getPath();
        if (path != null) {
            result.append(path);
        }

        String query = url.getQuery();
        if (query != null) {
            result.append("?");
            result.append(query);
        }

        if (urlParamString != null && urlParamString.length() > 0) {
            if (query == null) {
                result.append("?");
            } else {
                result.append("&");
            }
            result.append(urlParamString);
        }

        // The fragment is appended last, after any added parameters, so those parameters stay in
        // the query part.
        if (url.getRef() != null) {
            result.append("#");
            result.append(url.getRef());
        }

        return result.toString();
    }
}
