package com.zalvavex.android.chcontrol.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import adapters.UpnpServerListAdapter;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import app.adapter.UpnpDeviceListAdapter;
import app.browse.task.BrowseHistory;
import app.browse.task.ChangeNotifyingList;
import app.browse.task.SearchContainer;
import app.browse.task.ValueNode;
import app.cache.CachedBitmap;
import app.image.ImageRequest;
import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.views.PlayerFragment;
import device2.ChDevice;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDAServiceType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import standin.LoopbackWifi;
import standin.MediaStandIn;
import standin.StandInDevice;
import standin.StartApp;
import ui.device.RendererPlaylistFragment;

// The app from CHService.onCreate against a stand-in CH device and the UPnP stand-in (its own
// process) at the device's address. The plain Application: CHControlApplication's crash reporting
// would end the JVM on a crash in a worker thread.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpnpPlaybackTest {
    private static final String MAC = "02-00-00-00-00-01";
    // A loopback subnet of its own: the app on .1, the device and its UPnP stand-in on .2.
    private final String net = StartApp.anyNet() + ".";
    private StandInDevice device;
    private Process media;
    /**
     * Kept so tearDown can destroy the service through Robolectric's lifecycle.
     */
    private ServiceController<CHService> controller;
    private CHService service;
    private UpnpManager upnp;
    /**
     * The remote media server entry chosen at the end of setUp; every browse starts from it.
     */
    private DeviceEntry server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoopbackWifi.connect(app, net + "1");
        System.setProperty("chcontrol.upnpAddress", net + "1");
        // .3 is neither the app's address nor the device's.
        System.setProperty("chcontrol.wolAddress", net + "3");
        // Nothing listens there: the Torlenia service stays on this machine, unanswered.
        System.setProperty("chcontrol.torleniaUrl", "http://" + net + "3:9");
        // Committed synchronously before CHService is created, so its onCreate already reads these
        // values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FORMAT_VERSION", 0)
                .putInt("DevicesFirmwareUpdater", 0).commit();
        // Each row is '|'-separated with the parent id in the third field: folder music under 0,
        // albums a1 and a2 under music, and tracks t1–t3 under a1 and l1–l35 under a2.
        List<String> catalogue = new ArrayList<>();
        catalogue.add("folder|music|0|Music");
        catalogue.add("album|a1|music|Short Album|Ann Artist");
        for (int i = 1; i <= 3; i++) {
            catalogue.add("track|t" + i + "|a1|Song " + i + "|Ann Artist|16");
        }
        catalogue.add("album|a2|music|Long Album|Bob Band");
        // 35 tracks make Long Album span two browse pages.
        for (int i = 1; i <= 35; i++) {
            catalogue.add("track|l" + i + "|a2|Piece " + i + "|Bob Band|60");
        }
        File file = File.createTempFile("catalogue", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), catalogue);
        // Serves the catalogue from .2 and is told the app is at .1.
        media = MediaStandIn.start(net + "2", net + "1", file);
        device = new StandInDevice(InetAddress.getByName(net + "2"), 40, MAC, 0, InetAddress.getByName(net + "1"))
                .familyState().start();
        // Only create() is run, which calls onCreate; start and bind are not.
        controller = Robolectric.buildService(CHService.class).create();
        service = controller.get();
        // The start's search is followed by a countdown before the bindings are updated together.
        assertTrue(service.delayedSearch.isSearching());

        // Found on the network, paired and ready, then bound to the renderer at its address.
        assertTrue(StartApp.run(() -> service.getDeviceStore().findById(MAC) instanceof ChDevice
                && ((ChDevice) service.getDeviceStore().findById(MAC)).isReady(), 10000));
        // The device's UpnpManager holds the browse cache, the player connector and the playlist
        // used by every test.
        upnp = ((ChDevice) service.getDeviceStore().findById(MAC)).getUpnpDevice();
        // getDevice() turns non-null once the renderer at the device's address is bound.
        assertTrue(StartApp.run(() -> upnp.getDevice() != null, 15000));
        // Only RemoteDevice entries are kept, so any local entry is skipped; if several match, the
        // last one wins.
        for (DeviceEntry entry : (List<DeviceEntry>) service.getBindingManager().getMediaServers()) {
            if (entry.getDevice() instanceof RemoteDevice) {
                server = entry;
            }
        }
        // Fails setUp when no remote server was listed.
        assertNotNull(server);
    }

    @After
    public void tearDown() {
        // Tears down in the reverse order of setUp (service, device, media process), then clears
        // every property this class may set.
        controller.destroy();
        device.close();
        media.destroy();
        System.clearProperty("chcontrol.upnpAddress");
        System.clearProperty("chcontrol.bindAddress");
        System.clearProperty("chcontrol.wolAddress");
        System.clearProperty("chcontrol.torleniaUrl");
    }

    // As the library view does it: push the node, browse it, make it current once its list came.
    private ContentItemList browse(String name, Object value) throws Exception {
        BrowseHistory cache = upnp.getCache();
        // pushEntry creates the node; browse then fills the cache's container for it.
        ValueNode node = cache.pushEntry(name, value);
        cache.browse(service.getService().getControlPoint(), service.getUpnpDevices(), node, true);
        ContentItemList list = cache.getContainer();
        // The list must be COMPLETE and the device queue idle, so a list is only returned once all
        // of its pages have come in.
        assertTrue(StartApp.run(() -> list.getState() == ContentItemList.ItemState.COMPLETE
                && service.getUpnpDevices().isIdle(), 10000));
        cache.setCurrent(node);
        return list;
    }

    /**
     * Exact title match, first hit wins. It throws rather than returning null so a failure prints
     * the titles that did arrive.
     */
    private static UPNPContentItem find(List<UPNPContentItem> items, String title) {
        for (UPNPContentItem item : items) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        throw new AssertionError(title + " not in " + items);
    }

    /**
     * A bare View carrying only the button's id is passed to onClick, so no inflated layout is
     * needed.
     */
    private static void press(View.OnClickListener view, int button) {
        View pressed = new View(RuntimeEnvironment.getApplication());
        pressed.setId(button);
        view.onClick(pressed);
    }

    /**
     * Null-safe, so the polling lambdas can compare before the player has a current item.
     */
    private static String title(UPNPContentItem item) {
        return item == null ? null : item.getTitle();
    }

    @Test
    public void browsesPagesSearchesAndLoadsArtAndTheServersIcon() throws Exception {
        // The server root is keyed by its UDN and holds the "Music" folder, which is then browsed.
        ContentItemList music = browse("music", find(browse(server.getDevice().getIdentity().getUdn().toString(), server), "Music"));
        // 35 tracks come in two pages (30, then the rest).
        ContentItemList album = browse("a2", find(music, "Long Album"));
        // 35 here means the second page was appended to the same list, and finding "Piece 35"
        // shows the last item came through.
        assertEquals(35, album.size());
        find(album, "Piece 35");

        // The server's search capabilities give a query per category; "song" finds the three tracks.
        ValueNode searchNode = upnp.getCache().pushEntry("SCH%RES_ROOT", new UPNPContentItem(
                new SearchContainer("SCH%RES_ROOT", "0", "Search: song", null, 0), UPNPContentItem.IDType.UPNP));
        // The search runs on the server's ContentDirectory with the synthetic search node as
        // parent.
        ContentItemList results = service.getUpnpDevices().search(service.getService().getControlPoint(),
                server.getDevice().findService(new UDAServiceType("ContentDirectory")), searchNode, "song");
        assertTrue(StartApp.run(() -> results.getState() == ContentItemList.ItemState.COMPLETE
                && service.getUpnpDevices().isIdle(), 10000));
        // The top level holds one row; the category lists are checked in cachedContainers below.
        assertEquals(1, results.size());
        for (ContentItemList category : service.getUpnpDevices().cachedContainers) {
            // The track-title category must hold Song 1–3 only: "song" does not match Long Album's
            // "Piece" tracks.
            if (category.getKey().endsWith("SCH%RES_TRK_TTL")) {
                assertEquals(3, category.size());
            }
        }

        // Cover art from the server's HTTP.
        CachedBitmap[] art = new CachedBitmap[1];
        // Artwork for Long Album's first track at MEDIUM size within 256×256.
        ImageRequest request = new ImageRequest(album.get(0), UPNPContentItem.ArtSize.MEDIUM, 256, 256);
        // A one-slot array lets the callback hand the bitmap out of the lambda.
        service.getStorage().requestAsync(request, (r, bitmap) -> art[0] = bitmap, true);
        assertTrue(StartApp.run(() -> art[0] != null, 10000));
        assertTrue(art[0].getBitmap().getWidth() > 0);

        // The server list shows the server's own icon once the loader has it.
        CHControl control = Robolectric.buildActivity(CHControl.class).get();
        // The activity is only built, never set up; the adapter needs only its service field.
        control.service = service;
        List<DeviceEntry> servers = new ArrayList<>();
        servers.add(server);
        UpnpServerListAdapter adapter = new UpnpServerListAdapter(control, servers);
        FrameLayout parent = new FrameLayout(control);
        ImageView[] icon = new ImageView[1];
        // Each poll rebuilds the row, because the icon is swapped in once the loader finishes. It
        // passes when the drawable is no longer the generic music bitmap from storage.
        assertTrue(StartApp.run(() -> {
            icon[0] = adapter.getView(0, null, parent).findViewById(R.id.UPNPDeviceItemIcon);
            return ((BitmapDrawable) icon[0].getDrawable()).getBitmap() != service.getStorage().getServerMusic();
        }, 10000));

        // A queue row that showed a track, reused for an item that is no track, keeps none of its text.
        ChangeNotifyingList queued = new ChangeNotifyingList();
        // Row 0 is a track and row 1 is the Short Album container.
        queued.add(album.get(0));
        queued.add(find(music, "Short Album"));
        UpnpDeviceListAdapter queue = new UpnpDeviceListAdapter(control, queued);
        // Row 0's view is passed as convertView for row 1, as a ListView does when it recycles.
        View row = queue.getView(1, queue.getView(0, null, parent), parent);
        // The main text of the track must not carry over onto the container.
        assertEquals("", ((TextView) row.findViewById(R.id.UPNPDeviceItemMain)).getText().toString());
    }

    @Test
    public void playsPausesSeeksSkipsMovesOnByItselfAndKeepsThePlaylist() throws Exception {
        // Root, then Music, then Short Album gives the three Song tracks.
        ContentItemList album = browse("a1", find(browse("music",
                find(browse(server.getDevice().getIdentity().getUdn().toString(), server), "Music")), "Short Album"));
        PlayerControl player = upnp.getConnector();
        // Events come once the connector has subscribed to the renderer (about 1.5 s after binding).
        AvTransportSubscription[] subscription = new AvTransportSubscription[1];
        // The cast reads the connector's subscription field; the one-slot array keeps it out of
        // the lambda.
        assertTrue(StartApp.run(() -> (subscription[0] = ((ActiveConnector) player).subscription) != null
                && subscription[0].isConnected(), 10000));
        PlaylistPlayer playlist = upnp.getBrowserHelper();
        List<PlayerControl.PlayState> states = new ArrayList<>();
        // Records every state change in order for the check after Stop.
        player.addListener(new PlayerControl.PlayerListener() {
            public void onPositionChanged(long current, long duration) { }
            public void onItemChanged(UPNPContentItem newItem) { }
            public void onStateChanged(PlayerControl.PlayState state) { states.add(state); }
            public void onItemLoaded(UPNPContentItem item) { }
        });
        // Queues Song 1–3 on the playlist that the player buttons use.
        playlist.setTracks(album, false);
        // The player view's buttons; the states come from the renderer's events.
        PlayerFragment view = new PlayerFragment();
        view.setDevice(service.getDeviceStore().findById(MAC));
        // The fragment is never attached, so its device and connected flag are set by hand.
        view.mConnected = true;
        press(view, R.id.upnpPlayerImagePlayPause);
        // PLAYING alone is not enough; a position of at least 2 shows the renderer's clock
        // advancing.
        assertTrue(StartApp.run(() -> player.getState() == PlayerControl.PlayState.PLAYING && player.getPosition() >= 2, 30000));
        assertEquals("Song 1", title(player.getCurrentItem()));

        press(view, R.id.upnpPlayerImagePlayPause);
        assertTrue(StartApp.run(() -> player.getState() == PlayerControl.PlayState.PAUSED, 10000));
        press(view, R.id.upnpPlayerImagePlayPause);
        assertTrue(StartApp.run(() -> player.getState() == PlayerControl.PlayState.PLAYING, 10000));
        // The queue tab's button pauses where the track is and resumes from there.
        RendererPlaylistFragment queue = new RendererPlaylistFragment();
        queue.setDevice(service.getDeviceStore().findById(MAC));
        queue.ready = true;
        press(queue, R.id.upnpPlaylistButtonPlayPause);
        assertTrue(StartApp.run(() -> player.getState() == PlayerControl.PlayState.PAUSED, 10000));
        long paused = player.getPosition();
        // It had reached at least 2 before the pause, so the paused position holds that too.
        assertTrue(paused >= 2);
        press(queue, R.id.upnpPlaylistButtonPlayPause);
        assertTrue(StartApp.run(() -> player.getState() == PlayerControl.PlayState.PLAYING, 10000));
        // Resume continues from the paused position rather than from 0.
        assertTrue(player.getPosition() >= paused);
        // seek returns whether the renderer accepted it; the position then has to reach 5.
        assertTrue(player.seek(5));
        assertTrue(StartApp.run(() -> player.getPosition() >= 5, 10000));
        // Forward moves to Song 2; a position of at least 1 shows the new track is actually
        // playing.
        press(view, R.id.upnpPlayerImageForward);
        assertTrue(StartApp.run(() -> "Song 2".equals(title(player.getCurrentItem())) && player.getPosition() >= 1, 15000));
        press(view, R.id.upnpPlayerImageBackward);
        assertTrue(StartApp.run(() -> "Song 1".equals(title(player.getCurrentItem())) && player.getPosition() >= 1, 15000));
        // The playlist's current item follows the player back to Song 1.
        assertEquals("Song 1", title(playlist.getCurrent()));

        // Near the end the renderer moves on by itself to the next URI queued, and the playlist follows.
        assertTrue(player.seek(6));
        // After the seek, the renderer moves to the next URI on its own; both the player and the
        // playlist must report Song 2 and PLAYING.
        assertTrue(StartApp.run(() -> "Song 2".equals(title(player.getCurrentItem())) && "Song 2".equals(title(playlist.getCurrent()))
                && player.getState() == PlayerControl.PlayState.PLAYING, 20000));
        press(view, R.id.upnpPlayerImageStop);
        assertTrue(StartApp.run(() -> player.getState() == PlayerControl.PlayState.STOPPED, 10000));
        // The first PLAYING recorded must be followed directly by PAUSED, from the first
        // play/pause pair, with no other state between.
        assertEquals(PlayerControl.PlayState.PAUSED, states.get(states.indexOf(PlayerControl.PlayState.PLAYING) + 1));

        // Saved and loaded back.
        String file = playlist.getPlaylistFile("mine").getAbsolutePath();
        // Save, clear, then load the same file; three tracks must return in order.
        playlist.save(file, false);
        playlist.clearTracks();
        playlist.load(file, false);
        assertEquals(3, playlist.getTracks().size());
        // Index 2 compares Song 3's URI, so the order is checked too.
        assertEquals(album.get(2).getUri(), ((UPNPContentItem) playlist.getTracks().get(2)).getUri());
    }

    // Shuffle on, then an album set: one of its tracks is current, with no empty place in the
    // queue. A playlist loaded behind the last track: playback goes on into the loaded tracks.
    @Test
    public void shuffleAndAppendKeepATrackToPlay() throws Exception {
        ContentItemList album = browse("a1", find(browse("music",
                find(browse(server.getDevice().getIdentity().getUdn().toString(), server), "Music")), "Short Album"));
        PlaylistPlayer playlist = upnp.getBrowserHelper();
        // Shuffle is turned on before the album is set; a current track must still be chosen.
        playlist.toggleShuffle();
        playlist.setTracks(album, false);
        assertNotNull(playlist.getCurrent());
        // All three tracks are in the queue with no empty place.
        assertEquals(3, playlist.queue.size());

        // Shuffle is off again, so the saved file holds Song 1–3 in album order.
        playlist.toggleShuffle();
        playlist.setTracks(album, false);
        String file = playlist.getPlaylistFile("mine").getAbsolutePath();
        playlist.save(file, false);
        // Song 3, the last track, becomes current.
        playlist.selectTrack((UPNPContentItem) playlist.getTracks().get(2));
        playlist.load(file, true);
        // The loaded tracks come behind Song 3, so the next one is the loaded copy of Song 1.
        assertEquals("Song 1", title(playlist.getNext()));
    }
}
