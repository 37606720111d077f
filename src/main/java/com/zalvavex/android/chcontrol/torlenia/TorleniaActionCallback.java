/*
 * Sends an action to a given URL with an Authorization header taken from the device's Authenticate
 * service, then decides from the JSON reply what happens next. run builds the request through
 * InfoSessionD, adds the header and sends it on the calling thread. A missing reply re-executes
 * the same callback. A Torlenia error other than system first runs an AuthenticateCallback and
 * then re-executes this one, and a login form runs a LoginRequest that re-executes this one if it
 * succeeds. Other replies go through processResponse to the subclass's onResponse, problems end in
 * reportError, and retries counts runs across all re-executions.
 */
package com.zalvavex.android.chcontrol.torlenia;

import android.util.Log;

import torlenia.TorleniaActionRequestMessage;
import torlenia.TorleniaActionResponseMessage;
import torlenia.TorleniaDevice;
import torlenia.TorleniaError;
import torlenia.TorleniaService;
import torlenia.AuthenticatedService;
import torlenia.InfoSessionD;
import torlenia.LoginService;

import java.net.URI;
import java.net.URL;
import java.util.Locale;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action callback that sends an Torlenia request with an authorization header to the given URL.
 * <p>
 * Depending on the JSON response it re-authenticates, logs in or reports an error before retrying;
 * otherwise the response is handed to {@link #onResponse(ActionInvocation, JSONObject, long)}.
 * Errors are delivered through {@link #reportError(ActionInvocation, TorleniaError, String)}.
 * </p>
 */
public abstract class TorleniaActionCallback extends ActionCallback {

    public static final String TAG = "com.zalvavex.android.chcontrol.torlenia.b";

    /**
     * Request target, parsed with new URL on each run, so setUrl changes where the next run or
     * retry is sent.
     */
    public String url;
    /**
     * Counted up at the start of each run, starting from the constructor value; above 5 the
     * callback stops retrying a missing reply and reports any parsed reply as an error.
     */
    public int retries;
    /**
     * When true, a normal reply for a non-root device that is not fully hydrated marks that
     * device's Login service as logged in.
     */
    public boolean needsLogin;

    /**
     * Creates a callback ready for running.
     *
     * @param actionInvocation The action invocation with input argument values, ready to run.
     */
    public TorleniaActionCallback(ActionInvocation actionInvocation, String uri) {
        // Starts with no control point and zero retries; run throws unless a control point has
        // been set by the time it is called.
        this(actionInvocation, null, uri, 0, true);
    }

    /**
     * Creates a callback ready for running.
     *
     * @param actionInvocation The action invocation with input argument values, ready to run.
     */
    public TorleniaActionCallback(ActionInvocation actionInvocation, String uri, Boolean needsLogin) {
        // needsLogin is unboxed into the boolean field, so passing null throws
        // NullPointerException.
        this(actionInvocation, null, uri, 0, needsLogin);
    }

    /**
     * Creates a callback ready for running.
     *
     * @param actionInvocation The action invocation with input argument values, ready to run.
     */
    public TorleniaActionCallback(ActionInvocation actionInvocation, String uri, int retries) {
        // A higher starting count leaves fewer retries before the limit of 5.
        this(actionInvocation, null, uri, retries, true);
    }

    /**
     * Creates a callback ready for running.
     *
     * @param actionInvocation The action invocation with input argument values, ready to run.
     * @param controlPoint     The control point to execute this action callback.
     */
    public TorleniaActionCallback(ActionInvocation actionInvocation, ControlPoint controlPoint, String uri, int retries, Boolean needsLogin) {
        super(actionInvocation, controlPoint);
        this.url = uri;
        this.retries = retries;
        this.needsLogin = needsLogin;
    }

    /**
     * Results are delivered through onResponse and never through success, so this throws if it is
     * reached.
     */
    @Override
    public void success(ActionInvocation actionInvocation) {
        throw new IllegalStateException("Should't have reached this code");
    }

    /**
     * Maps a UPnP-level failure, or a missing reply when the response is null, to
     * REQUEST_RESPONSE.
     */
    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse) {
        reportError(actionInvocation, TorleniaError.REQUEST_RESPONSE,
                createDefaultFailureMessage(actionInvocation, upnpResponse));
    }

    @Override
    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
        throw new IllegalStateException("Should't have reached this code");
    }

    public abstract void reportError(ActionInvocation actionInvocation, TorleniaError errorCode, String details);

    /**
     * Returning false makes run report SUCCESS_FAILED with the JSON; true or null count as
     * handled.
     */
    public abstract Boolean onResponse(ActionInvocation actionInvocation, JSONObject jsonObject, long time);

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Final, so every reply that run hands to onResponse is logged in full first.
     */
    public final Boolean processResponse(ActionInvocation actionInvocation, JSONObject jsonObject, long time) {
        Log.i(TAG, "(received) json: " + jsonObject.toString());

        return onResponse(actionInvocation, jsonObject, time);
    }

    @Override
    public void run() {
        retries++;
        Service service = getActionInvocation().getAction().getService();
        // Only TorleniaService actions are handled; for any other service run returns without
        // reporting anything.
        if ((service instanceof TorleniaService)) {
            if (getControlPoint() == null) {
                throw new IllegalStateException("Callback must be executed through ControlPoint");
            }

            TorleniaService serv = (TorleniaService) service;

            URL soapActionUrl;
            try {
                soapActionUrl = new URL(url);
            } catch (Exception ex) {
                reportError(getActionInvocation(), TorleniaError.MALFORMATED_URL,
                        "malformated url");
                return;
            }

            InfoSessionD infoSessionD = new InfoSessionD(getControlPoint().getProtocolFactory()
                    .getUpnpService(), getActionInvocation(), soapActionUrl);

            // The Authorization header is added to these headers below, so a request without a
            // header map is rejected.
            if (infoSessionD.getInputMessage().getHeaders() == null) {
                reportError(getActionInvocation(), TorleniaError.NO_HEADERS,
                        "no headers");
                return;
            }

            TorleniaDevice device = serv.getDevice();
            AuthenticatedService authenticated;
            try {
                // The Authenticate service sits on the device itself when it is root and on its
                // parent otherwise; a missing service, a service of another type or a failing
                // createAuthHeader all land in the catch as BAD_AUTHORIZATION.
                if (device.isRoot()) {
                    authenticated = (AuthenticatedService) device.findService(new UDAServiceType("Authenticate"));
                } else {
                    authenticated = (AuthenticatedService) device.getParentDevice().findService(
                            new UDAServiceType("Authenticate"));
                }

                infoSessionD.getInputMessage().getHeaders().add(
                        "Authorization",
                        authenticated.createAuthHeader()
                );

            } catch (Exception ex) {
                reportError(getActionInvocation(), TorleniaError.BAD_AUTHORIZATION,
                        "bad authorization format");
                return;
            }

            // Local time in seconds is taken just before sending and passed on to onResponse.
            long time = System.currentTimeMillis() / 1000;
            infoSessionD.run();
            TorleniaActionResponseMessage responseMessage = infoSessionD.getOutputMessage();
            if (responseMessage == null) {
                // With retries starting at 0, runs 1 to 5 re-execute on a missing reply and run 6
                // reports failure, so at most six sends are made.
                if (retries <= 5) {
                    Log.w(TAG, "(run) retry: " + retries + " task: " + this);
                    getControlPoint().execute(this); // retry
                } else {
                    failure(getActionInvocation(), null);
                }
                return;
            }

            if (responseMessage.getOperation().isFailed()) {
                // Error details can't be reported here, just pure UPnP operation and status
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

                TorleniaJsonParser.LinkType linkType = TorleniaJsonParser.getLinkType(jsonObj);
                // Above 5 retries even a well-formed reply is reported here, before its link type
                // is looked at.
                if ((linkType == TorleniaJsonParser.LinkType.NONE) || (retries > 5)) {
                    reportError(getActionInvocation(), TorleniaError.REQUEST_RESPONSE_JSON,
                            responseMessage.getBodyString());
                    return;
                } else if ((linkType == TorleniaJsonParser.LinkType.ERROR)
                        && (linkType.getSource() == TorleniaJsonParser.LinkSource.TORLENIA)) {
                    // A system error is passed on as it is; any other Torlenia error triggers a
                    // fresh Authenticate before this request is sent again.
                    if ("system".equals(linkType.getId())) {
                        reportError(getActionInvocation(), TorleniaError.TORLENIA_API,
                                responseMessage.getBodyString());
                        return;
                    } else {
                        // The nested callback forwards its errors to this callback's reportError
                        // and, on success, re-executes this callback, which counts one more retry.
                        AuthenticateCallback cb = new AuthenticateCallback(authenticated, Locale.getDefault()) {
                            @Override
                            public void reportError(ActionInvocation actionInvocation, TorleniaError errorCode, String details) {
                                TorleniaActionCallback.this.reportError(actionInvocation, errorCode, details);
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                Log.w(AuthenticateCallback.TAG, "(run) retry: " + TorleniaActionCallback.retriesOf(TorleniaActionCallback.this) + " task: " + TorleniaActionCallback.this);
                                getControlPoint().execute(TorleniaActionCallback.this);
                            }
                        };
                        getControlPoint().execute(cb);
                        return;
                    }
                } else {
                    // Login and logout requests skip the login and oauth handling and hand their
                    // reply straight to processResponse, so they never start another login.
                    if (!((this instanceof LogoutRequest)
                            || (this instanceof LoginRequest))) {
                        if ((linkType == TorleniaJsonParser.LinkType.FORM)
                                && ("login".equals(linkType.getId()))) {
                            // The Login service is looked up on this device only, not on its
                            // parent.
                            LoginService loginService = (LoginService) device.findService(new UDAServiceType("Login"));
                            if (loginService == null) {
                                reportError(getActionInvocation(), TorleniaError.NO_SERVICE,
                                        "Login service is missing");
                                return;
                            }

                            // The form must parse and carry a submit button with a URL; that URL
                            // becomes the Login service's login URI before the request is built.
                            TorleniaJsonParser.FormPage loginPage = TorleniaJsonParser.FormPage.parseForm(jsonObj);
                            if (loginPage == null) {
                                reportError(getActionInvocation(), TorleniaError.REQUEST_RESPONSE_JSON,
                                        "Incorrect form received.");
                                return;
                            }
                            TorleniaJsonParser.SubmitButton submit = loginPage.getSubmitButton();
                            String urlLogin = (submit != null) ? submit.getUrl() : null;
                            if (urlLogin == null) {
                                reportError(getActionInvocation(), TorleniaError.REQUEST_RESPONSE_JSON,
                                        "Incorrect form received.");
                                return;
                            }

                            loginService.setLoginUri(URI.create(urlLogin));
                            // The LoginRequest reports through this callback's reportError; only
                            // when its own onResponse returns true is this callback executed
                            // again.
                            LoginRequest request = new LoginRequest(loginService) {
                                @Override
                                public void reportError(ActionInvocation actionInvocation, TorleniaError errorCode, String details) {
                                    TorleniaActionCallback.this.reportError(actionInvocation, errorCode, details);
                                }

                                @Override
                                public Boolean onResponse(ActionInvocation actionInvocation, JSONObject jsonObject, long timeSeconds) {
                                    Boolean ret = super.onResponse(actionInvocation, jsonObject, timeSeconds);
                                    if ((ret != null) && ret) {
                                        Log.w(LOG_TAG, "(run) retry: " + TorleniaActionCallback.retriesOf(TorleniaActionCallback.this) + " task: " + TorleniaActionCallback.this);
                                        getControlPoint().execute(TorleniaActionCallback.this);
                                        ret = true;
                                    }

                                    return ret;
                                }
                            };

                            getControlPoint().execute(request);
                            return;
                        } else if ((linkType == TorleniaJsonParser.LinkType.MESSAGE)
                                && ("oauth".equals(linkType.getId()))) {
                            LoginService loginService = (LoginService) device.findService(new UDAServiceType("Login"));
                            if (loginService == null) {
                                reportError(getActionInvocation(), TorleniaError.NO_SERVICE,
                                        "Login service is missing");
                                return;
                            }

                            TorleniaJsonParser.MessagePage loginPage = TorleniaJsonParser.MessagePage.parseMessage(jsonObj);
                            if (loginPage == null) {
                                reportError(getActionInvocation(), TorleniaError.REQUEST_RESPONSE_JSON,
                                        "Incorrect message received.");
                                return;
                            }
                            TorleniaJsonParser.SubmitButton submit = loginPage.getSubmitButton();
                            String urlLogin = (submit != null) ? submit.getUrl() : null;
                            if (urlLogin == null) {
                                reportError(getActionInvocation(), TorleniaError.REQUEST_RESPONSE_JSON,
                                        "Incorrect message received.");
                                return;
                            }

                            // Stores the URL from the message, marks the service logged out and
                            // reports invalid credentials; this request is not retried.
                            loginService.setLoginUri(URI.create(urlLogin));
                            loginService.setLoggedIn(false);

                            reportError(getActionInvocation(), TorleniaError.SERVICE_INVALID_CREDENTIALS,
                                    "Incorrect credentials: reenter");
                            return;
                        } else {
                            // Root devices and fully hydrated devices are left as they are, and
                            // needsLogin false also skips this step.
                            if (needsLogin && !device.isRoot() && !device.isFullyHydrated()) {
                                LoginService loginService = (LoginService) device.findService(new UDAServiceType("Login"));
                                if (loginService != null) {
                                    loginService.setLoggedIn(true);
                                }
                            }

                            // A false result turns into SUCCESS_FAILED carrying the whole JSON;
                            // null or true end the run with nothing else reported.
                            Boolean isOk = processResponse(getActionInvocation(), jsonObj, time);
                            if ((isOk != null) && (isOk == false)) {
                                reportError(getActionInvocation(), TorleniaError.SUCCESS_FAILED,
                                        jsonObj.toString());
                                return;
                            }
                        }
                    } else {
                        Boolean isOk = processResponse(getActionInvocation(), jsonObj, time);
                        if ((isOk != null) && (isOk == false)) {
                            reportError(getActionInvocation(), TorleniaError.SUCCESS_FAILED,
                                    jsonObj.toString());
                            return;
                        }
                    }
                }
            } catch (JSONException ex) {
                // Malformed JSON is reported together with the raw body.
                reportError(getActionInvocation(), TorleniaError.EXCEPTION_JSON,
                        responseMessage.getBodyString());
            } catch (ValidationException ex) {
                // A ValidationException from the calls in the try block is reported as
                // INVALID_SERVICE with the raw body.
                reportError(getActionInvocation(), TorleniaError.INVALID_SERVICE,
                        responseMessage.getBodyString());
            }
        }
    }

    @Override
    public String toString() {
        // Used in the retry log lines to identify the task.
        return "(TorleniaActionCallback) " + getActionInvocation();
    }

    /**
     * Returns the same value as getRetries and is called by the nested callbacks for their log
     * lines.
     */
    static public int retriesOf(TorleniaActionCallback callback) {
        return (callback.retries);
    }

    public int getRetries() {
        return retries;
    }

    public Boolean getNeedsLogin() {
        return needsLogin;
    }

    public void setNeedsLogin(boolean needsLogin) {
        this.needsLogin = needsLogin;
    }
}
