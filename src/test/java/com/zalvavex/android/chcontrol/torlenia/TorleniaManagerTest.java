/*
 * Checks that Torlenia accounts saved by one TorleniaManager come back in a second manager built
 * for the same device id. It also checks that the restored account's device points at the host in
 * the chcontrol.torleniaUrl system property. The property is set before either manager exists and
 * cleared after each test.
 */
package com.zalvavex.android.chcontrol.torlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.jupnp.model.types.UDAServiceType;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import torlenia.BrowsableService;
import torlenia.TorleniaDevice;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TorleniaManagerTest {

    @After
    public void clearBaseUrl() {
        // System properties live for the whole JVM, so clearing this keeps the test host out of
        // later tests.
        System.clearProperty("chcontrol.torleniaUrl");
    }

    @Test
    public void savedAccountsComeBackOnTheConfiguredHost() {
        System.setProperty("chcontrol.torleniaUrl", "http://127.0.0.1:8089");
        TorleniaManager first = new TorleniaManager("device-1");
        // With nothing to restore, the assertions below expect a radio account at index 0, so the
        // added Qobuz account lands at index 1.
        first.restoreAccounts(null);
        first.addAccount(new TorleniaItem(TorleniaManager.Type.QOBUZ, "user@example.org", "secret", true));

        TorleniaManager second = new TorleniaManager("device-1");
        second.restoreAccounts(first.saveAccounts());

        TorleniaItem[] accounts = second.getAccounts();
        assertEquals(2, accounts.length);
        assertEquals(TorleniaManager.Type.RADIO, accounts[0].getType());
        TorleniaItem qobuz = accounts[1];
        // The uuid must survive saveAccounts and restoreAccounts unchanged, not be regenerated.
        assertEquals(first.getAccounts()[1].getUuid(), qobuz.getUuid());
        assertEquals("secret", qobuz.getSubtitle());
        assertTrue(qobuz.isEnabled());

        TorleniaDevice device = second.findDevice(qobuz);
        BrowsableService content = (BrowsableService) device.findService(new UDAServiceType("ContentDirectory"));
        // The browse URI is the configured host plus "/qobuz".
        assertEquals("http://127.0.0.1:8089/qobuz", content.getBrowseUri().toString());
        assertEquals("Qobuz account of user@example.org", device.getDisplayString());
    }
}
