/*
 * Sends the device's Authenticate action to the service's auth URI with a salted MD5 signature,
 * parses the JSON reply and stores the server time, clock offset and token on the
 * AuthenticatedService. The constructor fills the device, name, version and locale inputs. run
 * then calls signRequest to add salt and signature, sends the invocation through InfoSessionD on
 * the calling thread, and routes the body by its link type. A Torlenia error with a message
 * re-runs the same callback after 200 ms; other replies go to handleAuthResponse, which calls the
 * subclass's success, or end in reportError.
 */
package com.zalvavex.android.chcontrol.torlenia;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import torlenia.TorleniaActionResponseMessage;
import torlenia.TorleniaError;
import torlenia.AuthenticatedService;
import torlenia.InfoSessionD;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.json.JSONException;
import org.json.JSONObject;

//{time,token} [json]
public abstract class AuthenticateCallback extends ActionCallback
{

    public static final String TAG = "com.zalvavex.android.chcontrol.torlenia.c";
    public static Logger LOG = Logger.getLogger(AuthenticateCallback.class.getName());
    /**
     * Counts runs of this callback, including each delayed retry, because run increments it first;
     * once it is above 3 the reply is reported as an error.
     */
    public int attempts = 0;

    /**
     * Requires the service to declare an Authenticate action. Takes the serial number, model name
     * and model number from the device details and a language-country tag from the locale; salt
     * and signature are added later by signRequest, just before each send.
     */
    public AuthenticateCallback(AuthenticatedService authenticate, Locale locale)
    {
        super(new ActionInvocation(authenticate.getAction("Authenticate")));

        Device device = authenticate.getDevice();

        String deviceName = device.getDetails().getSerialNumber();
        String name = device.getDetails().getModelDetails().getModelName();
        String version = device.getDetails().getModelDetails().getModelNumber();

        // format a locale
        String country = locale.getLanguage();
        if( country.isEmpty() ) {
            country = "en";
        }
        // An empty language becomes en and an empty country becomes us: French with country CA
        // gives fr-CA, German with no country gives de-us, and an empty locale gives en-us.
        String localeString = (locale.getCountry().isEmpty())?
                country + "-" + "us" :
                country + "-" + locale.getCountry();

        getActionInvocation().setInput("device", deviceName);
        getActionInvocation().setInput("name", name);
        getActionInvocation().setInput("version", version);
        getActionInvocation().setInput("locale", localeString);

    }

    public final void signRequest(AuthenticatedService authenticate) {
        // Keeps the low 48 bits of a random UUID, so each call yields a fresh salt from 0 to
        // 2^48-1, written in decimal.
        long salt = UUID.randomUUID().getLeastSignificantBits() & ((1L << 48) - 1);
        String strSalt = String.format(Locale.US, "%d", salt);
        // The signed text is the device serial, the locale tag, the salt and the service secret
        // joined with no separators, in that order, so changing the order or any input changes the
        // signature.
        String combination = String.format(Locale.US, "%s%s%s%s", new Object[]{getActionInvocation().getInput("device").getValue(), getActionInvocation().getInput("locale").getValue(), strSalt, authenticate.getSecret()});

        try {
            BigInteger bi = new BigInteger(1, MessageDigest.getInstance("MD5").digest(combination.getBytes("UTF-8")));
            // The digest is read as a positive number and printed in hex, which drops leading
            // zeros, so the signature can be shorter than 32 characters.
            String signature = bi.toString(16);
            getActionInvocation().setInput("salt", strSalt);
            getActionInvocation().setInput("signature", signature);
        } catch (Exception e) {
        }
    }

    public abstract void reportError(ActionInvocation actionInvocation, TorleniaError errorCode, String details);

    @Override
    public abstract void success(ActionInvocation actionInvocation);

