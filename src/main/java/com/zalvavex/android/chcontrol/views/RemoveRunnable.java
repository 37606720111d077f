/*
 * Runs on the fragment's handler after a successful removal reply. It unregisters the device from
 * the interconnector, refreshes the account view, removes the device from the Torlenia manager,
 * then pauses the service.
 */
package com.zalvavex.android.chcontrol.views;

import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;
import com.zalvavex.android.chcontrol.services.chInterconnector.ChDeviceRegistryListener;

public class RemoveRunnable implements Runnable{
    final RemoveCallback callback;

    public RemoveRunnable(RemoveCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        // The post may run after the fragment is gone, so inactive fragments are skipped.
        if (UpnpLibraryFragment.isActive(this.callback.fragment)) {
            TorleniaManager torleniaManager =
                    UpnpLibraryFragment.getControl(this.callback.fragment).getTorleniaManager();
            ChDeviceRegistryListener registryListener =
                    UpnpLibraryFragment.getControl(this.callback.fragment).getInterconnector();
            // Both managers are required; if either is null, the device stays registered.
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
