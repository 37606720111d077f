/*
 * Turns JSON objects from the torlenia service into jupnp DIDL objects, and turns link objects
 * into simple page models for redirects, messages and forms. Each JSON object is classified by its
 * three-element "id" array through getLinkType. parseDidl is the main path: it picks a DIDL class
 * from the link type, walks the remaining keys to fill titles, resources, streams, images and
 * properties, recurses into nested objects, fills in creators, track numbers and album art, and
 * then attaches the result to the parent. The LinkType constants are shared state: each lookup
 * writes its source and id onto the matched constant, so getId has to be read right after
 * getLinkType on the same object. Message and form pages collect buttons and fields that point
 * back to the page holding them.
 */
package com.zalvavex.android.chcontrol.torlenia;

import android.util.Log;

import com.zalvavex.android.chcontrol.upnp.UPNPContentItem.IDType;

import torlenia.ActionProperty;
import torlenia.TorleniaAttribute;
import torlenia.AlbumUriProperty;
import torlenia.ArtistDiscographyUriProperty;
import torlenia.CurrentProperty;
import torlenia.HeightProperty;
import torlenia.IdProperty;
import torlenia.NamedLink;
import torlenia.NextPageUrlProperty;
import torlenia.SortingCriteria;
import torlenia.SortingProperty;
import torlenia.SubClassProperty;
import torlenia.WidthProperty;

import evrorex.TorleniaDetailedFeedContainer;
import evrorex.TorleniaFeedContainer;
import evrorex.TorleniaFilterContainer;
import evrorex.TorleniaLanguageContainer;
import evrorex.TorleniaPlaceContainer;
import evrorex.TorleniaRadioContainer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Album;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.MusicGenre;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jupnp.util.MimeType;

import app.browse.task.ArtistContainer;
import app.browse.task.Duration;

/**
 * Parses torlenia JSON content into DIDL objects.
 */
public abstract class TorleniaJsonParser {
    /**
     * Android log tag. parseDidl uses it to warn about an object whose id gives a link type it has
     * no case for.
     */
    public static final String LOG_TAG = "com.zalvavex.android.chcontrol.torlenia.g";

    /** Source part of an id; an id holds 3 items */
    public enum LinkSource {
        NONE(""),
        TORLENIA("torlenia"),
        TORLENIA_RADIO("torlenia.radio"),
        TORLENIA_FEED("torlenia.feed"),
        TORLENIA_META("torlenia.meta"),
        QOBUZ("qobuz"),
        TIDAL("tidal"),
        RADIO("radio");

        /**
         * Text compared with the id element. NONE's empty value only matches an empty element.
         */
        public String value;

        LinkSource(String s) {
            this.value = s;
        }

        /**
         * Returns a newly built array of every constant in declaration order, the same order as
         * values(), so the caller may reorder or overwrite it freely.
         */
        public static LinkSource[] copyValues() {
            LinkSource[] values = { 
                    NONE, 
                    TORLENIA, 
                    TORLENIA_RADIO, 
                    TORLENIA_FEED,
                    TORLENIA_META,
                    QOBUZ,
                    TIDAL,
                    RADIO
            };
            return values;
        }

        /**
         * A null or unrecognised text gives NONE rather than null, so callers can compare the
         * result without a null check. For example, "Torlenia.Radio" gives TORLENIA_RADIO.
         */
        public static LinkSource find(String s) {
            if (s != null) {
                for (LinkSource v : LinkSource.values()) {
                    if (s.equalsIgnoreCase(v.value)) {
                        return v;
                    }
                }
            }
            return NONE;
        }
    }

    /** Type part of an id; an id holds 3 items */
    public enum LinkType {
        NONE("")
        ,ACCESSTOKEN("accesstoken") 
        ,ACTION("action") 
        ,ALBUM("album") 
        ,ARTIST("artist") 
        ,BUTTON("button")
        ,DIRECTORY("directory") 
        ,EMPTY("empty") 
        ,EPISODE("episode") 
        ,ERROR("error") 
        ,FEED("feed") 
        ,FEED_EPISODE("feed.episode") 
        ,FEED_STREAM("feed.stream") 
        ,FIELD("field")
        ,FILTER("filter") 
        ,FORM("form")
        ,GENRE("genre")
        ,LANGUAGE("language")
        ,LISTING("listing") 
        ,MESSAGE("message")
        ,NETWORK("network") 
        ,ONAIR("onair") 
        ,PLACE("place")
        ,PLAYLIST("playlist") 
        ,RADIO("radio") 
        ,RADIO_STREAM("radio.stream")
        ,REDIRECT("redirect")
        ,SORTING("sorting") 
        ,STREAM("stream") 
        ,STREAMS("streams")
        ,TRACK("track");

        public String value;
        /**
         * These two fields belong to the single shared enum constant, not to a parsed object.
         * Every successful find overwrites them, so a later lookup of the same type replaces what
         * an earlier caller saw.
         */
        public LinkSource source = LinkSource.NONE;
        /**
         * Stays empty until find matches this constant for the first time.
         */
        public String id = "";

        LinkType(String s) {
            this.value = s;
        }

        public LinkSource getSource() {
            return source;
        }

        public String getId() {
            return id;
        }

        public void setSource(LinkSource source) {
            this.source = source;
        }

        public void setId(String id) {
            this.id = id;
        }
        
        /**
         * Like LinkSource.copyValues, builds a new array of all constants in declaration order on
         * each call.
         */
        public static LinkType[] copyValues(){
            LinkType[] values = {
                    NONE, 
                    ACCESSTOKEN, 
                    ACTION, 
                    ALBUM, 
                    ARTIST, 
                    BUTTON, 
                    DIRECTORY, 
                    EMPTY, 
                    EPISODE, 
                    ERROR, 
                    FEED, 
                    FEED_EPISODE, 
                    FEED_STREAM, 
                    FIELD,
                    FILTER, 
                    FORM,
                    GENRE,
                    LANGUAGE,
                    LISTING, 
                    MESSAGE,
                    NETWORK, 
                    ONAIR, 
                    PLACE,
                    PLAYLIST, 
                    RADIO, 
                    RADIO_STREAM,
                    REDIRECT,
                    SORTING, 
                    STREAM, 
                    STREAMS, 
                    TRACK
            };       
            return values;
        }