    /**
     * Each failure path in this class ends here and becomes a REQUEST_RESPONSE error for the
     * subclass; a null response means no UPnP status was received.
     */
    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse) {
        reportError(actionInvocation, TorleniaError.REQUEST_RESPONSE,
                createDefaultFailureMessage(actionInvocation, upnpResponse));
    }

    /**
     * Failures are routed through the two-argument overload above, so this one throws to make any
     * call that reaches it show up at once.
     */
    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        throw new IllegalStateException("Should't have reached this code");
    }

    /**
     * Called from run with the parsed reply and the local time in seconds, taken after the request
     * returned.
     */
    public void handleAuthResponse(ActionInvocation actionInvocation, JSONObject jsonObj, long time) {
        LOG.fine("Successful browse action, reading output argument values");
        // the response carries the session token, so its content is not logged
        Log.i(TAG, "(success) jsonObj received");
        try {
            // Both time and token must be present; the stored offset is server time minus local
            // time, so server 1000 and local 990 give 10.
            long serverData = jsonObj.getLong("time");
            String token = jsonObj.getString("token");

            ((AuthenticatedService) actionInvocation.getAction().getService()).setSession(serverData, serverData - time, token);

            // success is called only after the session has been stored, so the session is in place
            // when the subclass's success runs.
            success(actionInvocation);
        } catch (Exception ex) {
            // A missing or wrongly typed field, or an exception from setSession or success, is
            // recorded on the invocation and reported as a request failure.
            actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Can't parse DIDL XML response: " + ex, ex));
            failure(actionInvocation, null);
        }
    }

    @Override
    public void run() {
        attempts++;
        Service service = getActionInvocation().getAction().getService();
        // For a service that is not an AuthenticatedService, run returns without calling success,
        // failure or reportError.
        if ((service instanceof AuthenticatedService)) {
            if (getControlPoint() == null) {
                throw new IllegalStateException("Callback must be executed through ControlPoint");
            }

            final URL soapActionUrl;
            try {
                soapActionUrl = ((AuthenticatedService) service).getAuthUri().toURL();
            } catch (Exception ex) {
                reportError(getActionInvocation(), TorleniaError.MALFORMATED_URL,"bad control URL.");
                return;
            }

            final AuthenticatedService authenticated = (AuthenticatedService) service;

            // Signing happens on every run, so each retry sends a new salt and signature.
            signRequest(authenticated);

            InfoSessionD infoSessionD = new InfoSessionD(getControlPoint().getProtocolFactory().getUpnpService(), getActionInvocation(),soapActionUrl);
            infoSessionD.run();

            // Local time is taken after the exchange finishes and is later compared with the
            // server time.
            final long time = System.currentTimeMillis() / 1000;

            final TorleniaActionResponseMessage responseMessage = infoSessionD.getOutputMessage();
            // No output message means there was no reply at all; it is reported with no UPnP
            // status.
            if (responseMessage == null)  {
                failure(getActionInvocation(), null);
                return;
            }

            if (responseMessage.getOperation().isFailed()) {
                failure(getActionInvocation(), responseMessage.getOperation());
                return;
            }

            if (responseMessage.getBodyString().length() == 0) {
                reportError(getActionInvocation(), TorleniaError.REQUEST_RESPONSE_BODY,
                        responseMessage.getBodyString());
                return;
            }

            try {
                JSONObject jsonObj = new JSONObject(responseMessage.getBodyString());
                // the response carries the session token, so its content is not logged
                Log.i(TAG, "(run) jsonObj received");

                TorleniaJsonParser.LinkType linkType = TorleniaJsonParser.getLinkType(jsonObj);
                // Once attempts is above 3, any parsed reply is reported here before its link type
                // is checked, so the callback runs at most four times.
                if ((linkType == TorleniaJsonParser.LinkType.NONE) || (attempts > 3)) {
                    reportError(getActionInvocation(), TorleniaError.REQUEST_RESPONSE_JSON,
                            responseMessage.getBodyString());
                    return;
                } else if ((linkType == TorleniaJsonParser.LinkType.ERROR)
                        && (linkType.getSource() == TorleniaJsonParser.LinkSource.TORLENIA)) {
                    // getString throws JSONException when message is absent, and the catch below
                    // reports that as EXCEPTION_JSON.
                    if (jsonObj.getString("message") != null) {
                        // Re-executes this same instance through the control point after 200 ms,
                        // posted to the main looper; attempts keeps counting across these runs.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "(run) retry authenticate");
                                getControlPoint().execute(AuthenticateCallback.this);
                            }
                        }, 200);
                        return;
                    }

                    reportError(getActionInvocation(), TorleniaError.TORLENIA_API,
                            responseMessage.getBodyString());
                    return;
                } else {
                    handleAuthResponse(getActionInvocation(), jsonObj, time);
                }
            } catch (JSONException ex) {
                reportError(getActionInvocation(), TorleniaError.EXCEPTION_JSON,
                        responseMessage.getBodyString());
                return;
            }
        }
    }
}
