/*
 * Logs into an account of a Torlenia device through a web page shown in a dialog and reports the
 * account to a ResultCallback. The constructor checks the device's server identity and its
 * Authenticate, ContentDirectory and Login services, puts a signed copy of the browse URI into the
 * login URL and loads it. The web client follows each link itself and, once a navigation targets
 * the browse URI, posts login, which sends a request through the UPnP control point. Its response
 * marks the login service logged in, passes a new TorleniaItem or null to the callback and
 * dismisses the dialog. showDialog dismisses any previous dialog before opening another.
 */
package com.zalvavex.android.chcontrol.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.torlenia.TorleniaDeviceIdentity;
import com.zalvavex.android.chcontrol.torlenia.TorleniaItem;
import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;
import com.zalvavex.android.chcontrol.torlenia.LoginRequest;
import com.zalvavex.android.chcontrol.torlenia.ServiceRequest;

import java.net.URI;
import java.util.UUID;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.json.JSONObject;

import dialog2.ControlDialog;
import ui.device.ResultCallback;
import torlenia.AuthenticatedService;
import torlenia.BrowsableService;
import torlenia.TorleniaDevice;
import torlenia.TorleniaError;
import torlenia.LoginService;

/**
 * Dialog holding the web view used to log into an Torlenia account.
 */

public class TorleniaLoginDialog extends ControlDialog
{

    /**
     * Tag used for this class's log lines.
     */
    public static final String LOG_TAG = "com.zalvavex.android.chcontrol.views.a";

    /**
     * Receives the outcome in onResponse; while null, a successful login only dismisses the
     * dialog.
     */
    public ResultCallback resultCallback;
    public WebView webView;
    public ProgressBar progressBar;
    public int titleResId;
    public TorleniaDevice device;
    public TorleniaManager torleniaManager;

