/*
 * The app's start as the Android host does it, under Robolectric with the manifest's application;
 * not app code and not a test (the default test run leaves it out). It starts the stand-ins on
 * loopback, creates CHService (its onCreate runs) and hands its binder to the bind, builds the
 * launcher Splash, presses "Skip once" on the battery dialog, runs the main looper until Splash has
 * started CHControl, builds CHControl from that intent, then prints what the screen shows and
 * writes a PNG of the window to target/start.png.
 *
 * Start: mvn -B --no-transfer-progress test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * The app binds 127.9.0.1 and the stand-ins 127.9.0.2, 127.9.0.3, ...; -Dstart.net=127.X.Y moves them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.Splash;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** The account (user:password) the Torlenia stand-in knows. */
    public static final String TORLENIA_ACCOUNT = "listener@example.org:not-a-real-password";

    private Map<String, Closeable> standIns = new LinkedHashMap<>();

    /**
     * The host's network: Wi-Fi on loopback (the app binds NET.1), the stand-ins on NET.2, NET.3, ...
     * and the settings that point the app at them. A stand-in that joins starts here.
     */
    public static Map<String, Closeable> startStandIns(Context context, String net) throws IOException {
        LoopbackWifi.connect(context, net + ".1");
        InetAddress app = InetAddress.getByName(net + ".1");
        Map<String, Closeable> standIns = new LinkedHashMap<>();
        // The C10 with its family's state (paired: its UPnP renderer and a media server run at its
        // address) and its "Power off command" on (config byte 60 after the slot list; the app reads it
        // there, and writes it with cmd 80); the A1 with its family's state.
        StandInDevice c10 = new StandInDevice(InetAddress.getByName(net + ".2"), 40, "02-00-00-00-00-01", 0, app)
                .familyState();
        c10.config[122] = 1;
        c10.start();
        Process media = MediaStandIn.start(net + ".2", net + ".1", new File("stubs/hosts/standin/catalogue.txt"));
        standIns.put("C10 device (product 40) on " + net + ".2", c10);
        standIns.put("UPnP renderer and media server of the C10 on " + net + ".2", media::destroy);
        standIns.put("A1 device (product 49) on " + net + ".3",
                new StandInDevice(InetAddress.getByName(net + ".3"), 49, "02-00-00-00-00-02", 0, app).familyState().start());
        System.setProperty("chcontrol.wolAddress", net + ".2");
        System.setProperty("chcontrol.upnpAddress", net + ".1");
        TorleniaStandIn torlenia = TorleniaStandIn.start(net + ".5", 0, TORLENIA_ACCOUNT);
        standIns.put("Torlenia service at " + torlenia.baseUrl + " (account " + TORLENIA_ACCOUNT + ")", torlenia);
        System.setProperty("chcontrol.torleniaUrl", torlenia.baseUrl);
        Path firmwares = Files.createDirectories(Paths.get("target", "firmwares"));
        FirmwareServer firmware = new FirmwareServer(InetAddress.getByName(net + ".4"), 0, firmwares).start();
        standIns.put("firmware server at " + firmware.baseUrl() + " serving " + firmwares, firmware);
        System.setProperty("chcontrol.firmwareUrl", firmware.baseUrl());
        return standIns;
    }

    /** A loopback subnet 127.X.Y of its own, so that runs side by side do not share ports. */
    public static String anyNet() {
        return "127." + ThreadLocalRandom.current().nextInt(1, 255) + "." + ThreadLocalRandom.current().nextInt(0, 256);
    }

    /** The host creates the service for the bind (BIND_AUTO_CREATE: its onCreate runs) and hands its binder over. */
    public static CHService createService(Application app) {
        CHService service = Robolectric.buildService(CHService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CHService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs the main looper in real time until the condition holds or the time is up. Frames come as
     * the clock reaches them, one every 15 ms as a display's vsync, so that an animation that never
     * ends (a list scrolling to a row it cannot reach) does not hold the looper. Returns whether it holds.
     */
    public static boolean run(BooleanSupplier condition, long millis) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        long end = System.currentTimeMillis() + millis;
        boolean holds;
        while (!(holds = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return holds;
    }

    /** How many of the stand-ins are CH devices, which the device list shows. */
    public static long deviceCount(Map<String, Closeable> standIns) {
        return standIns.values().stream().filter(standIn -> standIn instanceof StandInDevice).count();
    }

    public static int deviceCount(Activity control) {
        ListView list = control.findViewById(R.id.deviceListView);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        standIns = startStandIns(app, System.getProperty("start.net", "127.9.0"));
        standIns.keySet().forEach(name -> System.out.println("stand-in: " + name));

        createService(app);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        run(() -> splash.mDialog != null, 5000);
        Button skipOnce = splash.mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        System.out.println("battery dialog: " + skipOnce.getText());
        skipOnce.performClick();
        Intent[] started = new Intent[1];
        run(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000);
        CHControl control = Robolectric.buildActivity(CHControl.class, started[0]).setup().get();
        run(() -> deviceCount(control) >= deviceCount(standIns), 30000);
        run(() -> false, 2000);

        print(control);
        View window = control.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/start.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    static void print(Activity control) {
        ActionBar bar = control.getActionBar();
        boolean titleShown = (bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
        System.out.println("action bar title: " + (titleShown ? bar.getTitle() : "(not shown)"));
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println("tab: " + bar.getTabAt(i).getText() + (bar.getSelectedTab() == bar.getTabAt(i) ? " (selected)" : ""));
        }
        Menu menu = shadowOf(control).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println("menu: " + control.getResources().getResourceEntryName(item.getItemId())
                        + " \"" + item.getTitle() + "\"" + (item.isEnabled() ? "" : " (disabled)"));
            }
        }
        printTexts(control.getWindow().getDecorView());
    }

    static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @After
    public void stop() throws IOException {
        stopStandIns(standIns);
    }

    /** Stops the stand-ins and clears the settings that point the app at them. */
    public static void stopStandIns(Map<String, Closeable> standIns) throws IOException {
        for (Closeable standIn : standIns.values()) {
            standIn.close();
        }
        for (String setting : new String[] {"bindAddress", "wolAddress", "upnpAddress", "torleniaUrl", "firmwareUrl"}) {
            System.clearProperty("chcontrol." + setting);
        }
    }
}
