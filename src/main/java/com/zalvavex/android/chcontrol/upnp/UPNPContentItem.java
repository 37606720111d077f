/*
 * Wraps one DIDL object, a UPnP or torlenia media entry, and derives from it per-quality resource
 * URIs, album-art URIs, an ID, a custom title and playability checks. Every constructor except the
 * copy constructor ends in init. init settles idType from the caller's type and the object's
 * sub-class property, restores the custom title from the hidden property, and fills the three
 * resource slots by ranking resources by bitrate. The slots are lazily filled arrays indexed by
 * ResourceQuality or ArtSize value, and key matching, equality and getId read from them. The
 * server-prefix regexes rewrite URLs and metadata with a ContentFilter's text, which lets
 * equalsMapped compare URIs with their host part replaced.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

import com.zalvavex.android.chcontrol.torlenia.TorleniaManager;

import torlenia.HiddenUrlProperty;
import torlenia.SubClassProperty;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry.ContentFilter;
import app.browse.task.TorleniaDidlParser;

import java.net.URI;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.support.model.DIDLAttribute;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.item.MusicTrack;

public class UPNPContentItem {

	public static final String TAG = UPNPContentItem.class.getName();


    public static String HTTP_PREFIX = "https?://";
    public static String USER_INFO_PATTERN = "([a-z0-9\\-._~%!$&'()*+,;=]+@)?";
    public static String HOST_PATTERN = "([a-z0-9\\-._~%]+|\\[[a-f0-9:.]+\\]|\\[v[a-f0-9][a-z0-9\\-._~%!$&'()*+,;=:]+\\])";
    /**
     * Matches only hosts with at least four characters before ".torlenia.io".
     */
    public static String TORLENIA_HOST_PATTERN = "([a-z0-9\\-._~%!$&'()*+,;=]+@)?([a-z0-9\\-._~%]{4,}\\.airable\\.io)";

    public static String PORT_PATTERN = "(:[0-9]+)?";
    public static String PORT_LOOKAHEAD = "(?=:)";

    public static String PORT_ANY = "(:[0-9]*)";

    public static String URL_PREFIX = HTTP_PREFIX + USER_INFO_PATTERN + HOST_PATTERN + PORT_PATTERN;
    public static String URL_PREFIX_LOOKAHEAD = HTTP_PREFIX + USER_INFO_PATTERN + HOST_PATTERN + PORT_LOOKAHEAD;
    /**
     * The colon here is not optional, so only URLs with a ':' after the host match, and the
     * ":port" is consumed.
     */
    public static String URL_PREFIX_PORT_ANY = HTTP_PREFIX + USER_INFO_PATTERN + HOST_PATTERN + PORT_ANY;
    public static String TORLENIA_URL_PREFIX = HTTP_PREFIX + USER_INFO_PATTERN + TORLENIA_HOST_PATTERN + PORT_PATTERN;

    /**
     * MULTILINE makes '^' match at the start of each line; the anchored patterns serve single
     * URIs, and the unanchored ones rewrite every URL inside a metadata document.
     */
    public static Pattern START_PATTERN = Pattern.compile("^" + URL_PREFIX, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	public static Pattern START_LOOKAHEAD_PATTERN = Pattern.compile("^" + URL_PREFIX_LOOKAHEAD, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static Pattern LOOKAHEAD_PATTERN = Pattern.compile(URL_PREFIX_LOOKAHEAD, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	public static Pattern START_PORT_ANY_PATTERN = Pattern.compile("^" + URL_PREFIX_PORT_ANY, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static Pattern PORT_ANY_PATTERN = Pattern.compile(URL_PREFIX_PORT_ANY, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static Pattern START_TORLENIA_PATTERN = Pattern.compile("^" + TORLENIA_URL_PREFIX, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    public static Pattern TORLENIA_PATTERN = Pattern.compile(TORLENIA_URL_PREFIX, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	/**
	 * The value is the index into resourceUris and resources, so it must stay within 0..2.
	 */
	public static enum ResourceQuality {
		LOW(0),MEDIUM(1),HIGH(2);

		public static ResourceQuality[] all() {
			return new ResourceQuality[] {LOW, MEDIUM, HIGH};
		}

		public final int value;

		private ResourceQuality(int value) {
			this.value = value;
		}

		/**
		 * Unknown values fall back to LOW; for example, fromValue(7) gives LOW.
		 */
		public static ResourceQuality fromValue(int value) {
			for(ResourceQuality resourceQuality : values()) {
				if(resourceQuality.value == value) {
					return resourceQuality;
				}
			}
			// fall back to low
			return LOW;
		}

		public int getValue() {
			return value;
		}
	}
	
	/**
	 * The string values are the text stored in the sub-class property and written back by init
	 * through toString.
	 */
	public static enum IDType {

		NONE("none"), UPNP("upnp"), TORLENIA ("torlenia"), TORLENIA_QOBUZ("qobuz"), TORLENIA_TIDAL("tidal"), TORLENIA_RADIO("radio"), TORLENIA_PODCAST("podcast");

		private final String value;

		public String getValue() {
			return value;
		}
		
		public boolean isEqualTo(Object obj) {
	        if (this == obj)
	            return true;
	        if (obj == null)
	            return false;
	        if (IDType.class != obj.getClass())
	            return false;
	        
	        IDType type = (IDType)obj;
	        
	        if(isTorlenia(this) && isTorlenia(type)) {
	        	//TORLENIA matches TORLENIA_QOBUZ, TORLENIA_TIDAL, TORLENIA_RADIO and TORLENIA_PODCAST
	        	return true;
	        }
	        
	        if(isUPnP(this) && isUPnP(type)) {
	        	return true;
	        }
	        
	        return super.equals(type);
		}

		/**
		 * Matches case-insensitively and returns null for unknown text; a null argument throws
		 * inside compareToIgnoreCase, which init catches.
		 */
		public static IDType of(String string) {
			for(IDType idType : values()) {
				if(idType.getValue().compareToIgnoreCase(string) == 0) {
					return idType;
				}
			}
			return null;
		}
		
		/**
		 * TORLENIA_PODCAST and plain TORLENIA are never returned here; unmapped types give NONE,
		 * null gives null.
		 */
		public static IDType of(TorleniaManager.Type type) {
			if(type == null) {
				return null;
			}
			
			switch(type) {
			case QOBUZ:
				return TORLENIA_QOBUZ;
			case RADIO:
				return TORLENIA_RADIO;
			case TIDAL:
				return TORLENIA_TIDAL;
			default:
				return NONE;
			}
		}
		
		private IDType(String stringRep) {
			value = stringRep;
		}

		@Override
		public String toString() {
			return getValue();
		}
		
		public static boolean isRadio(IDType idType) {
			return TORLENIA_RADIO.equals(idType);
		}

		public static boolean isPodcast(IDType idType) {
			return TORLENIA_PODCAST.equals(idType);
		}
		
		public static boolean isTidal(IDType idType) {
			return TORLENIA_TIDAL.equals(idType);
		}
		
		public static boolean isQobuz(IDType idType) {
			return TORLENIA_QOBUZ.equals(idType);
		}
		
		public static boolean isTorlenia(IDType idType) {
			return TORLENIA_QOBUZ.equals(idType) || TORLENIA_TIDAL.equals(idType) || TORLENIA_RADIO.equals(idType) || TORLENIA_PODCAST.equals(idType) || TORLENIA.equals(idType);
		}
		
		public static boolean isUPnP(IDType idType) {
			return UPNP.equals(idType);
		}

		/**
		 * Treats null the same as NONE, so init replaces a null caller type.
		 */
		public static boolean isNone(IDType idType) {
			return idType == null || NONE.equals(idType);
		}
	}
	
	/**
	 * The value indexes artUris and artCounters.
	 */
	public static enum ArtSize {
		LOW(0), MEDIUM(1), HIGH(2);
		
		public static ArtSize[] all() {
			return new ArtSize[] {LOW, MEDIUM, HIGH};
		}

		public final int value;

		private ArtSize(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}

	public DIDLObject didlObject = null;
	/**
	 * Last stream built by getStream, reused while the requested quality matches preferredQuality.
	 */
	public ItemMetadata cachedStream = null;
	public boolean cached = false;
	public IDType idType = IDType.NONE;
	public String uuid = null;
	public boolean hidden = false;
	public boolean expanded = false;
	public String customTitle = null;

	/**
	 * A null slot is recomputed on the next getAlbumArtUri call.
	 */
	public String[] artUris = new String[] {null,null,null};
	/**
	 * Each art size starts with 5 tries: getAlbumArtUri returns null once its counter reaches 0,
	 * and a fresh lookup that finds art resets it to 5.
	 */
	public Integer[] artCounters = new Integer[] { 5, 5, 5 };
	/**
	 * Filled by getResourceUriMapped together with resources; a null slot means not chosen yet or
	 * no resource, and it is recomputed on the next call.
	 */
	public String[] resourceUris = new String[] {null,null,null};
	public Res[] resources = new Res[] {null,null,null};
	
	/**
	 * When null, getResource falls back to the object's first resource, getUri uses HIGH and
	 * toString returns null.
	 */
	public ResourceQuality preferredQuality = null;

	public UPNPContentItem() {
		// this is just a helper constructor
	}

	/**
	 * Constructs a wrapped DIDL object with cached and idType.
	 * 
	 * @param object The DIDL object
	 * @param manager The ID type
	 */
	public UPNPContentItem(DIDLObject object, IDType manager, String uuid, boolean cached) {
		// init reads didlObject, so the object must be assigned before the call.
		this();
		didlObject = object;
		this.cached = cached;
		this.idType = manager;
		this.uuid = uuid;
		init();
	}

	/**
	 * Constructs a wrapped DIDL object with cached=false.
	 */
	public UPNPContentItem(DIDLObject object, IDType manager, String uuid) {
		this(object, manager, uuid, false);
	}

	/**
	 * Constructs a wrapped DIDL object with cached=false.
	 */
	public UPNPContentItem(DIDLObject object, IDType manager) {
		this(object, manager, null);
	}
	
	public UPNPContentItem(UPNPPlaylistItemStoreData data) {
		this();

		if(data == null) {
			throw new NullPointerException();
		}
		
		// The stored DIDL text is parsed back into a track, and the stored ID type becomes the
		// caller type that init reconciles.
		didlObject = TorleniaDidlParser.parseMusicTrack(data.getMetadata());
		uuid = data.getUUID();
		idType = data.getIDType();
		init();
	}
	
	/**
	 * Constructs a wrapped DIDL object from a simple id and metadata.
	 * If the metadata cannot be parsed a new music track is created from the simple id.
	 * 
	 * @param id The simple id
	 * @param metadata The metadata
	 */
	public UPNPContentItem(String id, String metadata) {
		this();
		didlObject = TorleniaDidlParser.parseMusicTrack(metadata);
		if(didlObject == null && id != null) {
			// The fallback track uses the id both as the object ID and as the resource URL, with
			// wildcard HTTP-GET protocol info and size 0.
			ProtocolInfo pi = new ProtocolInfo(
					Protocol.HTTP_GET,
                    "*",
                    "*",
					"*");
			didlObject = new MusicTrack(id,
					(String)null,
					(String)null,
					(String)null,
					(String)null,
					(PersonWithRole)null,
	                new Res[]{new Res(pi, 0l, id)} );
		}
		init();
	}
	
	/**
	 * Creates a copy of original.
	 * 
	 * @param original
	 */
	public UPNPContentItem(UPNPContentItem original) {
		// Shares the same DIDL object and copies the slot arrays element by element; init is not
		// run, and preferredQuality and cachedStream stay at their defaults.
		this();
		didlObject = original.didlObject;
		cached = original.cached;
		idType = original.idType;
		uuid = original.uuid;
		expanded = original.expanded;
		hidden = original.hidden;
		customTitle = original.customTitle;
		System.arraycopy(original.artUris, 0, artUris, 0, artUris.length);
		System.arraycopy(original.artCounters, 0, artCounters, 0, artCounters.length);
		System.arraycopy(original.resourceUris, 0, resourceUris, 0, resourceUris.length);
		System.arraycopy(original.resources, 0, resources, 0, resources.length);
	}
	
	/**
	 * Creates a copy of original with additional didlObject.
	 * 
	 * @param original
	 */
	public UPNPContentItem(DIDLObject object, UPNPContentItem original) {
		this(original);
		this.didlObject = object;
		// Fresh empty slots make init recompute URIs from the new object; idType is kept from the
		// original, so init only adds or checks the sub-class property.
		artUris = new String[] {null,null,null};
		artCounters = new Integer[] { 5, 5, 5 };
		resourceUris = new String[] {null,null,null};
		resources = new Res[] {null,null,null};
		init();
	}
	
	/**
	 * Initializes this instance after the didlObject was set.<br />
	 * Assure that the didlObject was set before use!
	 */
	public final void init() {
		
		// Used when the object carries no sub-class property.
		IDType internal = IDType.UPNP;
		
		if(didlObject.hasProperty(SubClassProperty.class)) {
			String sSubClass = didlObject.getFirstProperty(SubClassProperty.class).getValue();

			try {
				// Unrecognised text gives null; if the caller type is NONE, idType then ends up
				// null.
				internal = IDType.of(sSubClass);
			} catch (Exception e) {

				//catched, should not cause crash in phone
				e.printStackTrace();
			}
		}

		//add or update sub class property
		if(IDType.isNone(this.idType)) {
			// A caller type other than NONE or null takes precedence over the property.
			this.idType = internal;
		} else {
			if(IDType.isTorlenia(this.idType) && IDType.isUPnP(internal)) {

				// Records the caller's torlenia type on the object so a later init resolves it from
				// the property.
				didlObject.addProperty(new SubClassProperty(this.idType.toString()));
			} else if(IDType.isUPnP(this.idType) && IDType.isTorlenia(internal)) {
				
				//should not happen
				throw new IllegalStateException();
			}
		}
		
		if(didlObject.hasProperty(HiddenUrlProperty.class)) {
			
			customTitle = didlObject.getFirstProperty(HiddenUrlProperty.class).getValue();
		}
		
		// Fills all three quality slots up front, so matchesKeyMapped and equalsMapped see every
		// resource URI without a prior getter call.
		getResourceUri(ResourceQuality.HIGH);
		getResourceUri(ResourceQuality.MEDIUM);
		getResourceUri(ResourceQuality.LOW);
	}
	
	public String getUrlPrefix() {
		String res = null;
		
		String u = getResource() != null ? getResource().getValue(): null;
		
		if((u) != null) {
			Matcher m = START_PATTERN.matcher(u);
			if(m.find()) {//URL prefix (scheme+authority+port) matched at the beginning
				res = m.group();
			}
		}
		
		return res;
	}
	
	/**
	 * UPnP: an enabled filter replaces prefix and port; otherwise only URLs carrying a port change
	 * and ":port" stays. Torlenia: only torlenia.io prefixes. Other types or a null filter return
	 * uri unchanged.
	 */
	public final String stripServerPrefix(String uri, ContentFilter contentFilter) {
		String res = uri;
		if(contentFilter != null) {
			if(IDType.isUPnP(idType)) {
				res = (contentFilter.isEnabled() ? START_PORT_ANY_PATTERN.matcher(uri): START_LOOKAHEAD_PATTERN.matcher(uri)).replaceAll(contentFilter.readText());
			} else if(IDType.isTorlenia(idType)) {
				res = START_TORLENIA_PATTERN.matcher(uri).replaceAll(contentFilter.readText());
			}
		}
		return res;
	}
	
	/**
	 * Same choice of patterns as stripServerPrefix but unanchored, so every URL in a DIDL document
	 * is rewritten; an enabled filter still consumes ":port".
	 */
	public final String stripServerPrefixKeepPort(String content, ContentFilter contentFilter) {
		String res = content;
		if(contentFilter != null) {
			if(IDType.isUPnP(idType)) {
				res = (contentFilter.isEnabled() ? PORT_ANY_PATTERN.matcher(content): LOOKAHEAD_PATTERN.matcher(content)).replaceAll(contentFilter.readText());
			} else if(IDType.isTorlenia(idType)) {
				res = TORLENIA_PATTERN.matcher(content).replaceAll(contentFilter.readText());
			}
		}
		return res;
	}
	
	/**
	 * @return the didlObject
	 */
	public DIDLObject getDidlObject() {
		return didlObject;
	}

	public Res getResource() {
		return getResourceAt(null);
	}
	
	/**
	 * Lookup order: the slot for the given quality, then the slot for preferredQuality, then the
	 * object's first resource.
	 */
	public Res getResourceAt(ResourceQuality resourceQuality) {
		return resourceQuality != null ?
				resources[resourceQuality.getValue()] :
					preferredQuality != null ?
							resources[preferredQuality.getValue()] :
								didlObject != null ? didlObject.getFirstResource(): null;
	}

	public String getUri() {
		return getUriMapped(null);
	}

	public String getUriMapped(ContentFilter contentFilter) {
		return getResourceUriMapped(preferredQuality != null ? preferredQuality : ResourceQuality.HIGH, contentFilter);
	}

	public final String getResourceUri(ResourceQuality resourceQuality) {
		return getResourceUriMapped(resourceQuality, null);
	}
	
	/**
	 * Computes and caches one slot: resources are ranked by bitrate after excluding some formats,
	 * and the cached value stays raw while the filter applies only to what is returned.
	 */
	public final String getResourceUriMapped(ResourceQuality resourceQuality, ContentFilter contentFilter) {

		String res = null;

		// A cached null slot is recomputed on every call.
		res = resourceUris[resourceQuality.getValue()];
		if(res == null && didlObject != null) {

			Res chosen = null;

			TreeMap<Long, Res> map = new TreeMap<Long, Res>();

			for (int i = 0; i < didlObject.getResources().size(); i++) {

				Res item = didlObject.getResources().get(i);
				
				if(item.getProtocolInfo() != null) {
					try {
						if(item.getProtocolInfo().getContentFormatMimeType() != null) {
							item.getProtocolInfo().getContentFormatMimeType().getType();
							String sub = item.getProtocolInfo().getContentFormatMimeType().getSubtype();
							if(sub != null) {
								// Resources whose MIME subtype starts with l, g, i, p or q in
								// either case, or is exactly "m", are left out; resources without
								// protocol info are kept, and any exception while reading the info
								// drops the resource.
								if(sub.matches("^(l|L|g|G|i|I|p|P|q|Q).*")) {
									continue;
								}
								
								if("m".equalsIgnoreCase(sub)) {
									continue;
								}
							}
						}
					} catch (Exception e) {
						// may fail sometimes
						continue;
					}
				}
				
				// Keyed by bitrate, so among equal bitrates the later resource wins, and all
				// resources without a bitrate share key 0, so only the last of them survives.
				if(item.getBitrate() != null) {
					map.put(item.getBitrate(),  item);
				} else {
					
					//workaround for missing bit rate
					map.put(0l,  item);
				}
			}
			
			if(map.isEmpty()) {
				
				// When every resource was excluded, the first resource is used regardless of its
				// format.
				chosen = didlObject.getFirstResource();
			} else {
			
				switch(resourceQuality) {
				case HIGH:
					chosen = map.lastEntry().getValue();
					break;
				case MEDIUM:
					Long[] array = map.navigableKeySet().toArray(new Long[0]);
					// Picks the upper middle key: bitrates {128, 256, 320, 1411} give index 4/2 =
					// 2, which is 320; three keys give the middle one.
					chosen = map.get(array[map.size() /2]);
					break;
				case LOW:
					chosen = map.firstEntry().getValue();
					break;
				}
			}

			if(chosen != null) {

				res = chosen.getValue();
			}

			// Stored even when null, so an empty result leaves the slot open for recomputation.
			resources[resourceQuality.getValue()] = chosen;
			resourceUris[resourceQuality.getValue()] = res;
		}

		return contentFilter != null && res != null ? stripServerPrefix(res, contentFilter): res;
	}

	public String getCustomTitle() {
		return customTitle;
	}
	
	/**
	 * Torlenia items are identified by their chosen resource URI, items of other types by "0".
	 */
	public String getId() {
		if(IDType.isUPnP(idType)) {

			// UPnP items use the DIDL object ID; torlenia items use the URI of the preferred or
			// first resource.
			return didlObject.getId();
		}
		
		if(IDType.isTorlenia(idType)) {
			
		    //simply take resource value
			return getResource() != null ? getResource().getValue(): null;
		}
		
		return "0";
	}

	public boolean matchesKey(String key) {
		return matchesKeyMapped(key, null);
	}
	
	/**
	 * Compares the key case-insensitively with the custom title and with each cached resource URI;
	 * only the URIs are stripped with the filter, not the key, and null slots never match.
	 */
	public final boolean matchesKeyMapped(String key, ContentFilter contentFilter) {
		if(key == null) {
			return false;
		}
		
		if(key.equalsIgnoreCase(customTitle)) {
			return true;
		}

		for(String resourceUri : resourceUris) {
			if(contentFilter != null && resourceUri != null) {
				resourceUri = stripServerPrefix(resourceUri, contentFilter);
			}

			if(key.equalsIgnoreCase(resourceUri)) {
				return true;
			}
		}
		
		return false;
	}

	public String getTitle() {
		
		return didlObject != null ? didlObject.getTitle(): null;
	}
	
	/**
	 * Serializes the track and, while the result is longer than maxSize, permanently removes the
	 * long description first and then the description, logging each removal. Once neither is left,
	 * the oversized text is returned. Non-track objects give null.
	 */
	public String getMetadata(ContentFilter contentFilter, int maxSize) {
		
		if(didlObject instanceof MusicTrack) {
			MusicTrack musicTrack = (MusicTrack) didlObject;
			
			String res;
			
			// remove descriptions until the metadata fits
			while(true) {
				res = TorleniaDidlParser.toDidl(musicTrack);
				
				if(contentFilter != null && res != null) {
					res = stripServerPrefixKeepPort(res, contentFilter);
				}
				
				if(res == null || res.length() <= maxSize) {
					return res;
				}
				
				// Example: with maxSize 1024 and a 1500-character result, the long description is
				// dropped and the track is serialized again.
				if (musicTrack.getLongDescription() != null && musicTrack.getLongDescription().length()>0 ) {
                    Log.e(TAG, "(getMetadata) metadata too big: " + res.length());
                    musicTrack.setLongDescription(null);
					continue;
				}
				if (musicTrack.getDescription() == null || musicTrack.getDescription().length() <= 0) {
					break;
				}
                Log.e(TAG, "(getMetadata) metadata too big: " + res.length());
                musicTrack.setDescription(null);
			}
			
			return res;
		}
		
		return null;
	}
	
	public MusicTrack getMusicTrack() {
		
		return didlObject instanceof MusicTrack ?
				(MusicTrack)didlObject: null;
	}

	/**
	 * Looks at the first resource only.
	 */
	public boolean hasResource() {

		if(didlObject == null) {
			return false;
		}

		Res res = didlObject.getFirstResource();

		return res != null && res.getValue() != null;
	}
	
	/**
	 * Torlenia containers are browsable only with a resource URL, UPnP containers always, other
	 * types never.
	 */
	public boolean isBrowsableContainer() {
		
		if(didlObject instanceof Container) {
			if(IDType.isTorlenia(idType)) {
				return hasResource();
			} else if(IDType.isUPnP(idType)) {

				return true;
			}
		}
		
		return false;
	}

	public boolean isPlayableCollection() {
		// Bits are only ORed, so this is true if any case applies: a track with a resource, an
		// album (torlenia needs a resource), or any playlist container.
		int mask = 0x0;
		
		mask |= didlObject instanceof MusicTrack ? (hasResource() ? 0x1: 0x0): 0x0;
		
		if(didlObject instanceof MusicAlbum) {
			if(IDType.isTorlenia(idType)) {
				mask |= hasResource() ? 0x1: 0x0;
			} else if(IDType.isUPnP(idType)) {
				mask |= 0x1;
			}
		}
		
		mask |= didlObject instanceof PlaylistContainer ? 0x1: 0x0;
		
		return mask != 0x0;
	}
	
	public IDType getIDType() {
		return idType;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Also moves the resource that matches the preferred URI, compared case-insensitively, to the
	 * front of the object's resource list, where getFirstResource finds it.
	 */
	public void setPreferredQuality(ResourceQuality preferredQuality) {
		this.preferredQuality = preferredQuality;

		if(didlObject == null) {
			return;
		}

		if(didlObject.getResources().size() > 1) {
			//move the preferred resource to the front

			String preferredUri = getResourceUri(this.preferredQuality);

			if(preferredUri == null) {
				return;
			}

			Res chosen = null;
			
			Iterator<Res> iterator = didlObject.getResources().iterator();
			
			while(iterator.hasNext()) {
				chosen = iterator.next();
				if(preferredUri.equalsIgnoreCase(chosen.getValue())) {

					iterator.remove();

					break;
				}
			}
			
			if(chosen != null) {

				didlObject.getResources().add(0, chosen);
			}
		}
	}
	
	/**
	 * Walks from defaultQuality down to LOW and picks the first quality that isFormatAllowed
	 * accepts; for example, with default HIGH, a rejected HIGH and an accepted MEDIUM, it picks
	 * MEDIUM. When none is accepted, defaultQuality is set anyway.
	 */
	public void setQualityFallback(ResourceQuality defaultQuality, List<String> allowedFormats) {
		for(int i=defaultQuality.getValue(); i>=0; --i) {
			ResourceQuality resourceQuality = ResourceQuality.fromValue(i);
			if(isFormatAllowed(resourceQuality, allowedFormats)) {
				setPreferredQuality(resourceQuality);
				return;
			}
		}
		setPreferredQuality(defaultQuality);
	}
	
	/**
	 * An empty slot gives false, and a null list or missing protocol info gives true. The subtype
	 * is lowercased with Locale.US and rejected for the excluded prefixes, for "m", or when it
	 * equals an entry of formats, so entries must be lowercase to match. Any exception gives
	 * false.
	 */
	public final boolean isFormatAllowed(ResourceQuality quality, List<String> formats) {
		if(this.resources[quality.getValue()] == null) {
			return false;
		}
		
		if(formats == null) {
			return true;
		}
		
		ProtocolInfo protocolInfo = this.resources[quality.getValue()].getProtocolInfo();
		
		if(protocolInfo == null) {
			return true;
		}
		
		try {
			if(protocolInfo.getContentFormatMimeType() != null) {
				protocolInfo.getContentFormatMimeType().getType();
				String sub = protocolInfo.getContentFormatMimeType().getSubtype();
	
				if(sub != null) {

					sub = sub.toLowerCase(Locale.US);
					if(sub.matches("^(l|g|i|p|q).*")) {
						return false;
					}
					
					if(sub.equals("m")) {
						return false;
					}
					
					for(int i=0; i<formats.size(); ++i) {
						if(sub.equals(formats.get(i))) {
							return false;
						}
					}
				}
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public void resetArtCounter(ArtSize size) {
		artCounters[size.getValue()] = 5;
	}
	
	/**
	 * Reconstructs DIDL object and caching. (Treated as new.)
	 */
	public void reset() {
		init();
		
		cached = false;
	}

	/**
	 * Stops at zero; getAlbumArtUri then returns null for that size.
	 */
	public void decrementArtCounter(ArtSize size) {
		if(artCounters[size.getValue()] > 0) {
			--artCounters[size.getValue()];
		}
	}

	/**
	 * Consider custom title and resource URIs and contentFilter.
	 */
	public boolean equalsMapped(Object obj, ContentFilter contentFilter) {
	    if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    if (getClass() != obj.getClass())
	        return false;
	    
	    UPNPContentItem item = (UPNPContentItem)obj;
	    
	    if(customTitle != null) {
	    	if(item.matchesKeyMapped(customTitle, contentFilter)) {
	    		return true;
	    	}
	    }
	    
	    for(String resourceUri : resourceUris) {
	    	if(resourceUri != null) {
	    		if(item.matchesKeyMapped(resourceUri, contentFilter)) {
	    			return true;
	    		}
	    	}
	    }
	    
	    return false;
	}

	/**
	 * Consider custom title and resource URIs.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    if (getClass() != obj.getClass())
	        return false;
	    
	    return equalsMapped(obj, null);
	}
	
	public boolean isSameInstance(Object obj) {
		return this == obj;
	}

	public boolean isExpanded() {

		return expanded;
	}

	public boolean isHidden() {

		return hidden;
	}
	
	/**
	 * Torlenia objects carry the title as HiddenUrlProperty so init can restore it; any previous
	 * one is removed first.
	 */
	public void setCustomTitle(String customTitle) {
		
		if(didlObject != null) {
			if(didlObject.hasProperty(HiddenUrlProperty.class)) {
				didlObject.removeProperties(HiddenUrlProperty.class);
			}
			
			if(IDType.isTorlenia(idType)) {
				didlObject.addProperty(new HiddenUrlProperty(customTitle));
			}
		}
		
		this.customTitle = customTitle;
	}
	
    public String getUUID() {
    	return uuid;
    }
    
    /**
     * Resolves and caches one art URI per size: UPnP takes the first album-art property, and
     * torlenia ranks its album-art properties by width.
     */
    public String getAlbumArtUri(ArtSize size) {
    	
    	String res = null;

    	res = artUris[size.getValue()];
    	if(res == null && didlObject != null) {

    		DIDLObject.Property art = null;
    		
			// Identity comparison, equivalent to IDType.isUPnP for enum constants.
			if(idType == IDType.UPNP) {

	    		art = didlObject.getFirstProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
				if(art != null) {

					res = ((URI)art.getValue()).toString();
				}
			} else if(IDType.isTorlenia(idType)) {

				// Torlenia art is ranked by its numeric width attribute; equal widths keep the
				// later property and unparsable widths are left out.
				TreeMap<Integer,DIDLObject.Property> map = new TreeMap<Integer,DIDLObject.Property>();

				DIDLObject.Property[] properties = didlObject.getProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
				if(properties != null) {
					for(DIDLObject.Property property : properties) {

						art = property.getAttribute("width");
						if(art != null) {
							try {
								map.put(Integer.parseInt(((DIDLAttribute)art.getValue()).getValue()), property);
							} catch (Exception e) {
								// just ignore
							}
						}
					}
				}

				if(map.isEmpty()) {
					
		    		// No property had a parsable width, so the last album-art property is used.
		    		art = didlObject.getLastProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
	    			if(art != null) {
	    				res = ((URI)art.getValue()).toString();
	    			}
				} else {
					
					// drop art narrower than 128 unless it is the only one or none is wider
					if(map.size() > 1 && map.lastKey() >= 128) {
						map.entrySet().removeIf(entry -> entry.getKey() < 128);
					}

					switch(size) {
					case HIGH:
						art = map.lastEntry().getValue();
						break;
					case MEDIUM:
						int lower = map.firstKey();
						int upper = map.lastKey();
						// Takes the first width at or above half the width range, not the midpoint
						// width: widths {128, 256, 600} give (600-128)/2 = 236, so 256 is chosen;
						// widths {300, 400} give 50, so 300 is chosen.
						art = map.ceilingEntry((upper - lower) / 2).getValue();
						break;
					case LOW:
						art = map.firstEntry().getValue();
						break;
					}
					if(art != null) {

						res = ((URI)art.getValue()).toString();
					}
				}
			}
			
			if(res != null) {
				
				// The counter is reset only when art was just looked up, not on later cached
				// reads.
				this.resetArtCounter(size);
			}

			//even set invalid uri to prevent re-obtaining for every path
			artUris[size.getValue()] = res;
    	}
    	
		// A cached URI is still hidden once its counter has reached 0.
		return res != null ? artCounters[size.getValue()] != 0 ? res: null: null;
    }
    
    @Override
	public int hashCode() {
		int result = didlObject != null ? didlObject.hashCode() : 0;
		result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
		result = 31 * result + (idType != null ? idType.hashCode() : 0);
		result = 31 * result + Arrays.hashCode(resourceUris);
		result = 31 * result + (customTitle != null ? customTitle.hashCode() : 0);
		return result;
	}
    
    public ItemMetadata getStream(ResourceQuality Quality) {

		// A null quality or one equal to preferredQuality reuses the cached stream; any other
		// quality, such as LOW while HIGH is preferred, rebuilds the stream on each call and
		// replaces the cache.
		if( (Quality == null || Quality.equals(this.preferredQuality)) && this.cachedStream != null) {
			//reuse stream
			return this.cachedStream;
        }

		this.cachedStream = ItemMetadata.fromItem(this, Quality);
		
		return this.cachedStream;
    }

	@Override
	public String toString() {
		// Gives "title(uri)" when a custom title is set, otherwise just the URI of the preferred
		// slot.
		if(this.preferredQuality != null) {
			String id = getResourceUri(this.preferredQuality);
			return customTitle != null ? customTitle + "("+id+")": id;
		}
		return null;
	}
}
