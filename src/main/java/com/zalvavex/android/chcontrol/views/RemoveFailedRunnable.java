/*
 * Runs on the fragment's handler after a removal request fails and performs the same local removal
 * as RemoveRunnable. It unregisters the device from the interconnector, refreshes the account
 * view, drops the device from the Torlenia manager, then pauses the service.
 */
package com.zalvavex.android.chcontrol.views;

import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;
import com.zalvavex.android.chcontrol.services.chInterconnector.ChDeviceRegistryListener;

public class RemoveFailedRunnable implements Runnable{
    final RemoveCallback callback;

    public RemoveFailedRunnable(RemoveCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        // Skips all work if the fragment is no longer active by the time the post runs.
        if (UpnpLibraryFragment.isActive(this.callback.fragment)) {
            TorleniaManager torleniaManager =
                    UpnpLibraryFragment.getControl(this.callback.fragment).getTorleniaManager();
            ChDeviceRegistryListener registryListener =
                    UpnpLibraryFragment.getControl(this.callback.fragment).getInterconnector();
            // Both managers are required; if either is null, nothing is changed.
            if ((torleniaManager != null) && registryListener != null) {
                registryListener.removeDevice(this.callback.device);
                UpnpLibraryFragment.refreshTorleniaAccount(
                        this.callback.fragment, this.callback.device);
                torleniaManager.removeDevice(this.callback.device);
                UpnpLibraryFragment.getControl(this.callback.fragment).pauseService();

            }
        }
    }
}
