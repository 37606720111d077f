/*
 * Deferred step that adds the selected device to the interconnector and refreshes the account
 * view, provided the fragment is still active.
 */
package com.zalvavex.android.chcontrol.views;

public class SelectRunnable implements Runnable {

    private final SelectCallback callback;

    public SelectRunnable(SelectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (UpnpLibraryFragment.isActive(this.callback.fragment)) {
            // Without an interconnector the device is not added, but the account refresh still
            // runs.
            if (UpnpLibraryFragment.getControl(this.callback.fragment).getInterconnector() != null) {
                UpnpLibraryFragment.getControl(callback.fragment)
                        .getInterconnector().addDevice(callback.device);
            }
            UpnpLibraryFragment.refreshTorleniaAccount(
                    this.callback.fragment, this.callback.device);
        }
    }
}
