/*
 * Stand-in host: a UPnP media renderer and a UPnP media server on the loopback network, for tests
 * and runs on this machine. It is not app code. It runs in a process of its own, on jupnp, with
 * its HTTP server on its own loopback address (the address of the CH stand-in device it belongs
 * to, so that the app binds the renderer to that device):
 * - a MediaRenderer:1 with AVTransport:1 that keeps its own transport state (URI, next URI, state,
 *   position on a clock), moves to the next URI when a track has played its duration, and sends
 *   LastChange events;
 * - a MediaServer:1 with ContentDirectory:1 (Browse with paging and sort by title, album and track
 *   number (a track's place in its album's lines), Search,
 *   search and sort capabilities) over the catalogue it is given, an icon in its description,
 *   and the tracks' res and album art served over an HTTP server of its own;
 * - answers by unicast to M-SEARCH datagrams sent to APP_ADDRESS:1900 (the app's
 *   chcontrol.upnpAddress, where the app sends its SSDP datagrams).
 * Tracks without a duration (streams) play until stopped.
 *
 * Catalogue: one object a line, "kind|id|parent|title[|artist|seconds]", kind folder, album,
 * artist or track; the root container is "0".
 *
 * Start: java -cp target/test-classes:<test class path> standin.MediaStandIn ADDRESS APP_ADDRESS CATALOGUE
 * or MediaStandIn.start(...) from Java, which launches that process. It prints "ready" when it
 * answers, and ends when its standard input closes.
 */
package standin;

import app.upnp.UpnpConfiguration;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.transform.Source;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.MusicArtist;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;

public class MediaStandIn {
    /** One catalogue object: a container (folder, album, artist) or a track. */
    public static class Entry {
        public String kind, id, parent, title, artist = "";
        public int seconds;
        public final List<Entry> children = new ArrayList<>();

        String upnpClass() {
            switch (kind) {
                case "album": return "object.container.album.musicAlbum";
                case "artist": return "object.container.person.musicArtist";
                case "track": return "object.item.audioItem.musicTrack";
                default: return "object.container.storageFolder";
            }
        }
    }

    static final Map<String, Entry> catalogue = new LinkedHashMap<>();
    static String baseUrl;

    public static void readCatalogue(List<String> lines) {
        Entry root = new Entry();
        root.kind = "folder";
        root.id = "0";
        root.parent = "-1";
        root.title = "Root";
        catalogue.put("0", root);
        for (String line : lines) {
            String[] f = line.split("\\|");
            if (f.length < 4 || line.startsWith("#")) {
                continue;
            }
            Entry e = new Entry();
            e.kind = f[0];
            e.id = f[1];
            e.parent = f[2];
            e.title = f[3];
            e.artist = f.length > 4 ? f[4] : "";
            e.seconds = f.length > 5 ? Integer.parseInt(f[5]) : 0;
            catalogue.put(e.id, e);
            catalogue.get(e.parent).children.add(e);
        }
    }

