/*
 * A request for one embedded Torlenia device whose reply completes its setup; CHService creates
 * one per unhydrated device and runs it on the UPnP control point. On a reply, a Login service on
 * the device is filled from the reply and marked logged in. The device's registration is then
 * posted to the main looper, and a device without Login is not added.
 */
package com.zalvavex.android.chcontrol.services.chInterconnector;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvavex.android.chcontrol.torlenia.LoginRequest;
import com.zalvavex.android.chcontrol.torlenia.ServiceRequest;

import torlenia.TorleniaDevice;
import torlenia.TorleniaError;
import torlenia.LoginService;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.json.JSONObject;

/**
 * Handles the ContentDirectory reply for one Torlenia device, logging it in if needed before adding
 * the device to the binding manager.
 */
public class TorleniaHydrationTask extends ServiceRequest {
    private final CHService service;
    private final TorleniaDevice torleniaDevice;

    /**
     * mService is the owning CHService; purge is passed to ServiceRequest unchanged.
     */
    public TorleniaHydrationTask(CHService mService, Service service, String requestUri, Boolean purge, TorleniaDevice torleniaDevice) {
        super(service, requestUri, purge);
        this.service = mService;
        this.torleniaDevice = torleniaDevice;
    }
    /**
     * Failures are only logged, so the device is not added to the binding manager.
     */
    @Override
    public void reportError(ActionInvocation invocation, TorleniaError error, String failure) {
        Log.e(CLASS_NAME, "(hydrateTorleniaDevice) Can't retrieve: " + failure);
    }

    @Override
    public Boolean onResponse(ActionInvocation invocation, JSONObject serviceCollection, long oldResponse) {
        // findService returns null when the device has no Login service; any other service type
        // under that name fails the cast.
        LoginService loginService = (LoginService) torleniaDevice.findService(new UDAServiceType("Login"));
        if (loginService != null) {
            if (!loginService.isLoggedIn()) {
                LoginRequest.handleListing(loginService, serviceCollection);
                // Set only after handleListing returns, so a later reply runs the listing again if
                // it threw.
                loginService.setLoggedIn(true);
            }
            // Register the device from the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            // Runs on the main looper, the same thread as the work on CHService's handler.
            handler.post(() -> service.getBindingManager().addDevice(torleniaDevice));
            return true;
        }
        return null;
    }
}
