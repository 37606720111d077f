/*
 * Serializable snapshot of a playlist entry holding the UUID, the DIDL text of its music track and
 * its ID type; the UPNPContentItem constructor that takes this class parses the text back into an
 * item.
 */
package com.zalvavex.android.chcontrol.upnp;

import app.browse.task.TorleniaDidlParser;

import java.io.Serializable;

public class UPNPPlaylistItemStoreData implements Serializable {

	private static final long serialVersionUID = -4287785006214654792L;
	private String mUUID;
	private String mMetadata;
	private UPNPContentItem.IDType mIDType;
	
	public UPNPPlaylistItemStoreData(String uuid, String metadata) {
		this(uuid, metadata, UPNPContentItem.IDType.NONE);
	}
	
	public UPNPPlaylistItemStoreData(String uuid, String metadata, UPNPContentItem.IDType iDType) {
		super();
		mUUID = uuid;
		mMetadata = metadata;
		mIDType = iDType;
	}
	
	/**
	 * Items without a music track, or whose track serializes to null, give null.
	 */
	public static UPNPPlaylistItemStoreData from(UPNPContentItem item) {
		if(item != null && item.getMusicTrack() != null) {
			String metadata = TorleniaDidlParser.toDidl(item.getMusicTrack());
			
			if(metadata != null) {
				
				return new UPNPPlaylistItemStoreData(item.getUUID(), metadata, item.getIDType());
			}
		}
		
		return null;
	}

	public UPNPContentItem.IDType getIDType() {
		return mIDType;
	}
	
	public String getMetadata() {
		return mMetadata;
	}

	public String getUUID() {
		return mUUID;
	}
}
