package com.zalvavex.android.chcontrol.torlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import app.browse.task.BrowseHistory;
import com.zalvavex.android.chcontrol.upnp.ContentItemList;
import app.browse.task.ValueNode;
import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.BrowseController;
import com.zalvavex.android.chcontrol.upnp.BrowseController.BrowseListener.NotifyAction;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;
import com.zalvavex.android.chcontrol.views.TorleniaAccountPickerDialog;
import com.zalvavex.android.chcontrol.views.TorleniaAccountPickerDialog.TorleniaAccountPickerHelper;
import com.zalvavex.android.chcontrol.views.TorleniaLoginDialog;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.types.UDAServiceType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.LoopbackWifi;
import standin.TorleniaStandIn;
import torlenia.LoginService;
import torlenia.TorleniaDevice;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash in a
// worker thread.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TorleniaServiceTest {
    private static final String USER = "listener@example.org";
    private static final String PASSWORD = "not-a-real-password";

    // A loopback subnet of its own for each test: the app on .1, the Torlenia stand-in on .5.
    private final String net = "127.14." + ThreadLocalRandom.current().nextInt(0, 256) + ".";
    private TorleniaStandIn torlenia;
    private CHService service;
    private CHControl control;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoopbackWifi.connect(app, net + "1");
        System.setProperty("chcontrol.upnpAddress", net + "1");
        torlenia = TorleniaStandIn.start(net + "5", 0, USER + ":" + PASSWORD);
        System.setProperty("chcontrol.torleniaUrl", torlenia.baseUrl);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The firmware updater is off: no firmware server takes part in these runs.
        preferences.edit().putInt("FORMAT_VERSION", 0).putInt("DevicesFirmwareUpdater", 0).commit();
        service = Robolectric.buildService(CHService.class).create().get();
        // The host's part of the bind, then the main screen that the account dialogs run on.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CHService.class), service.onBind(null));
        control = Robolectric.buildActivity(CHControl.class).setup().get();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
        torlenia.close();
        System.clearProperty("chcontrol.bindAddress");
        System.clearProperty("chcontrol.upnpAddress");
        System.clearProperty("chcontrol.torleniaUrl");
    }

    private static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean loggedIn(TorleniaDevice device) {
        return device != null && ((LoginService) device.findService(new UDAServiceType("Login"))).isLoggedIn();
    }

    private TorleniaItem account(TorleniaManager.Type type) {
        for (TorleniaItem item : service.getTorleniaManager().getAccounts()) {
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    // As the Library's add button does it (UpnpLibraryFragment, upnpLibraryButtonAdd)
    private TorleniaAccountPickerDialog showPicker() {
        TorleniaManager manager = service.getTorleniaManager();
        TorleniaAccountPickerHelper.showNewDialog(control, R.string.torlenia_dialog_account_add, manager, (dialog, account) -> {
            manager.addAccount(account);
            service.loadTorleniaDevices();
        });
        shadowOf(Looper.getMainLooper()).idle();
        return TorleniaAccountPickerHelper.currentDialog;
    }

    private TorleniaAccountPickerDialog signIn(String password) {
        TorleniaAccountPickerDialog picker = showPicker();
        picker.usernameField.setText(USER);
        picker.passwordField.setText(password);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return picker;
    }

    @Test
    public void startAuthenticatesAndSignsInTheRadios() throws Exception {
        TorleniaManager manager = service.getTorleniaManager();
        TorleniaDevice radio = manager.findDevice(manager.getAccounts()[0]);
        assertTrue(waitFor(() -> loggedIn(radio), 10000));
        assertEquals(1, service.getBindingManager().getMediaServers().size());
    }

    // The service's error reply to a wrong password: the picker opens again with what was typed,
    // and no account is added.
    @Test
    public void aWrongPasswordOpensThePickerAgainWithTheTypedAccount() throws Exception {
        TorleniaAccountPickerDialog picker = signIn("wrong-password");
        assertTrue(waitFor(() -> TorleniaAccountPickerHelper.currentDialog != picker, 10000));
        TorleniaAccountPickerDialog again = TorleniaAccountPickerHelper.currentDialog;
        assertEquals(USER, again.usernameField.getText().toString());
        assertEquals("wrong-password", again.passwordField.getText().toString());
        assertNull(account(TorleniaManager.Type.QOBUZ));
    }

    private final List<Object[]> events = new ArrayList<>();

    private List<String> titles(ContentItemList list) {
        List<String> titles = new ArrayList<>();
        for (Object item : list) {
            titles.add(((UPNPContentItem) item).getDidlObject().getTitle());
        }
        return titles;
    }

    // Browse and search run as the Library does it: a history whose first entry is the account's
    // device, the service's browse controller and its control point.
    @Test
    public void anAccountAddedWithPasswordBrowsesTwoLevelsWithPagesAndSearches() throws Exception {
        signIn(PASSWORD);
        assertTrue(waitFor(() -> loggedIn(service.getTorleniaManager().findDevice(account(TorleniaManager.Type.QOBUZ))), 10000));
        TorleniaDevice qobuz = service.getTorleniaManager().findDevice(account(TorleniaManager.Type.QOBUZ));
        assertEquals(USER, account(TorleniaManager.Type.QOBUZ).getTitle());

        DeviceEntry entry = null;
        for (Object server : service.getBindingManager().getMediaServers()) {
            if (((DeviceEntry) server).getDevice() == qobuz) {
                entry = (DeviceEntry) server;
            }
        }
        BrowseController browser = service.getUpnpDevices();
        browser.addContentListChangeListener((task, node, list, reason, mode) -> events.add(new Object[] {task, node, list, reason}));
        BrowseHistory history = new BrowseHistory();
        ValueNode root = history.pushEntry(qobuz.getIdentity().getUdn().toString(), entry);
        history.setCurrent(root);
        ContentItemList top = browse(history, root);
        assertEquals(List.of("Albums"), titles(top));

        ValueNode albums = history.pushEntry(((UPNPContentItem) top.get(0)).getId(), top.get(0));
        history.setCurrent(albums);
        ContentItemList page = browse(history, albums);
        assertEquals(List.of("Quiet Harbour", "Paper Lanterns", "Night Shift"), titles(page));

        history.search(service.getService().getUpnpService().getControlPoint(), browser, albums, "lantern");
        assertTrue(waitFor(() -> history.container.getState() == ContentItemList.ItemState.COMPLETE, 10000));
        assertEquals(List.of("Paper Lanterns", "Lantern Walk"), titles(history.container));
    }

    private ContentItemList browse(BrowseHistory history, ValueNode node) throws Exception {
        events.clear();
        history.browse(service.getService().getUpnpService().getControlPoint(), service.getUpnpDevices(), node, true);
        assertTrue(waitFor(() -> !events.isEmpty() && (events.get(events.size() - 1)[3] == NotifyAction.SINGLE
                || events.get(events.size() - 1)[3] == NotifyAction.LAST), 10000));
        return (ContentItemList) events.get(events.size() - 1)[2];
    }

    // TIDAL signs in on its web page: the login dialog opens it with the signed return address,
    // the browser posts the account there and is sent back to that address.
    @Test
    public void webSignInCompletesWhenThePageReachesTheReturnAddress() throws Exception {
        TorleniaAccountPickerDialog picker = showPicker();
        picker.typeSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> TorleniaLoginDialog.DialogHolder.current != null, 10000));
        TorleniaLoginDialog dialog = TorleniaLoginDialog.DialogHolder.current;
        WebView webView = dialog.webView;
        String page = shadowOf(webView).getLastLoadedUrl();

        // The browser's part: the sign-in page, then its form sent with the account
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection = (HttpURLConnection) new URL(page.replace("/tidal/signin?", "/tidal/signin/submit?")
                + "&username=" + URLEncoder.encode(USER, "UTF-8") + "&password=" + PASSWORD).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);

        assertTrue(waitFor(() -> loggedIn(service.getTorleniaManager().findDevice(account(TorleniaManager.Type.TIDAL))), 10000));
        assertNull(TorleniaLoginDialog.DialogHolder.current);
    }
}
