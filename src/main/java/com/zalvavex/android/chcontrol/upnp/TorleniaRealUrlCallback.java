/*
 * Resolves the playable URL for an item through ServiceRequest. onResponse parses a redirect from
 * the JSON reply, applies the device manager's replacement pairs and posts RealUrlSuccess. Errors,
 * including a reply with no URL, go through reportError to RealUrlFailure on the connector's
 * handler.
 */
package com.zalvavex.android.chcontrol.upnp;

import java.util.Map;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.json.JSONException;
import org.json.JSONObject;

import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser;
import com.zalvavex.android.chcontrol.torlenia.ServiceRequest;

import torlenia.TorleniaError;

public class TorleniaRealUrlCallback extends ServiceRequest {
    public final UPNPContentItem item;
    public final long tag;
    public final ActiveConnector connector;

    /**
     * The String tag goes to ServiceRequest, while the long itag is the connector's action tag
     * kept in the field.
     */
    public TorleniaRealUrlCallback(ActiveConnector connector, Service service, String tag, UPNPContentItem item,long itag) {
        super(service,tag);
        this.connector=connector;
        this.item=item;
        this.tag=itag;
    }

    @Override
    public void reportError(ActionInvocation actionInvocation, TorleniaError err, String errorMsg) {
        ActiveConnector.getHandler(connector).post(new RealUrlFailure(this, errorMsg, err));
    }

    @Override
    public Boolean onResponse(ActionInvocation invocation, JSONObject content, long callId) {
        String url = null;
        try {
            TorleniaJsonParser.Redirect redirect = TorleniaJsonParser.Redirect.parseRedirect(content);
            if (redirect!=null) {
                url=redirect.getUrl3();
                // apply the configured URL replacements
                for (Map.Entry<String, String> entry : connector.deviceManager.getParams().entrySet()) {
                    // replaceAll treats each key as a regular expression and each value as a
                    // replacement string, and each pair works on the output of the earlier pairs
                    // in map order; with key foo and value bar, a/foo/b becomes a/bar/b.
                    url = url.replaceAll(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException ignore){
        }
        // A JSONException or a missing redirect leaves url null. The whole JSON reply then becomes
        // the error text, and null is returned instead of TRUE.
        if (url == null) {
            reportError(invocation, TorleniaError.SUCCESS_FAILED, content.toString());
            return null;
        }
        ActiveConnector.getHandler(connector).post(new RealUrlSuccess(this, url));
        return Boolean.TRUE;
    }
}