        /**
         * On a match, this stores source and id on the shared constant before returning it. When
         * nothing matches, NONE comes back and its stored source and id are left as they were.
         */
        public static LinkType find(String s, LinkSource source, String id) {
            if (s != null) {
                for (LinkType v : LinkType.values()) {
                    if (s.equalsIgnoreCase(v.value)) {
                        v.setSource(source);
                        v.setId(id);
                        return v;
                    }
                }
            }
            return NONE;
        }
    }


    /**
     * Positions in the id array as getLinkType reads them. Element 0 goes to LinkSource.find,
     * element 1 goes to LinkType.find, and element 2 becomes the id string.
     */
    public static int TYPE_INDEX = 0;
    public static int NAME_INDEX = 1;
    public static int VALUE_INDEX = 2;

    /**
     * Returns null for any object whose link type is not ACTION. A matching object without "title"
     * or "url" throws JSONException from getString.
     */
    public static DIDLObject.Property parseAction(JSONObject jo) throws JSONException {
        if (getLinkType(jo) != LinkType.ACTION) {
            return null;
        }
        String title = jo.getString("title");
        String url = jo.getString("url");
        return new ActionProperty(new NamedLink(title, url));
    }

    /**
     * Builds an album-art URI property from "url". A malformed url makes URI.create throw an
     * unchecked IllegalArgumentException, which the caller receives.
     */
    public static DIDLObject.Property parseAlbumArt(JSONObject jo) throws JSONException {
        String url = jo.getString("url");
        URI uri = URI.create(url);
        DIDLObject.Property<URI> p = new DIDLObject.Property.UPNP.ALBUM_ART_URI(uri);
        // Both sizes are read before either attribute is added. If either one is missing or not a
        // number, the property keeps no size attributes at all, never just one.
        try {
            int width = jo.getInt("width");
            int height = jo.getInt("height");
            // Formatting with Locale.US keeps plain ASCII digits whatever the device locale, so
            // 640 is written as "640".
            String formatted = String.format(Locale.US, "%d", width);
            p.addAttribute(new WidthProperty(new TorleniaAttribute(formatted)));
            formatted = String.format(Locale.US, "%d", height);
            p.addAttribute(new HeightProperty(new TorleniaAttribute(formatted)));
        } catch (Exception e) {
            // ignore un-parsable width and height values
        }
        return p;
    }

    /**
     * Returns null when the link type is not ALBUM, or when neither "title" nor "url" is present.
     * Otherwise the array holds the album title first, if any, and then the album URI property.
     */
    public static DIDLObject.Property[] parseAlbumProperties(JSONObject jo) throws JSONException {
        DIDLObject.Property[] result = null;
        TorleniaJsonParser.LinkType albumlink = getLinkType(jo);
        if(LinkType.ALBUM.equals(albumlink)){
            List<DIDLObject.Property> props = null;
            if (jo.has("title")) {
                props = new ArrayList<DIDLObject.Property>();
                props.add(new DIDLObject.Property.UPNP.ALBUM(jo.getString("title")));
            }
            if (jo.has("url")) {
                if(props == null){
                    props = new ArrayList<DIDLObject.Property>();
                }
                DIDLObject.Property p = new AlbumUriProperty(URI.create(jo.getString("url")));
                // Uses the id stored on the shared ALBUM constant by the getLinkType call above.
                // That value is only right for this object because nothing has looked up another
                // album in between.
                p.addAttribute(new IdProperty(new TorleniaAttribute(albumlink.getId())));
                props.add(p); 
            }
            // The list is created lazily, so props stays null when neither key exists, and the
            // method returns null instead of an empty array.
            if(props != null){
                DIDLObject.Property[] propz = new DIDLObject.Property[props.size()];
                propz = props.toArray(propz);
                result = propz;
            }
        }
        return result;
    }
    


    /**
     * Parse the (id) linktype
     * @param jo
     * @return the link type if present, otherwise {@link LinkType#NONE}
     */
    public static LinkType getLinkType(JSONObject jo){
        // A null object or one without "id" gives NONE. No exception escapes this method.
        if (jo != null && jo.has("id")){
            try {
                JSONArray id = jo.getJSONArray("id");    
                if (id != null) {
                    // The id must be a three-element array [source, type, id]; for example
                    // ["torlenia", "album", "42"] gives ALBUM with source TORLENIA and id "42". Any
                    // other length, a non-array id or an unknown type name gives NONE.
                    if(id.length() == 3){
                        LinkSource linksource = LinkSource.find(id.get(TYPE_INDEX).toString()); 
                        String linkid = id.get(VALUE_INDEX).toString();
                        LinkType linktype = LinkType.find(id.get(NAME_INDEX).toString(),linksource, linkid);
                        return linktype;
                    } 
                } 
            } catch (JSONException e) {
                return LinkType.NONE;
            }
        }
        return LinkType.NONE;
    }

    /**
     * @param jo
     * @return next page
     * @throws JSONException
     */
    public static String getNextPage(JSONObject jo) throws JSONException {
        // Reads the "next" link of a pagination object. A null object or a missing key gives null,
        // which parseDidl takes to mean there is no further page.
        return (jo !=null && jo.has("next"))?jo.getString("next"):null;
    }

    /**
     * Writes the duration onto the first resource, creating an empty one if the list is empty or
     * starts with null. parseDidl later copies this duration to every other resource of a track.
     */
    public static void addDuration(List<Res> res, Integer duration) {
        if (res.size() == 0 || res.get(0) == null) {
            res.add(new Res());
        }
        
        // The integer is taken as a number of seconds. Duration is from the app's browse package
        // and turns it into the resource's duration text.
        Duration d = new Duration().setSeconds((long) duration.intValue());

        res.get(0).setDuration(d.format());
    }