    static DIDLObject toDidl(Entry e) {
        if (!e.kind.equals("track")) {
            Container c;
            if (e.kind.equals("album")) {
                c = new MusicAlbum(e.id, e.parent, e.title, e.artist, e.children.size());
                c.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(baseUrl + "/art/" + e.id + ".png")));
            } else if (e.kind.equals("artist")) {
                c = new MusicArtist(e.id, e.parent, e.title, e.artist, e.children.size());
            } else {
                c = new StorageFolder(e.id, e.parent, e.title, e.artist, e.children.size(), null);
            }
            c.setSearchable(true);
            return c;
        }
        Entry album = catalogue.get(e.parent);
        // Every track is given the same size of 1024 bytes, which is the body the HTTP server
        // sends, and the same bitrate of 128000, whatever its length; only the duration comes from
        // the catalogue's seconds.
        Res res = new Res(new ProtocolInfo("http-get:*:audio/mpeg:*"), 1024L, ModelUtil.toTimeString(e.seconds),
                128000L, baseUrl + "/media/" + e.id + ".mp3");
        MusicTrack track = new MusicTrack(e.id, e.parent, e.title, e.artist, album.title, e.artist, res);
        track.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(baseUrl + "/art/" + e.parent + ".png")));
        track.setOriginalTrackNumber(trackNumber(e));
        return track;
    }

    static BrowseResult page(List<Entry> entries, long first, long max, SortCriterion[] orderBy) throws Exception {
        List<Entry> sorted = new ArrayList<>(entries);
        Comparator<Entry> order = (a, b) -> 0;
        for (SortCriterion criterion : orderBy == null ? new SortCriterion[0] : orderBy) {
            Comparator<Entry> by = SORT_KEYS.get(criterion.getPropertyName());
            if (by != null) {
                order = order.thenComparing(criterion.isAscending() ? by : by.reversed());
            }
        }
        sorted.sort(order);
        DIDLContent content = new DIDLContent();
        int end = (int) Math.min(sorted.size(), max == 0 ? sorted.size() : first + max);
        for (int i = (int) first; i < end; i++) {
            DIDLObject o = toDidl(sorted.get(i));
            if (o instanceof Container) {
                content.addContainer((Container) o);
            } else {
                content.addItem((Item) o);
            }
        }
        return new BrowseResult(new DIDLParser().generate(content), Math.max(0, end - first), sorted.size());
    }

    /** The sort keys: a track's album is its parent's title, its number its line's place in that album. */
    static final Map<String, Comparator<Entry>> SORT_KEYS = Map.of(
            "dc:title", Comparator.comparing(e -> e.title),
            "upnp:album", Comparator.comparing(e -> e.kind.equals("track") ? catalogue.get(e.parent).title : ""),
            "upnp:originalTrackNumber", Comparator.comparingInt(MediaStandIn::trackNumber));

    static int trackNumber(Entry e) {
        return e.kind.equals("track") ? catalogue.get(e.parent).children.indexOf(e) + 1 : 0;
    }

    public static class Directory extends AbstractContentDirectoryService {
        public Directory() {
            // Search names only these four properties, and term() rejects any other with error
            // 708; sorting is offered only by title, album and track number, and page() skips an
            // unknown sort key instead of failing.
            super(Arrays.asList("dc:title", "dc:creator", "upnp:artist", "upnp:class"), new ArrayList<>(SORT_KEYS.keySet()));
        }

        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
            Entry e = catalogue.get(objectID);
            if (e == null) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
            }
            try {
                return page(browseFlag == BrowseFlag.METADATA ? List.of(e) : e.children, firstResult, maxResults, orderby);
            } catch (Exception ex) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
            }
        }

        @Override
        public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult,
                long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
            Entry container = catalogue.get(containerId);
            if (container == null) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
            }
            List<Entry> found = new ArrayList<>();
            try {
                collect(container, new Criteria(searchCriteria), found);
                return page(found, firstResult, maxResults, orderBy);
            } catch (IllegalArgumentException ex) {
                // 708: unsupported or invalid search criteria
                throw new ContentDirectoryException(708, "Unsupported or invalid search criteria: " + ex.getMessage());
            } catch (Exception ex) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
            }
        }

        static void collect(Entry container, Criteria criteria, List<Entry> found) {
            for (Entry child : container.children) {
                if (criteria.matches(child)) {
                    found.add(child);
                }
                collect(child, criteria, found);
            }
        }
    }

    /** UPnP search criteria: and, or, parentheses, =, !=, contains, doesNotContain, derivedfrom, exists. */
    static class Criteria {
        static final Pattern TOKEN = Pattern.compile("\\(|\\)|\"((?:[^\"\\\\]|\\\\.)*)\"|[^\\s()\"]+");
        final List<String> tokens = new ArrayList<>();
        int at;
        Entry entry;

        Criteria(String text) {
            Matcher m = TOKEN.matcher(text == null ? "*" : text.trim());
            while (m.find()) {
                tokens.add(m.group(1) != null ? "\"" + m.group(1).replace("\\\"", "\"") : m.group());
            }
        }

        boolean matches(Entry e) {
            if (tokens.size() == 1 && tokens.get(0).equals("*")) {
                return true;
            }
            entry = e;
            at = 0;
            boolean result = or();
            if (at != tokens.size()) {
                throw new IllegalArgumentException("unexpected " + tokens.get(at));
            }
            return result;
        }

        String next() {
            if (at >= tokens.size()) {
                throw new IllegalArgumentException("criteria end too early");
            }
            return tokens.get(at++);
        }

        boolean or() {
            boolean result = and();
            while (at < tokens.size() && tokens.get(at).equalsIgnoreCase("or")) {
                at++;
                result |= and();
            }
            return result;
        }

        boolean and() {
            boolean result = term();
            while (at < tokens.size() && tokens.get(at).equalsIgnoreCase("and")) {
                at++;
                result &= term();
            }
            return result;
        }

        boolean term() {
            String property = next();
            if (property.equals("(")) {
                boolean result = or();
                if (!next().equals(")")) {
                    throw new IllegalArgumentException("missing )");
                }
                return result;
            }
            String op = next();
            String value = next();
            if (!value.startsWith("\"") && !op.equals("exists")) {
                throw new IllegalArgumentException("value not quoted: " + value);
            }
            value = value.substring(value.startsWith("\"") ? 1 : 0).toLowerCase();
            String actual;
            switch (property) {
                case "dc:title": actual = entry.title; break;
                case "dc:creator": case "upnp:artist": actual = entry.artist; break;
                case "upnp:class": actual = entry.upnpClass(); break;
                default: throw new IllegalArgumentException("not searchable: " + property);
            }
            actual = actual.toLowerCase();
            switch (op) {
                case "=": return actual.equals(value);
                case "!=": return !actual.equals(value);
                case "contains": return actual.contains(value);
                case "doesNotContain": return !actual.contains(value);
                // derivedfrom is a prefix test on the lower-cased class string, so
                // "object.container" matches albums, artists and folders alike; exists takes an
                // unquoted true or false and counts an empty title or artist as absent.
                case "derivedfrom": return actual.startsWith(value);
                case "exists": return value.equals("true") == !actual.isEmpty();
                default: throw new IllegalArgumentException("operator " + op);
            }
        }
    }

    public static class Renderer extends AbstractAVTransportService {
        static final UnsignedIntegerFourBytes ID = getDefaultInstanceID();
        TransportState state = TransportState.NO_MEDIA_PRESENT;
        String uri = "", metadata = "", nextUri = "", nextMetadata = "";
        /** The track's length, -1 for a stream; the position at playingSince. */
        long durationMs, positionMs, playingSince;

        static long durationOf(String uri, String metadata) {
            try {
                for (Item item : new DIDLParser().parse(metadata).getItems()) {
                    for (Res res : item.getResources()) {
                        if (res.getDuration() != null) {
                            return ModelUtil.fromTimeString(res.getDuration()) * 1000;
                        }
                    }
                }
            } catch (Exception e) {
                // no metadata: looked up in the catalogue below
            }
            for (Entry e : catalogue.values()) {
                if (uri.equals(baseUrl + "/media/" + e.id + ".mp3")) {
                    return e.seconds * 1000L;
                }
            }
            return -1;
        }

        public Renderer() {
            super(new LastChange(parser()));
        }

        /** jupnp 2.7.1 ships no schema for LastChange, so the parser validates nothing. */
        static AVTransportLastChangeParser parser() {
            return new AVTransportLastChangeParser() {
                @Override
                protected Source[] getSchemaSources() {
                    return null;
                }
            };
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] {ID};
        }

        synchronized long position() {
            return state == TransportState.PLAYING ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
        }

        String time(long ms) {
            return ModelUtil.toTimeString(Math.max(0, ms) / 1000);
        }

        /** Puts the whole state in the next LastChange event. */
        synchronized void changed() {
            getLastChange().setEventedValue(ID,
                    new AVTransportVariable.TransportState(state),
                    new AVTransportVariable.TransportStatus(TransportStatus.OK),
                    new AVTransportVariable.NumberOfTracks(new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1)),
                    new AVTransportVariable.CurrentTrack(new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1)),
                    new AVTransportVariable.CurrentTrackURI(URI.create(uri)),
                    new AVTransportVariable.CurrentTrackMetaData(metadata),
                    new AVTransportVariable.CurrentTrackDuration(durationMs < 0 ? "NOT_IMPLEMENTED" : time(durationMs)),
                    new AVTransportVariable.CurrentMediaDuration(durationMs < 0 ? "NOT_IMPLEMENTED" : time(durationMs)),
                    new AVTransportVariable.RelativeTimePosition(time(position())),
                    new AVTransportVariable.AVTransportURI(URI.create(uri)),
                    new AVTransportVariable.AVTransportURIMetaData(metadata),
                    new AVTransportVariable.NextAVTransportURI(URI.create(nextUri)),
                    new AVTransportVariable.NextAVTransportURIMetaData(nextMetadata));
        }

        /** Runs every 250 ms: a track that has played its length gives way to the next URI. */
        synchronized void tick() {
            if (state == TransportState.PLAYING && durationMs >= 0 && position() >= durationMs) {
                if (nextUri.isEmpty()) {
                    state = TransportState.STOPPED;
                    positionMs = 0;
                } else {
                    load(nextUri, nextMetadata);
                    nextUri = "";
                    nextMetadata = "";
                }
                changed();
            }
        }

        void load(String newUri, String newMetadata) {
            uri = newUri;
            metadata = newMetadata == null ? "" : newMetadata;
            durationMs = durationOf(uri, metadata);
            positionMs = 0;
            playingSince = System.currentTimeMillis();
        }

        @Override
        public synchronized void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String currentURIMetaData) {
            load(currentURI, currentURIMetaData);
            if (state == TransportState.NO_MEDIA_PRESENT || state == TransportState.PAUSED_PLAYBACK) {
                state = TransportState.STOPPED;
            }
            changed();
        }

        @Override
        public synchronized void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String nextURIMetaData) {
            nextUri = nextURI == null ? "" : nextURI;
            nextMetadata = nextURIMetaData == null ? "" : nextURIMetaData;
            changed();
        }

        @Override
        public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            return new MediaInfo(uri, metadata, nextUri, nextMetadata, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1),
                    durationMs < 0 ? "NOT_IMPLEMENTED" : time(durationMs), StorageMedium.NETWORK);
        }

        @Override
        public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            return new TransportInfo(state, TransportStatus.OK);
        }

        @Override
        public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            String duration = durationMs < 0 ? "NOT_IMPLEMENTED" : time(durationMs);
            // Track is 0 or 1 and the absolute time always equals the relative time; both counters
            // are Integer.MAX_VALUE, the value UPnP AVTransport gives a counter that is not
            // implemented.
            return new PositionInfo(uri.isEmpty() ? 0 : 1, duration, metadata, uri, time(position()), time(position()),
                    Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            // Network storage is the one play medium reported.
            return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            // Always jupnp's default TransportSettings, since setPlayMode and setRecordQualityMode
            // store nothing: a play mode the app sets is accepted and never shows up here.
            return new TransportSettings();
        }

        @Override
        public synchronized void stop(UnsignedIntegerFourBytes id) {
            if (!uri.isEmpty()) {
                state = TransportState.STOPPED;
            }
            positionMs = 0;
            changed();
        }

        @Override
        public synchronized void play(UnsignedIntegerFourBytes id, String speed) throws AVTransportException {
            if (uri.isEmpty()) {
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no URI");
            }
            if (state != TransportState.PLAYING) {
                playingSince = System.currentTimeMillis();
                state = TransportState.PLAYING;
            }
            changed();
        }

        @Override
        public synchronized void pause(UnsignedIntegerFourBytes id) throws AVTransportException {
            if (state != TransportState.PLAYING) {
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "not playing");
            }
            positionMs = position();
            state = TransportState.PAUSED_PLAYBACK;
            changed();
        }

        @Override
        public synchronized void seek(UnsignedIntegerFourBytes id, String unit, String target) throws AVTransportException {
            // Only REL_TIME seeks are served; a track-number or absolute-time seek, or any seek
            // before a URI is set, fails with seek mode not supported. The state is kept, so a
            // paused track stays paused at the new position.
            if (!"REL_TIME".equals(unit) || uri.isEmpty()) {
                throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
            }
            long ms = ModelUtil.fromTimeString(target) * 1000;
            if (durationMs >= 0 && ms > durationMs) {
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
            }
            positionMs = ms;
            playingSince = System.currentTimeMillis();
            changed();
        }

        /**
         * There is no playlist, only the current URI and at most one next URI, so Next and
         * Previous always fail; the next URI is taken only when tick() finds the current track has
         * ended.
         */
        @Override
        public void next(UnsignedIntegerFourBytes id) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "one track");
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "one track");
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) throws AVTransportException {
            // Recording is never supported, and record quality modes are ignored below.
            throw new AVTransportException(AVTransportErrorCode.RECORD_FORMAT_NOT_SUPPORTED, "no recording");
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String mode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) {
        }

        @Override
        protected synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            switch (state) {
                case PLAYING: return new TransportAction[] {TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
                case PAUSED_PLAYBACK: return new TransportAction[] {TransportAction.Stop, TransportAction.Play, TransportAction.Seek};
                case STOPPED: return new TransportAction[] {TransportAction.Play, TransportAction.Seek};
                // With no media present no action is offered, and Next and Previous are never
                // listed in any state.
                default: return new TransportAction[0];
            }
        }
    }

    static byte[] png(String id, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.7f, 0.9f);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Answers M-SEARCH datagrams with one unicast response a device that fits the search target. */
    static void answerSearches(DatagramSocket socket, UpnpService upnp, List<LocalDevice> devices, String location) {
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(request);
                if (!request.startsWith("M-SEARCH") || !st.find()) {
                    continue;
                }
                String target = st.group(1);
                for (LocalDevice device : devices) {
                    String udn = device.getIdentity().getUdn().toString();
                    String type = device.getType().toString();
                    boolean all = target.equals("ssdp:all");
                    if (!all && !target.equals("upnp:rootdevice") && !target.equals(type) && !target.equals(udn)
                            && device.findService(org.jupnp.model.types.ServiceType.valueOf(target)) == null) {
                        continue;
                    }
                    String answer = all ? type : target;
                    // Every answer carries a fixed SERVER line and a max-age of 1800 seconds; for
                    // ssdp:all each device answers once with its device type, not once for the
                    // root device and once for each of its services.
                    String response = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                            + upnp.getConfiguration().getNamespace().getDescriptorPath(device) + "\r\nSERVER: Linux/1 UPnP/1.0 StandIn/1\r\nST: "
                            + answer + "\r\nUSN: " + (answer.equals(udn) ? udn : udn + "::" + answer) + "\r\n\r\n";
                    byte[] bytes = response.getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: MediaStandIn ADDRESS APP_ADDRESS CATALOGUE");
            System.exit(2);
        }
        InetAddress address = InetAddress.getByName(args[0]);
        InetAddress app = InetAddress.getByName(args[1]);
        if (!address.isLoopbackAddress() || !app.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback addresses only");
        }
        // The art and media server.
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        baseUrl = "http://" + address.getHostAddress() + ":" + http.getAddress().getPort();
        readCatalogue(Files.readAllLines(new File(args[2]).toPath()));
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Matcher m = Pattern.compile("/(art|media)/(.+)\\.(png|mp3)").matcher(path);
            Entry e = m.matches() ? catalogue.get(m.group(2)) : null;
            // Media paths get 1024 zero bytes labelled audio/mpeg, not decodable audio, and art is
            // a flat 64 by 64 PNG in one colour taken from the id's hash; an unknown id or path
            // gets 404 with no body.
            byte[] body = e == null ? new byte[0] : m.group(1).equals("art") ? png(e.id, 64) : new byte[1024];
            exchange.getResponseHeaders().set("Content-Type", m.matches() && m.group(1).equals("art") ? "image/png" : "audio/mpeg");
            exchange.sendResponseHeaders(e == null ? 404 : 200, e == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();

        // jupnp with the app's configuration, bound to this stand-in's address alone.
        System.setProperty(UpnpConfiguration.ADDRESS_SETTING, address.getHostAddress());
        UpnpServiceImpl upnp = new UpnpServiceImpl(new UpnpConfiguration());
        upnp.startup();

        LocalService<Renderer> avTransport = new AnnotationLocalServiceBinder().read(Renderer.class);
        LastChangeAwareServiceManager<Renderer> manager = new LastChangeAwareServiceManager<>(avTransport, Renderer.class,
                Renderer.parser());
        avTransport.setManager(manager);
        LocalDevice renderer = new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("renderer" + args[0]).getBytes()))),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails("Stand-in renderer " + args[0]), avTransport);
        LocalService<Directory> contentDirectory = new AnnotationLocalServiceBinder().read(Directory.class);
        contentDirectory.setManager(new org.jupnp.model.DefaultServiceManager<>(contentDirectory, Directory.class));
        LocalDevice server = new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("server" + args[0]).getBytes()))),
                new UDADeviceType("MediaServer", 1), new DeviceDetails("Stand-in media server " + args[0]),
                new Icon("image/png", 48, 48, 24, "icon.png", png("icon", 48)), contentDirectory);
        upnp.getRegistry().addDevice(renderer);
        upnp.getRegistry().addDevice(server);

        ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
        // Through the service manager's lock, as actions run, so that the two never wait on each other.
        // LastChange is moderated to one event in 200 ms (a later one is dropped), so the changes
        // gathered go out together, never closer than 250 ms.
        clock.scheduleWithFixedDelay(() -> {
            try {
                manager.execute(service -> service.getImplementation().tick());
                manager.fireLastChange();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 250, 250, TimeUnit.MILLISECONDS);

        String location = "http://" + address.getHostAddress() + ":" + upnp.getRouter().getActiveStreamServers(address).get(0).getPort();
        DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(app, 1900));
        Thread searches = new Thread(() -> answerSearches(ssdp, upnp, List.of(renderer, server), location), "ssdp");
        searches.setDaemon(true);
        searches.start();
        System.out.println("ready " + location + upnp.getConfiguration().getNamespace().getDescriptorPath(renderer));
        System.out.flush();
        // Ends with the process that started it.
        while (System.in.read() >= 0) {
        }
        ssdp.close();
        clock.shutdownNow();
        upnp.shutdown();
        http.stop(0);
        System.exit(0);
    }

    /**
     * Starts the stand-in in a process of its own (this JVM's java and class path) and returns once
     * it answers. Closing the process's standard input (or destroy()) ends it.
     */
    public static Process start(String address, String appAddress, File catalogue) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Without Android's classes: jupnp would take itself for running on Android.
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.contains("android-all")) {
                classPath.append(classPath.length() == 0 ? "" : File.pathSeparator).append(entry);
            }
        }
        Process process = new ProcessBuilder(java, "-cp", classPath.toString(), MediaStandIn.class.getName(),
                address, appAddress, catalogue.getAbsolutePath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("ready")) {
                return process;
            }
        }
        process.destroy();
        throw new IOException("media stand-in ended before it was ready");
    }
}