    /**
     * Validation failures throw before any view is set: NullPointerException for a null device or
     * manager, IllegalArgumentException for a root device, IllegalStateException for a missing
     * server, service or return URL. showDialog turns any of these into a toast.
     */
    public TorleniaLoginDialog(Context context, int titleId, TorleniaManager manager,
                              TorleniaDevice device)
    {
        super(context, ControlDialog.FLAG_HEIGHT_RATIO);

        if(device == null) {
            throw new NullPointerException("TorleniaDevice cannot be null");
        }
        if(device.isRoot())
        {
            throw new IllegalArgumentException("TorleniaDevice cannot be root");
        }
        if(manager == null)
        {
            throw new NullPointerException("TorleniaManager cannot be null");
        }
        TorleniaDeviceIdentity identity = device.getIdentity();
        if(identity.getServer() == null)
        {
            throw new IllegalStateException("TorleniaDevice must have a valid account");
        }
        // Authenticate is looked up on the parent device, while ContentDirectory and Login belong
        // to the device itself.
        AuthenticatedService torleniaService =
                (AuthenticatedService) device.getParentDevice().findService(
                new UDAServiceType("Authenticate"));
        if(torleniaService == null)
        {
            throw new IllegalStateException("TorleniaDevice must have a valid parent");
        }

        BrowsableService torleniaBrowseService =
                (BrowsableService) device.findService(new UDAServiceType("ContentDirectory"));
        if(torleniaBrowseService == null)
        {
            throw new IllegalStateException("TorleniaDevice must have a valid BrowsableService");
        }

        LoginService torleniaLoginService =
                (LoginService) device.findService(new UDAServiceType("Login"));
        if(torleniaLoginService == null)
        {
            throw new IllegalStateException("TorleniaDevice must have a valid LoginService");
        }

        String browseUri = torleniaBrowseService.getBrowseUri().toString();
        String returnUrl = torleniaLoginService.getLoginUri().toString();

        String signed = null;
        try {
            signed = torleniaService.createSignedPayload(browseUri);
            if(signed != null) {
                // Only the exact text "&return=:return:" is replaced with the signed browse URI,
                // so a login URI without it is loaded unchanged. A null signature or an exception
                // while signing both lead to the IllegalStateException below.
                returnUrl = returnUrl.replace("&return=:return:", "&return=" + signed);
            }
            else {
                returnUrl = null;
            }
        }
        catch (Exception ex)
        {
            returnUrl = null;
        }

        if(returnUrl == null)
        {
            throw new IllegalStateException("No suitable return URL have been computed");
        }

        setContentView(R.layout.torlenia_account_oauth);

        this.titleResId = titleId;
        setTitle(titleId);

        this.device = device;
        this.torleniaManager = manager;
        this.resultCallback = null;

        // this is used to signal the opening window is processing.
        progressBar = findViewById(R.id.torleniaAccountProgressBar);

        // the web view opens the login URL carrying the signed return address.
        webView= findViewById(R.id.torleniaAccountWebView);
        // The client watches for the plain browse URI, not the login URL, so reaching the browse
        // address is what triggers login; no script is injected.
        webView.setWebViewClient(new ReturnUrlClient(browseUri, null));

        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // third party cookies are accepted for the login pages
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(returnUrl);

        // Stays visible until a page other than the return URL finishes loading.
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Holds the dialog opened through showDialog; the static field is cleared by dismissCurrent
     * and by that dialog's own onStop.
     */
    public abstract static class DialogHolder {

        public static TorleniaLoginDialog current;

        /**
         * An earlier dialog is dismissed first; a failing constructor or show is reported as a
         * long toast instead of propagating.
         */
        public static void showDialog(Context context, int titleId, TorleniaManager manager,
                               TorleniaDevice device, ResultCallback resultCallback) {

            if (current != null) {
                current.dismiss();
            }

            try {
                current = new TorleniaLoginDialog(context, titleId, manager, device);
                current.setResultCallback(resultCallback);
                current.show();
            } catch (Exception ex) {
                Toast.makeText(context, "Unable to process this account login.",
                        Toast.LENGTH_LONG).show();
            }
        }

        public static void dismissCurrent()
        {

            if(current != null)
            {
                current.dismiss();
            }

            current = null;
        }
    }


    /**
     * Base client that intercepts navigations and compares each with returnUrl; subclasses handle
     * a match in onReturnUrl.
     */
    public abstract class TorleniaWebClient extends WebViewClient
    {
        public String returnUrl;
        public String script;
        public Handler handler;
        public Runnable reloadTask = new Runnable()
        {
            @Override
            public void run() {
                handler.postDelayed(reloadTask, 1000);
            }
        };

        public TorleniaWebClient(String returnUrl, String script)
        {
            super();
            handler = new Handler(Looper.getMainLooper());
            this.returnUrl = returnUrl;
            this.script = script;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // Compared ignoring case; for any other page the script, if set, runs as a javascript:
            // URL and the progress bar is hidden.
            if(!url.equalsIgnoreCase(returnUrl))
            {
                if(this.script != null) {
                    view.loadUrl("javascript:" + this.script);
                }

                progressBar.setVisibility(View.GONE);
            }
        }


        /**
         * Called with the matching URL in place of loading it.
         */
        public abstract void onReturnUrl(String url);


        /**
         * Routes the request-based callback to the string overload, so both forms behave the same.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.e(LOG_TAG, "(shouldOverrideUrlLoading) url: " + url);

            // Returning true in both branches keeps the WebView from loading anything by itself:
            // the return URL is handed to onReturnUrl and never shown, while any other URL is
            // loaded explicitly after the progress bar is shown.
            if(url.equalsIgnoreCase(returnUrl)){
                onReturnUrl(url);
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
                view.loadUrl(url);
            }
            return true;
        }
    }

    public class ReturnUrlClient extends TorleniaWebClient
    {

        public ReturnUrlClient(String returnUrl, String script)
        {
            super(returnUrl, script);
        }

        @Override
        public void onReturnUrl(String url) {
            // Posted to the main looper, so login runs on the UI thread after the WebView callback
            // has returned.
            new Handler(Looper.getMainLooper()).post(() -> login());
        }
    }


    /**
     * Needs a CHControl activity for its UPnP service; without one it logs and dismisses the
     * dialog. If the ContentDirectory service is not a BrowsableService or lacks a "Request"
     * action, nothing is sent and the dialog stays open.
     */
    public final void login()
    {

        Activity activity = getActivity(getContext());
        if(activity instanceof CHControl) {

            CHControl control = (CHControl) activity;
            Service service = device.findService(new UDAServiceType("ContentDirectory"));
            if(service instanceof BrowsableService) {
                if(service.getAction("Request") != null) {

                    BrowsableService browseService = (BrowsableService) service;
                    URI uri = browseService.getBrowseUri();


                    LoginRequestCallback callback = new LoginRequestCallback(service, uri.toString(), Boolean.FALSE);
                    // The request carries the browse URI with clearCache FALSE; its outcome
                    // arrives in LoginRequestCallback's overrides.
                    control.getUpnpService().getControlPoint().execute(callback);

                }
            }
        }
        else {
            Log.w(LOG_TAG , "(" + this + ".login) no suitable activity recovered.");
            new Handler(Looper.getMainLooper()).post(DialogHolder::dismissCurrent);
        }
    }

    public class LoginRequestCallback extends ServiceRequest
    {

        public LoginRequestCallback(Service service, String uri, Boolean clearCache)
        {
            super(service, uri, clearCache);
        }

        /**
         * Logs the message and posts dismissal to the main thread; the callback gets no result.
         */
        @Override
        public void reportError(ActionInvocation invocation, TorleniaError error, String message) {

            Log.e(CLASS_NAME, "(TorleniaAccountPickerDialog) Can't retrieve: " + message);
            new Handler(Looper.getMainLooper()).post(DialogHolder::dismissCurrent);
        }


        /**
         * The listing and the logged-in flag are handled on the calling thread, while the callback
         * and dismissal are posted to the main looper. Returns TRUE when the Login service exists
         * and null otherwise.
         */
        @Override
        public Boolean onResponse(ActionInvocation invocation, JSONObject result, long pageNumber)
        {
            LoginService service = (LoginService) device.findService(new UDAServiceType("Login"));
            if(service != null) {

                // The listing is handled only while the service is not yet logged in, since the
                // flag is set right after.
                if(!service.isLoggedIn()) {
                    // this is to handle the listing
                    LoginRequest.handleListing(service, result);
                    service.setLoggedIn(true);
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    if(resultCallback != null) {

                        TorleniaItem serverItem = device.getIdentity().getServer();

                        // Title fallbacks: the server title, then the login token, then the first
                        // 8 characters of a random UUID string.
                        String title = serverItem.getTitle();
                        if(title == null || "".equals(title)) {
                            // fall back on the login token
                            title = service.getToken();
                            if(title == null || "".equals(title)) {
                                // random title as last resort
                                title = UUID.randomUUID().toString().substring(0, 8);
                            }
                        }

                        // For an account the manager does not know yet, the callback gets a new
                        // TorleniaItem of the same type with the chosen title and false. For a
                        // known one, the existing server item is retitled in place and the
                        // callback gets null.
                        TorleniaDevice existing = torleniaManager.findDevice(serverItem);
                        if (existing == null) {
                            serverItem = new TorleniaItem(serverItem.getType(), title, false);
                            resultCallback.onResult(TorleniaLoginDialog.this, serverItem);
                        } else {
                            // the account already exists: only its title is updated
                            serverItem.setTitle(title);
                            resultCallback.onResult(TorleniaLoginDialog.this, null);
                        }
                    }
                    // Dismissed whether or not a callback was set.
                    DialogHolder.dismissCurrent();
                });
                return Boolean.TRUE;
            }
            else {
                Log.w(CLASS_NAME, "(" + this + ".success) no suitable Login service found.");
            }

            // Reached only when no Login service is found.
            new Handler(Looper.getMainLooper()).post(DialogHolder::dismissCurrent);
            return null;
        }
    }


    public void setResultCallback(ResultCallback resultCallback)
    {
        this.resultCallback = resultCallback;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Only clears the holder when it still refers to this dialog, so an older dialog stopping
        // after showDialog replaced it leaves the newer reference in place.
        if(DialogHolder.current == this)
        {
            DialogHolder.current = null;
        }
    }
}