    /**
     * Turns one stream object into audio metadata on a resource: URL, codec MIME subtype, bitrate
     * in bytes per second, channels, bits per sample and sample rate. It returns the filled
     * resource, or null when there is no URL or no non-zero bitrate.
     */
    public static Res addStream(List<Res> res, JSONObject jo) throws JSONException {
        final String url;
        final String protocolinfo;
        final long bitrate;
        final long channels;
        final long bits;
        final long frequency;
        LinkType streamlink = getLinkType(jo);
        // STREAM and FEED_STREAM objects are read alike. RADIO_STREAM has its own branch, and any
        // other type leaves the URL null, so nothing is added.
        boolean isStream = LinkType.STREAM.equals(streamlink) || LinkType.FEED_STREAM.equals(streamlink);
        long b = 0L;
        long ch = 0L; 
        long bfreq = 0L;
        long bbits = 0L;
        String codecName = null;
        if (isStream) {
            url = (jo.has("url")) ? jo.getString("url") : null;
            if (jo.has("codec")) {
                JSONObject codec = jo.getJSONObject("codec");
                // Bitrate is in kbps. A missing "bitrate" leaves it at 0, which blocks adding the
                // resource further down.
                b = (codec.has("bitrate")) ? (long)codec.getInt("bitrate") : 0L;
                if (codec.has("name")) {
                    String name = codec.getString("name").toLowerCase();
                    boolean isFlac = name.contains("flac");
                    if (isFlac || name.toLowerCase(Locale.US).contains("mqa")) {
                        // bitrate in kbps identifies the format: sample rate * bits * 2 channels / 1000
                        ch = 2L;
                        bbits = 16L;
                        // The bitrate alone identifies the format. For example, 2116 gives 44100
                        // Hz at 24 bits, and 6144 gives 192000 Hz at 16 bits, with 2 channels in
                        // every listed case.
                        switch((int) b) {
                        case 1411:
                            bfreq = 44100L;
                            break;
                        case 1536:
                            bfreq = 48000L;
                            break;
                        case 2116:
                            bfreq = 44100L;
                            bbits = 24L;
                            break;
                        case 2304:
                            bfreq = 48000L;
                            bbits = 24L;
                            break;
                        case 2822:
                            bfreq = 88200L;
                            break;
                        case 3072:
                            bfreq = 96000L;
                            break;
                        case 4233:
                            bfreq = 88200L;
                            bbits = 24L;
                            break;
                        case 4608:
                            bfreq = 96000L;
                            bbits = 24L;
                            break;
                        case 5644:
                            bfreq = 176400L;
                            break;
                        case 6144:
                            bfreq = 192000L;
                            break;
                        case 8467:
                            bfreq = 176400L;
                            bbits = 24L;
                            break;
                        case 9216:
                            bfreq = 192000L;
                            bbits = 24L;
                            break;
                        // An unlisted bitrate clears all three values, so the resource gets no
                        // channel, bit depth or sample rate attributes.
                        default:
                            ch = 0L; // no info
                            bfreq = 0L;
                            bbits = 0L;
                        }
                        if (isFlac) {
                            codecName = "flac";
                            // The codec name takes precedence over the bitrate. "24 bit =< 96khz"
                            // forces 4608 kbps and "24 bit >96 khz" forces 9216 kbps, both 24 bits
                            // on 2 channels. The sample rate is cleared because the name does not
                            // pin it down.
                            if (name.contains("24 bit =< 96khz")) {
                                b = 4608L;
                                ch = 2L;
                                bbits = 24L;
                                bfreq = 0L;
                            } else if (name.contains("24 bit >96 khz")) {
                                b = 9216L;
                                ch = 2L;
                                bbits = 24L;
                                bfreq = 0L;
                            }
                        } else {
                            // MQA keeps the frequency and bit depth from the table but raises the
                            // bitrate by 1 kbps. For example, 1411 becomes 1412, which gives
                            // 176500 bytes per second, so it never equals the plain FLAC figure of
                            // 176375.
                            codecName = "flac_mqa";
                            b += 1L;
                        }
                    } else {
                        codecName = name;
                    }
                }
            }
        } else if (LinkType.RADIO_STREAM.equals(streamlink)) {
            if (jo.has("url")) {  
                url = jo.getString("url");
            } else {
                url = null;
            }
            if (jo.has("title")) {
                String details = jo.getString("title");
                details = details.toLowerCase(Locale.US);
                // "stereo" is checked first, so a title naming both words counts as 2 channels.
                // Only the four listed rates are recognised.
                if (details.contains("stereo")) {
                    ch = 2L;
                } else if (details.contains("mono")){
                    ch = 1L;
                }
                if (details.contains("44100")) {
                    bfreq = 44100L;
                } else if (details.contains("48000")){
                    bfreq = 48000L;
                } else if (details.contains("88200")) {
                    bfreq = 88200L;
                } else if (details.contains("96000")){
                    bfreq = 96000L;
                } 
            }
            if (jo.has("codec")) {
                JSONObject codec = jo.getJSONObject("codec");
                b = (codec.has("bitrate")) ? (long)codec.getInt("bitrate") : 0L;
                if (codec.has("name")) {
                    String name = codec.getString("name").toLowerCase();
                    if (name.contains("flac")) {
                        codecName = "flac";
                        // Only five bitrates are known here, fewer than in the stream table. For
                        // any other bitrate, the channels and sample rate found in the title are
                        // kept.
                        switch((int) b) {
                        case 1411:
                            // 16 bit, 44.1 Khz -   44100 Hz/s * 16 bit * 2 channels / 1000 = 1411 kbps
                            bfreq = 44100L;
                            ch = 2L;
                            bbits = 16L;
                            break;
                        case 1536:
                            // 16 bit, 48 Khz    -   48000 Hz/s * 16 bit * 2 channels / 1000 = 1536 kbps
                            bfreq = 48000L;
                            ch = 2L;
                            bbits = 16L;
                            break;
                        case 2116:
                            // 24 bit, 44,1 Khz  -   44100 Hz/s * 24 bit * 2 channels / 1000 = 2116 kbps
                            bfreq = 44100L;
                            ch = 2L;
                            bbits = 24L;
                            break;
                        case 2304:
                            // 24 bit, 48 Khz    -   48000 Hz/s * 24 bit * 2 channels / 1000 = 2304 kbps
                            bfreq = 48000L;
                            ch = 2L;
                            bbits = 24L;
                            break;
                        case 8467:
                            // 24 bit, 176.4 Khz  -  176400 Hz/s * 24 bit * 2 channels / 1000 = 8467 kbps
                            bfreq = 176400L;
                            ch = 2L;
                            bbits = 24L;
                            break;
                        default:
                            // keep channels and frequency from the title
                            bbits = 0L;
                        }
                    } else {
                        codecName = name;
                    }
                } 
            }         
        } else {
            // Without a URL, the check further down can never pass, so this method returns null
            // for any other link type.
            url = null;
        }
        protocolinfo = codecName;
        // Converts kbps to bytes per second. For example, 4608 kbps gives 4608 × 1000 / 8 =
        // 576000.
        bitrate = b * 1000 / 8; // value converted to bytes per second
        channels = ch;
        frequency = bfreq;
        bits = bbits;
        // Both a URL and a non-zero bitrate are required. A stream that lacks either one leaves
        // the resource list untouched.
        if(b !=0L && url !=null){
            Res streamres = null;
            // The first resource is reused while it has no protocol info, as happens when it was
            // created only by setResourceValue or addDuration. This lets a stream fill the
            // placeholder resource instead of adding a second one. Any other case appends a new
            // resource.
            if (res.size() > 0 && res.get(0) != null  && res.get(0).getProtocolInfo() == null) {
                streamres = res.get(0);
            }else{
                streamres = new Res();
                res.add(streamres);
            }
            streamres.setValue(url);
            // When the codec name is unknown, the resource keeps no protocol info. A later stream
            // may then reuse and overwrite this same first resource.
            if(protocolinfo != null){
                streamres.setProtocolInfo(new ProtocolInfo(new MimeType("audio", protocolinfo)));
            }            
            streamres.setBitrate(bitrate);
            // Zero marks a value as unknown. Those attributes are left unset instead of being
            // written as 0.
            if(channels != 0L) streamres.setNrAudioChannels(channels);
            if(bits != 0L) streamres.setBitsPerSample(bits);
            if(frequency != 0L) streamres.setSampleFrequency(frequency);
            return streamres;
        }
        return null;

    }

    
    /**
     * Mirrors parseAlbumProperties for artists. It returns null unless the link type is ARTIST and
     * at least one of "title" or "url" exists.
     */
    public static DIDLObject.Property[] parseArtistProperties(JSONObject jo) throws JSONException {
        DIDLObject.Property[] result = null;
        TorleniaJsonParser.LinkType artistlink = getLinkType(jo);
        if(LinkType.ARTIST.equals(artistlink) && artistlink.getId() != null){
            List<DIDLObject.Property> props = null;
            if (jo.has("title")) {
                props = new ArrayList<DIDLObject.Property>();
                props.add(new DIDLObject.Property.UPNP.ARTIST(new PersonWithRole(jo.getString("title"))));
            }
            if (jo.has("url")) {
                if(props == null){
                    props = new ArrayList<DIDLObject.Property>();
                }
                DIDLObject.Property p = new ArtistDiscographyUriProperty(URI.create(jo.getString("url")));
                // Like the album case, this reads the id that the getLinkType call above stored on
                // the shared ARTIST constant.
                p.addAttribute(new IdProperty(new TorleniaAttribute(artistlink.getId())));
                props.add(p); 
            }
            if(props != null){
                DIDLObject.Property[] propz = new DIDLObject.Property[props.size()];
                propz = props.toArray(propz);
                result = propz;
            }
        }
        return result;
    }

