package com.zalvavex.android.chcontrol.torlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Adapter;
import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.views.TorleniaAccountPickerDialog;
import com.zalvavex.android.chcontrol.views.TorleniaAccountPickerDialog.TorleniaAccountPickerHelper;
import com.zalvavex.android.chcontrol.views.TorleniaLoginDialog;
import com.zalvavex.android.chcontrol.views.UpnpLibraryFragment;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import com.zalvavex.android.chcontrol.upnp.PlayerControl;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;
import device2.ExtendedDevice;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.types.UDAServiceType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.StartApp;
import standin.TorleniaStandIn;
import torlenia.LoginService;
import torlenia.TorleniaDevice;

// The Torlenia jobs from CHService.onCreate against the stand-in service, in the Library screen of
// a CH device's page. The plain Application: CHControlApplication's crash reporting would end the
// JVM on a crash in a worker thread.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// Real image decoding: the legacy decoder rejects the TIDAL icon's PNG, which the library list shows.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TorleniaServiceTest {
    private static final String USER = StartApp.TORLENIA_ACCOUNT.split(":")[0];
    private static final String PASSWORD = StartApp.TORLENIA_ACCOUNT.split(":")[1];
    private static final String C10_MAC = "02-00-00-00-00-01";

    private final String net = "127.14." + ThreadLocalRandom.current().nextInt(0, 256);
    private Map<String, Closeable> standIns;
    private CHService service;
    private UpnpLibraryFragment library;

    // The start's stand-ins on a loopback subnet of this test's own, CHService.onCreate, the main
    // screen, and the Library of the C10's page.
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        standIns = StartApp.startStandIns(app, net);
        service = StartApp.createService(app);
        CHControl control = Robolectric.buildActivity(CHControl.class).setup().get();
        assertTrue(StartApp.run(() -> service.getDeviceStore().findById(C10_MAC) != null, 10000));
        library = UpnpLibraryFragment.newInstance(C10_MAC);
        control.getSupportFragmentManager().beginTransaction().add(android.R.id.content, library).commitNow();
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        StartApp.stopStandIns(standIns);
    }

    private TorleniaDevice device(TorleniaManager.Type type) {
        for (TorleniaItem item : service.getTorleniaManager().getAccounts()) {
            if (item.getType() == type) {
                return service.getTorleniaManager().findDevice(item);
            }
        }
        return null;
    }

    private boolean loggedIn(TorleniaManager.Type type) {
        TorleniaDevice device = device(type);
        return device != null && ((LoginService) device.findService(new UDAServiceType("Login"))).isLoggedIn();
    }

    // The Library's add button, then the account picker filled in (user and password types) and sent
    private TorleniaAccountPickerDialog signIn(int typeIndex, String password) {
        library.onClick(library.addButton);
        shadowOf(Looper.getMainLooper()).idle();
        TorleniaAccountPickerDialog picker = TorleniaAccountPickerHelper.currentDialog;
        picker.typeSpinner.setSelection(typeIndex);
        shadowOf(Looper.getMainLooper()).idle();
        if (password != null) {
            picker.usernameField.setText(USER);
            picker.passwordField.setText(password);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return picker;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        Adapter adapter = library.getActiveListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            titles.add(item instanceof DeviceEntry ? ((DeviceEntry) item).getDevice().getDetails().getFriendlyName()
                    : ((UPNPContentItem) item).getDidlObject().getTitle());
        }
        return titles;
    }

    // The service side of an expired session
    private void forgetSessions() {
        standIns.values().stream().filter(standIn -> standIn instanceof TorleniaStandIn)
                .forEach(standIn -> ((TorleniaStandIn) standIn).sessions.clear());
    }

    // A tap on the row with this title, once the list shows it
    private void tap(String title) throws Exception {
        assertTrue(title, StartApp.run(() -> titles().contains(title), 10000));
        library.onItemClick(library.getActiveListView(), null, titles().indexOf(title), 0);
    }

    @Test
    public void anAccountAddedWithPasswordBrowsesSearchesLogsOutAndIsDeleted() throws Exception {
        // The start authenticated and signed in the default radio account.
        assertTrue(StartApp.run(() -> loggedIn(TorleniaManager.Type.RADIO), 10000));
        signIn(0, PASSWORD);
        assertTrue(StartApp.run(() -> loggedIn(TorleniaManager.Type.QOBUZ), 10000));

        // Two levels, the second one in two pages
        tap("Qobuz");
        tap("Albums");
        assertTrue(StartApp.run(() -> titles().equals(List.of("Quiet Harbour", "Paper Lanterns", "Night Shift")), 10000));
        // The service forgets its sessions: the search authenticates and signs in again by itself.
        forgetSessions();
        library.onQueryTextSubmit("lantern");
        assertTrue(StartApp.run(() -> titles().equals(List.of("Paper Lanterns", "Lantern Walk")), 10000));

        // The account row's popup: 1 logs out, 3 deletes the account
        DeviceEntry entry = null;
        for (Object server : service.getBindingManager().getMediaServers()) {
            entry = ((DeviceEntry) server).getDevice() == device(TorleniaManager.Type.QOBUZ) ? (DeviceEntry) server : entry;
        }
        library.onItemSelected(entry, 1);
        assertTrue(StartApp.run(() -> !loggedIn(TorleniaManager.Type.QOBUZ), 10000));
        library.onItemSelected(entry, 3);
        assertTrue(StartApp.run(() -> device(TorleniaManager.Type.QOBUZ) == null, 10000));
        assertFalse(service.getBindingManager().getMediaServers().contains(entry));
        assertFalse(service.getPreferences().getTorleniaAccounts().toString().contains(USER));
    }

    // The service's error reply to a wrong password: the picker opens again with what was typed,
    // and no account is added.
    @Test
    public void aWrongPasswordOpensThePickerAgainWithTheTypedAccount() throws Exception {
        TorleniaAccountPickerDialog picker = signIn(0, "wrong-password");
        assertTrue(StartApp.run(() -> TorleniaAccountPickerHelper.currentDialog != picker, 10000));
        TorleniaAccountPickerDialog again = TorleniaAccountPickerHelper.currentDialog;
        assertEquals(USER, again.usernameField.getText().toString());
        assertEquals("wrong-password", again.passwordField.getText().toString());
        assertNull(device(TorleniaManager.Type.QOBUZ));
    }

    // TIDAL signs in on its web page: the login dialog opens it with the signed return address,
    // the browser sends the account there and is sent back to that address.
    @Test
    public void webSignInCompletesWhenThePageReachesTheReturnAddress() throws Exception {
        signIn(1, null);
        assertTrue(StartApp.run(() -> TorleniaLoginDialog.DialogHolder.current != null, 10000));
        WebView webView = TorleniaLoginDialog.DialogHolder.current.webView;
        String page = shadowOf(webView).getLastLoadedUrl();

        // The browser's part: the sign-in page, then its form sent with the account
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, connection.getResponseCode());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        connection = (HttpURLConnection) new URL(page.replace("/tidal/signin?", "/tidal/signin/submit?")
                + "&username=" + URLEncoder.encode(USER, "UTF-8") + "&password=" + PASSWORD).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));

        assertTrue(StartApp.run(() -> loggedIn(TorleniaManager.Type.TIDAL), 10000));
        assertNull(TorleniaLoginDialog.DialogHolder.current);

        // Once the service has forgotten the session, opening the account asks for the web sign-in again.
        forgetSessions();
        tap("TIDAL");
        assertTrue(StartApp.run(() -> TorleniaLoginDialog.DialogHolder.current != null, 10000));
    }

    // A radio of the default account plays on the C10's renderer (the start's UPnP stand-in at its address):
    // the stream's URL goes through the service's redirect before the renderer gets it.
    @Test
    public void aRadioStreamIsResolvedAndPlaysOnTheRenderer() throws Exception {
        UpnpManager upnp = ((ExtendedDevice) service.getDeviceStore().findById(C10_MAC)).getUpnpDevice();
        assertTrue(StartApp.run(() -> upnp.getDevice() != null, 30000));

        tap("Radio");
        tap("Stations");
        tap("Night Owl Radio");
        assertTrue(StartApp.run(() -> library.playButton.getTag() instanceof UPNPContentItem
                && ((UPNPContentItem) library.playButton.getTag()).getResource() != null, 10000));
        library.onClick(library.playButton);
        PlayerControl player = upnp.getConnector();
        // PLAYING from the renderer's events, with the URL the redirect gave (the item's custom title)
        assertTrue(StartApp.run(() -> player.getState() == PlayerControl.PlayState.PLAYING, 30000));
        assertEquals("Night Owl Radio", player.getCurrentItem().getDidlObject().getTitle());
        assertEquals(System.getProperty("chcontrol.torleniaUrl") + "/media/torlenia-r3.mp3", player.getCurrentItem().getCustomTitle());
    }
}