    /**
     * Builds or fills one DIDL object from a JSON object and attaches it below parent. It returns
     * the new object when parent is null, and otherwise returns parent. SORTING objects, unknown
     * types, and objects without an id that have no parent all give null.
     */
    public static DIDLObject parseDidl(IDType contentType, final JSONObject jo, DIDLObject parent) throws JSONException {
        String key;
        Iterator<?> keys;
        // An object without "id" does not create anything new. Its keys are applied to parent
        // itself, which is how a page's title, pagination and entries reach the container that was
        // passed in.
        DIDLObject result = parent;
        if (jo == null) {
            return null;
        }
        // container related
        if (jo.has("id")) {
            LinkType linkType = getLinkType(jo);
            switch (linkType) {
                case GENRE:
                    result = new MusicGenre();
                    break;
                case TRACK:
                case FEED_EPISODE:
                    result = new MusicTrack();
                    break;
                case PLACE:
                    result = new TorleniaPlaceContainer();
                    break;
                case LANGUAGE:
                    result = new TorleniaLanguageContainer();
                    break;
                case FILTER:
                    result = new TorleniaFilterContainer();
                    break;
                case FEED:
                    result = new TorleniaFeedContainer();
                    break;
                case DIRECTORY:
                case LISTING:
                    result = new Container();
                    break;
                case PLAYLIST:
                    result = new PlaylistContainer();
                    break;                 
                case ALBUM:
                    result = new MusicAlbum();
                    break;
                case ARTIST:
                    result = new ArtistContainer();
                    break;
                case NETWORK:
                    result = new TorleniaDetailedFeedContainer();
                    break;
                case RADIO: 
                    result = new TorleniaRadioContainer();
                    break;
                // A sorting entry becomes a property on the parent, not a child object. The caller
                // gets null, so nothing is attached.
                case SORTING:
                    if (parent != null) {
                        parent.addProperty(parseSorting(jo));
                    }
                    return null;
                // Any link type without a case here, including NONE for a malformed id, is logged
                // and dropped with a null result.
                default:
                    result = new Item();
                    Log.w(LOG_TAG, "(from) Unknown id, json: " + jo.toString());
                    return null;
            }
            // The id comes from element 2 of the id array, via the shared constant that
            // getLinkType has just set.
            result.setId(linkType.getId());
            if (parent != null) {
                result.setParentID(parent.getId());
            }
        }

        if (result == null) {
            return null;
        }

        // Keys are handled one at a time in the order keys() yields them. Each JSON value type has
        // its own switch.
        keys = jo.keys();

        while (keys.hasNext()) {
            key = (String) keys.next();
            if ("id".equals(key)) {
                // already handled
                continue;
            }
            Object element = jo.get(key);

            // A nested object is either read as album, artist or pagination data, or, on a
            // container, parsed as a child with the current result as its parent.
            if (element instanceof JSONObject) {
                JSONObject subjo = jo.getJSONObject(key);
                switch (key) {
                    // Album data is only used on tracks. Anywhere else it is dropped.
                    case "album":
                        if (result instanceof MusicTrack) {
                            DIDLObject.Property[] albumprops = parseAlbumProperties(subjo);
                            if (albumprops != null) {
                                result.addProperties(albumprops);
                            }
                        }
                        break;
                    // Artist data is added to albums and tracks alike. The track and album
                    // post-processing below reads it back through getFirstArtist to set the
                    // creator.
                    case "artist":
                      if (result instanceof MusicAlbum) {
                          DIDLObject.Property[] artistprops = parseArtistProperties(subjo);
                          if (artistprops != null) {
                              result.addProperties(artistprops);
                          }
                      } else if (result instanceof MusicTrack) {
                          DIDLObject.Property[] artistprops = parseArtistProperties(subjo);
                          if (artistprops != null) {
                              result.addProperties(artistprops);
                          }
                      }
                        break;
                    case "collection":
                        // ignored
                        break;
                    // The next-page link is stored as a property on whatever object is being
                    // filled, which is the parent itself when this object has no id.
                    case "pagination":
                        String nextPage = getNextPage(subjo);
                        if (nextPage != null) {
                            result.addProperty(new NextPageUrlProperty(nextPage));
                        }
                        break;
                    // Recursing with result as parent attaches any nested object that has an id as
                    // a child of this container. Nested objects on items are ignored.
                    default:
                        if (result instanceof Container) {
                            parseDidl(contentType, subjo, result);
                        }
                        break;
                }

            } else if (element instanceof Integer) {
                Integer elem = (Integer) element;
                // "release" is taken as Unix seconds and printed as a UTC date. For example, 86400
                // gives "1970-01-02". Multiplying by a long literal avoids int overflow.
                if (key.equals("release")) {
                    if (result instanceof Album) {
                        DateTime date = new DateTime(elem * 1000l, DateTimeZone.UTC);
                        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
                        ((Album) result).setDate(fmt.withZoneUTC().print(date));
                    }
                } else if ("duration".equals(key)) {
                    if (result instanceof MusicTrack) {
                        addDuration(((MusicTrack) result).getResources(), elem);
                    }
                }
            } else if (element instanceof String) {
                String elem = (String) element;
                switch (key) {
                    // Only fills the first resource if it has no value yet. A stream URL can still
                    // replace it later, because addStream reuses a first resource that has no
                    // protocol info.
                    case "url":
                        setResourceValue(result.getResources(), elem);
                        break;
                    case "title":
                        result.setTitle(elem);
                        break;
                    // Only these classes take a description. On any other object type the text is
                    // dropped.
                    case "description":
                        if (result instanceof Album) {
                            ((Album) result).setDescription(elem);
                        } else if (result instanceof MusicTrack) {
                            ((MusicTrack) result).setDescription(elem);
                        } else if (result instanceof ArtistContainer) {
                            ((ArtistContainer) result).setDescription(elem);
                        } else if (result instanceof TorleniaRadioContainer) {
                            ((TorleniaRadioContainer) result).setDescription(elem);
                        } else if (result instanceof TorleniaDetailedFeedContainer){
                            ((TorleniaDetailedFeedContainer) result).setDescription(elem);
                        } else if (result instanceof TorleniaFeedContainer){
                            ((TorleniaFeedContainer) result).setDescription(elem);
                        } else if (result instanceof PlaylistContainer) {
                            ((PlaylistContainer) result).setDescription(elem);
                        }
                        break;
                    // Stations keep the slogan as their long description.
                    case "slogan":
                        if (result instanceof TorleniaRadioContainer) {
                            ((TorleniaRadioContainer) result).setLongDescription(elem);
                        }
                        break;
                    // The key is matched with this exact spelling. Networks keep its value as
                    // their long description.
                    case "abreviation":
                        if (result instanceof TorleniaDetailedFeedContainer) {
                            ((TorleniaDetailedFeedContainer) result).setLongDescription(elem);
                        }
                        break;
                    default:
                        break;
                }

            } else if (element instanceof JSONArray) {
                JSONArray jsonarray = jo.getJSONArray(key);
                switch (key) {
                    // Each entry must be a JSON object. An entry that is not an ACTION adds a null
                    // returned by parseAction.
                    case "actions":
                        for (int i = 0; i < jsonarray.length(); i++) {
                            result.addProperty(parseAction((JSONObject)jsonarray.get(i)));
                        }
                        break;
                    // Entries are parsed against the caller's parent, not against result. For an
                    // object without an id the two are the same, so a listing page fills the
                    // parent container directly.
                    case "entries":
                        for (int i = 0; i < jsonarray.length(); i++) {
                            parseDidl(contentType, (JSONObject) jsonarray.get(i), parent);
                        }
                        break;
                    // Streams that come back with no URL or no bitrate add nothing.
                    case "streams":
                        for (int i = 0; i < jsonarray.length(); i++) {
                            addStream(result.getResources(),(JSONObject)jsonarray.get(i));
                        }
                        break;
                    // Each image becomes its own album-art property, so an object can end up with
                    // several of them.
                    case "images":
                        for (int i = 0; i < jsonarray.length(); i++) {
                            result.addProperty(parseAlbumArt((JSONObject)jsonarray.get(i)));
                        }
                        break;
                    default:
                        break;
                }

            }
        }

        // Post-processing runs after every key has been read, because it depends on artists,
        // resources and album data being in place.
        if (result instanceof MusicTrack) {
            MusicTrack track = (MusicTrack) result;

            // use duration of first resource for all...
            int resSize = track.getResources().size();
            // Every resource from index 1 on gets the first resource's duration, because
            // "duration" only ever writes to index 0.
            for (int i = 1; i < resSize; i++) {
                track.getResources().get(i).setDuration(track.getResources().get(0).getDuration());
            }
            // The creator comes from the first artist. If there is none, it stays null until the
            // podcast default below.
            if (track.getFirstArtist() != null) {
                track.setCreator(track.getFirstArtist().getName());
            }

            if (!(IDType.NONE.equals(contentType))) {
                if (IDType.TORLENIA_RADIO.equals(contentType)) {
                    // Reassigning contentType here also changes the SubClassProperty added further
                    // down, so a track parsed under TORLENIA_RADIO is tagged with TORLENIA_PODCAST.
                    contentType = IDType.TORLENIA_PODCAST;
                }
                // Podcast tracks with no artist get "Podcast" as both creator and artist, so they
                // never show an empty artist.
                if (IDType.TORLENIA_PODCAST.equals(contentType)) {
                    if (track.getCreator() == null) {
                        track.setCreator("Podcast");
                    }
                    if (!track.hasProperty(DIDLObject.Property.UPNP.ARTIST.class)) {
                        track.addProperty(new DIDLObject.Property.UPNP.ARTIST(
                                new PersonWithRole(track.getCreator())));
                    }
                }
            }

        } else if (result instanceof MusicAlbum) {
            MusicAlbum album = (MusicAlbum) result;
            if (album.getFirstArtist() != null) {
                album.setCreator(album.getFirstArtist().getName());
            }

            int trackcount = 0;
            // Tracks without a creator inherit the album's first artist and its full artist list.
            for(MusicTrack track : album.getMusicTracks()){
                if (track.getCreator() == null) {
                    if (album.getFirstArtist() != null) {
                        track.setCreator(album.getFirstArtist().getName());
                    }
                    track.setArtists(album.getArtists());
                }
                // Album art is only copied to tracks that have none of their own. A track's own
                // images take precedence.
                if (!track.hasProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI.class)) {
                    track.addProperties(album.getProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class));
                }
                track.setAlbum(album.getTitle());
                ++trackcount;
                // Tracks are numbered from 1 in list order, whatever track numbers the JSON may
                // hold.
                track.setOriginalTrackNumber(trackcount);
                if(album.getDescription() != null){
                    track.setLongDescription(album.getDescription());
                }
            }
            // The child count is only set when there is at least one track, so an empty album
            // keeps its default.
            if(trackcount > 0)
            album.setChildCount(trackcount);

        } else if (result instanceof TorleniaRadioContainer) {
            TorleniaRadioContainer feed = (TorleniaRadioContainer) result;
            if (feed.getCreator() == null) {
                feed.setCreator("Web radio");
            }
        }
        
        // Tags each object with the lower-cased text of the content type, unless it already has a
        // subclass. For tracks this can be the podcast type set above.
        if(!result.hasProperty(SubClassProperty.class)){
            String classType = contentType.toString().toLowerCase(Locale.US);
            result.addProperty(new SubClassProperty(classType));
        }

        // set result in hierarchy
        if (parent == null) {
            return result;
        } else if (parent instanceof Container) {
            // Items are added as items and containers as child containers. The equals check keeps
            // a container from being added to itself when an object without an id is parsed into
            // its own parent.
            if (result instanceof Item) {
                ((Container) parent).addItem((Item) result);
                return parent;
            } else if (result instanceof Container) {
                if (!parent.equals(result)) {
                    ((Container) parent).addContainer((Container) result);
                }
            }
            
        }
        // The parent is returned even if it is not a Container, in which case result is not
        // attached to it.
        return parent;
    }

    /**
     * Ensures a first resource exists and sets its value only if it is still empty, so the first
     * URL seen wins. It always returns that first resource.
     */
    public static Res setResourceValue(List<Res> res, String value) {
        if (res.size() == 0 || res.get(0) == null) {
            res.add(new Res());
        }
        if (res.get(0).getValue() == null) {
            res.get(0).setValue(value);
        }
        return res.get(0);
    }

    /**
     * Returns null unless the link type is SORTING. Both "title" and "url" are required, and
     * getString throws when either is missing.
     */
    public static DIDLObject.Property parseSorting(JSONObject jo) throws JSONException {
        if (getLinkType(jo) != LinkType.SORTING) {
            return null;
        }
        DIDLObject.Property property = new SortingProperty(new SortingCriteria(
                jo.getString("title"), jo.getString("url")));
        // Only an explicit true marks the criterion as current. An absent or false "current" adds
        // no attribute.
        if (jo.has("current") && jo.getBoolean("current")) {
            property.addAttribute(new CurrentProperty(new TorleniaAttribute("true")));
        }
        return property;
    }

    /** Redirect object */
    public static class Redirect {
        public String url = null;

        public Redirect() {

        }

        /**
         * Returns null for any other link type, so a caller can try this parser on any object.
         */
        public static Redirect parseRedirect(JSONObject jo) throws JSONException {
            if (getLinkType(jo) != LinkType.REDIRECT) {
                return null;
            }

            Redirect redirect = new TorleniaJsonParser.Redirect();
            if (jo.has("url")) {
                redirect.setUrl(jo.getString("url"));
            }

            return redirect;
        }

        /**
         * Returns the URL stored by setUrl, or null if none was given.
         */
        public String getUrl3() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /** Message object */
    public static class MessagePage {
        public String title = null;
        public String description = null;
        public String url = null;
        /**
         * Null until the first button is added, not an empty list.
         */
        public List<Button> buttons = null;

        public MessagePage() {

        }

        /**
         * Returns null unless the link type is MESSAGE. Buttons of an unknown type are skipped
         * rather than stored as null.
         */
        public static MessagePage parseMessage(JSONObject jo) throws JSONException {
            if (getLinkType(jo) != LinkType.MESSAGE) {
                return null;
            }

            MessagePage message;
            message = new MessagePage();
            if (jo.has("title")) {
                message.setTitle(jo.getString("title"));
            }
            if (jo.has("description")) {
                message.setDescription4(jo.getString("description"));
            }
            if (jo.has("url")) {
                message.setUrl(jo.getString("url"));
            }
            if (jo.has("buttons")) {
                JSONArray buttons = jo.getJSONArray("buttons");
                for (int i = 0; i < buttons.length(); i++) {
                    Button button = TorleniaJsonParser.BaseButton.parseButton(buttons
                            .getJSONObject(i));
                    if (button != null) {
                        message.addButton(button);
                    }
                }
            }

            return message;
        }

        /**
         * Creates the list on first use and sets this page as the button's parent. A null button
         * is rejected with false.
         */
        public boolean addButton(Button button){
            if(button == null){
                return false;
            }
            if(buttons == null) {
                buttons = new ArrayList<Button>();
            }            
            
            button.setParent(this);
            return buttons.add(button);
        }

        /**
         * Retrieve first submit button found
         * @return the first submit button, or null
         */
        public SubmitButton getSubmitButton(){
            SubmitButton result = null;            
            if(buttons != null){
                // Buttons of type submit, forward, finish and oauth are all SubmitButtons, so this
                // returns whichever of those comes first in the JSON.
                for(Button b : buttons){
                    if(b instanceof SubmitButton){
                        result = (SubmitButton)b;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Prefers the description and falls back to the title. Both may be null.
         */
        public String getDescriptionOrTitle() {
            return (description != null) ? description : title;
        }

        public void setDescription4(String description) {
            this.description = description;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /** Form object */
    public static class FormPage {
        public String title = null;
        public String description = null;
        public String url = null;
        public List<FormField> fields = null;
        public List<Button> buttons = null;

        public FormPage() {

        }

        /**
         * Returns null unless the link type is FORM. Fields and buttons whose type is unknown are
         * skipped.
         */
        public static FormPage parseForm(JSONObject jo) throws JSONException {
            if (getLinkType(jo) != LinkType.FORM) {
                return null;
            }

            FormPage form;
            form = new FormPage();
            if (jo.has("title")) {
                form.setTitle(jo.getString("title"));
            }
            if (jo.has("description")) {
                form.setDescription2(jo.getString("description"));
            }
            if (jo.has("url")) {
                form.setUrl(jo.getString("url"));
            }

            if (jo.has("fields")) {
                JSONArray fields = jo.getJSONArray("fields");
                for (int i = 0; i < fields.length(); i++) {
                    FormField field = TorleniaJsonParser.BaseFormField.parseField(fields
                            .getJSONObject(i));
                    if (field != null) {
                        form.addField(field);
                    }
                }
            }
            if (jo.has("buttons")) {
                JSONArray buttons = jo.getJSONArray("buttons");
                for (int i = 0; i < buttons.length(); i++) {
                    Button button = TorleniaJsonParser.BaseButton.parseButton(buttons
                            .getJSONObject(i));
                    if (button != null) {
                        form.addButton(button);
                    }
                }
            }

            return form;
        }

        /**
         * Same rules as MessagePage.addButton: the list is made lazily, the parent is set to this
         * form, and null is rejected.
         */
        public boolean addButton(Button button){
            if(button == null){
                return false;
            }
            if(buttons == null) {
                buttons = new ArrayList<Button>();
            }            
            
            button.setParent(this);
            return buttons.add(button);
        }

        /**
         * Sets this form as the field's parent, then appends the field. A null field returns false
         * and leaves the list untouched.
         */
        public boolean addField(FormField field){
            if(field == null){
                return false;
            }
            if(fields == null) {
                fields = new ArrayList<FormField>();
            }            

            field.setParent(this);
            return fields.add(field);
        }

        /**
         * Retrieve first submit button found
         * @return the first submit button, or null
         */
        public SubmitButton getSubmitButton(){
            SubmitButton result = null;            
            if(buttons != null){
                // Returns the first SubmitButton in insertion order, or null when there are no
                // buttons or none of them is a submit type.
                for(Button b : buttons){
                    if(b instanceof SubmitButton){
                        result = (SubmitButton)b;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Null, not empty, when the form has no buttons.
         */
        public List<Button> getButtons() {
            return buttons;
        }

        /**
         * Null, not empty, when the form has no fields.
         */
        public List<FormField> getFields() {
            return fields;
        }

        public String getTitle2() {
            return title;
        }

        public String getUrl2() {
            return url;
        }

        public void setDescription2(String description) {
            this.description = description;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /** Field of a form */
    public static interface FormField {
        public abstract void setTitle(String title);

        /**
         * Set by FormPage.addField to the form holding the field.
         */
        public abstract void setParent(Object value);

        public abstract void setRequired(boolean required);

        /**
         * Stores one selectable option under its key. The value is the option's title.
         */
        public abstract void putOption(String key, String title);

        public abstract Map getOptions();

        public abstract void setDescription3(String description);

        /**
         * Text shown for the field. Each subclass decides what to return, and null means nothing
         * is shown.
         */
        public abstract String getDisplayString();

        /**
         * Returns the id of the field's link, element 2 of its id array, which names the field
         * within its form.
         */
        public abstract String getTag();

        public abstract String getValue();

        abstract public void setValue(String value);
    }

    /**
     * Button of a form or message
     */
    public static interface Button {
        public abstract void setTitle(String title);

        public abstract void setParent(Object p);

        public abstract void setUrl(String url);

        public abstract Object getParent();

        public abstract String getTitle();

        public abstract String getUrl();
    }

    /**
     * Shared state for both button kinds. Subclasses differ only in type, and callers tell them
     * apart with instanceof.
     */
    public static abstract class BaseButton implements Button {
        // Title of the button.
        public String title = null;
        // URL of the button.
        public String url = null;
        // parent object
        public Object parent = null;

        public BaseButton() {

        }

        /**
         * Returns null for anything that is not a BUTTON link, or whose type is none of the five
         * known ones.
         */
        public static Button parseButton(JSONObject jo) throws JSONException {
            Button button = null;
            LinkType buttonLink = getLinkType(jo);
            if (buttonLink != LinkType.BUTTON) {
                return button;
            }
            // The link id is the default type. An explicit "type" key overrides it, so
            // ["torlenia","button","cancel"] with no "type" key gives a CancelButton.
            String type = buttonLink.getId();
            if (jo.has("type")) {
                type = jo.getString("type");
            }
            // Four of the five known types map to SubmitButton. Only "cancel" gives a
            // CancelButton.
            if ("cancel".equals(type)) {
                button = new CancelButton();
            } else if ("submit".equals(type)) {
                button = new SubmitButton();
            } else if ("forward".equals(type)) {
                button = new SubmitButton();
            } else if ("finish".equals(type)) {
                button = new SubmitButton();
            } else if ("oauth".equals(type)) {
                button = new SubmitButton();
            }

            // Title and URL are only read once the type is known, and each stays null if its key
            // is absent.
            if (button != null) {
                if (jo.has("title")) {
                    button.setTitle(jo.getString("title"));
                }
                if (jo.has("url")) {
                    button.setUrl(jo.getString("url"));
                }
            }
            return button;
        }

        @Override
        public void setTitle(String value) {
            title = value;
        }

        @Override
        public void setParent(final Object value) {
            this.parent = value;
        }

        @Override
        public void setUrl(String value) {
            this.url = value;
        }

        @Override
        public Object getParent() {
            return parent;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Covers the submit, forward, finish and oauth types. getSubmitButton on both page classes
     * looks for this class.
     */
    public static class SubmitButton extends BaseButton {
        public SubmitButton() {

        }

    }

    /**
     * Created only for the "cancel" type.
     */
    public static class CancelButton extends BaseButton {
        public CancelButton() {

        }


    }

    /**
     * Choice field. Its options come from the field's "options" object.
     */
    public static class SelectField extends BaseFormField {

        public SelectField(String tag) {
            super(tag);
        }

        @Override
        public String getDisplayString() {
            // Shows the description when there is one, and otherwise the title.
            if (descriptionOf(this) != null) {
                return descriptionOf(this);
            }
            if (titleOf(this) != null) {
                return titleOf(this);
            }
            return null;
        }
    }

    /**
     * Free-text field. It shows its title.
     */
    public static class TextField extends BaseFormField {

        public TextField(String tag) {
            super(tag);
        }

        @Override
        public String getDisplayString() {
            return super.getTitle3();
        }
    }

    /**
     * Shows its title, just like a text field.
     */
    public static class PasswordField extends BaseFormField {

        public PasswordField(String tag) {
            super(tag);
        }

        @Override
        public String getDisplayString() {
            return super.getTitle3();
        }
    }

    /**
     * Returns null, so the field has nothing to display, though it still carries its tag and
     * value.
     */
    public static class HiddenField extends BaseFormField {

        public HiddenField(String tag) {
            super(tag);
        }

        @Override
        public String getDisplayString() {
            return null;
        }
    }

    /**
     * Common storage for all field kinds. The tag is fixed at construction, and every other
     * attribute is set by parseField.
     */
    public static abstract class BaseFormField implements FormField {
        public String title = null;
        public String description = null;
        public String value = null;
        /**
         * Null until the first option is put. A LinkedHashMap keeps the options in the order they
         * were added.
         */
        public Map<String, String> options = null;
        public boolean required = false;
        /**
         * form that contains this field
         */
        public Object parent = null;

        /**
         * Taken from element 2 of the field's id array.
         */
        public String tag;

        public BaseFormField(String tag2) {
            this.tag = tag2;
        }

        /**
         * Static access to a field's raw description, used by SelectField to choose its display
         * text.
         */
        public static String descriptionOf(final BaseFormField value) {
            return value.description;
        }

        /**
         * Static access to a field's raw title.
         */
        public static String titleOf(final BaseFormField value) {
            return value.title;
        }

        /**
         * Returns null for anything that is not a FIELD link, or whose "type" is missing or
         * unknown. Unlike buttons, the type is only ever read from the "type" key.
         */
        public static FormField parseField(JSONObject jo) throws JSONException {
            FormField field = null;
            LinkType formFieldlink = getLinkType(jo);
            if (formFieldlink != LinkType.FIELD) {
                return field;
            }

            String fieldType = null;
            if (jo.has("type")) {
                fieldType = jo.getString("type");
            }
            // The four known types are select, hidden, text and password. Each one keeps the link
            // id as its tag.
            if ("select".equals(fieldType)) {
                field = new SelectField(formFieldlink.getId());
            } else if ("hidden".equals(fieldType)) {
                field = new HiddenField(formFieldlink.getId());
            } else if ("text".equals(fieldType)) {
                field = new TextField(formFieldlink.getId());
            } else if ("password".equals(fieldType)) {
                field = new PasswordField(formFieldlink.getId());
            }
            if (field != null) {
                if (jo.has("title")) {
                    field.setTitle(jo.getString("title"));
                }
                if (jo.has("description")) {
                    field.setDescription3(jo.getString("description"));
                }
                if (jo.has("value")) {
                    field.setValue(jo.getString("value"));
                }
                if (jo.has("required")) {
                    field.setRequired(jo.getBoolean("required"));
                }
                // Options are copied in the order keys() yields them. Each JSON key becomes the
                // option key, and its string value becomes the title.
                if (jo.has("options")) {
                    JSONObject options = jo.getJSONObject("options");
                    Iterator<?> keys = options.keys();
                    String key;
                    while (keys.hasNext()) {
                        key = (String) keys.next();
                        field.putOption(key, options.getString(key));
                    }
                }
            }
            return field;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setParent(Object value) {
            this.parent = value;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        /**
         * Putting an existing key again replaces its title but keeps its original position.
         */
        public void putOption(String key, String title) {
            if (options == null) {
                options = new LinkedHashMap<String, String>();
            }
            options.put(key, title);

        }

        /**
         * Returns the map itself, not a copy, or null when no option was ever put.
         */
        public Map getOptions() {
            return options;
        }

        public void setDescription3(String description) {
            this.description = description;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public String getValue() {
            return value;
        }

        /**
         * Title accessor used by the text and password fields for their display string.
         */
        public String getTitle3() {
            return title;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
