/*
 * Keeps a playlist for UPnP playback: tracks holds the items in the order they were added, queue
 * holds them in playback order (a copy of tracks, or a shuffled copy with the current track
 * first), and current and next are picked from the queue. Only setIndex assigns current and next,
 * and it sets index along with them. Code that rebuilds the queue therefore reselects current
 * afterwards and compares next to decide whether to fire a queue event. Listeners are called
 * directly with track, state and queue changes. Playlists are stored as object streams holding a
 * repeat setting and then one stored item per track; getPlaylistFile and getLatestFile place them
 * under baseDir/playlist, and the .plf files can be zipped and unzipped in bulk.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.util.Log;

import com.zalvavex.android.chcontrol.upnp.PlaylistPlayer.Listener.PlayState;

import app.browse.task.ChangeNotifyingList;

import org.jupnp.model.meta.Device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PlaylistPlayer {
	public static final String TAG = "com.zalvavex.android.chcontrol.upnp.m";
	
	public interface Listener {
		public void onTrackChanged(PlaylistPlayer src);
		public void onStateChanged(PlaylistPlayer src, PlayState state);
		public void onQueueChanged(PlaylistPlayer src);

		public enum PlayState { CONTINUE, LOAD, STOP, PLAY ;
			static final public PlayState[] allStates() { return new PlayState[]{CONTINUE, LOAD, STOP, PLAY}; }
			public String label = name();
		};
	}
	
	public boolean repeat;
	public boolean shuffle;
	public String baseDir;
	/**
	 * After setIndex this is the queue position of next, not of current, and it is -1 when nothing
	 * is selected; with repeat on and current last, it wraps to 0.
	 */
	public int index;
	/**
	 * Filled by addListener, which skips listeners already present by equality; the notify methods
	 * pass over null entries.
	 */
	public List listeners;	// Listener list

	public ChangeNotifyingList tracks;
	/**
	 * Playback order: the same as tracks, or shuffled when shuffle is on. buildQueue and load
	 * assign a new list here, while setIndex reshuffles this one in place when repeat wraps
	 * around.
	 */
	public ChangeNotifyingList queue;
	public UPNPContentItem current;
    public UPNPContentItem next;

    public UpnpManager service;

    public PlaylistPlayer(UpnpManager service) {
    	this.service = service;
    	initialize();
    }

    /**
     * Also serves as a full reset: the new lists drop earlier listeners and tracks, and
     * clearTracks then leaves index at -1 with no current or next.
     */
    public final void initialize() {
		baseDir = null;
		listeners = new ArrayList();
		tracks = new ChangeNotifyingList();
		queue = new ChangeNotifyingList();
		repeat = false;
		shuffle = false;

		clearTracks();
	}

	public final void notifyCurrentChanged() {
    	Iterator iLtor = listeners.iterator();
    	while(iLtor.hasNext()) {
    		Object oNext = iLtor.next();
    		if(oNext == null) 
    			continue;
    		Listener curr = (Listener) oNext;
    		curr.onTrackChanged(this);
    	}
	}
	
	public final void notifyStateChanged(PlayState state) {
    	Iterator iLtor = listeners.iterator();
    	while(iLtor.hasNext()) {
    		Object oNext = iLtor.next();
    		if(oNext == null) 
    			continue;
    		Listener curr = (Listener) oNext;
    		curr.onStateChanged(this, state);
    	}
	}

	public final void notifyQueueChanged() {
    	Iterator iLtor = listeners.iterator();
    	while(iLtor.hasNext()) {
    		Object oNext = iLtor.next();
    		if(oNext == null) 
    			continue;
    		Listener curr = (Listener) oNext;
    		curr.onQueueChanged(this);
    	}
	}

	public UPNPContentItem getCurrent() {
		return current;
	}
	
	/**
	 * Returns the first entry of tracks that equalsMapped reports equal to track under
	 * contentFilter, or null when track is null or nothing matches.
	 */
	public UPNPContentItem findMatchingTrack(UPNPContentItem track, DeviceEntry.ContentFilter contentFilter) {
		Log.i(TAG, "(getFirstTrack)track: " + (track == null ? "null" : track.getUriMapped(contentFilter)));
		if(track != null) {
			for(Iterator iLtor = tracks.iterator(); iLtor.hasNext(); ) {
				UPNPContentItem track_ = (UPNPContentItem) iLtor.next();
				if(track.equalsMapped(track_, contentFilter))
					return track_;
			}
		}
		return null;
	}
	
	public UPNPContentItem findTrackByUrl(String key) {
		Log.i(TAG, "(getFirstTrack)url: " + key);
		if(key != null) {
			for(Iterator iLtor = tracks.iterator(); iLtor.hasNext(); ) {
				UPNPContentItem track = (UPNPContentItem) iLtor.next();
				if(track.matchesKey(key))
					return track;
			}
		}
		return null;
	}
	
	/**
	 * Extracts the .plf entries of zipFile_ into playlistDir, replacing files of the same name.
	 * Returns false when either argument is missing or any error occurs, and true once every entry
	 * has been handled.
	 */
	public static boolean unzipPlaylists(File zipFile_, File playlistDir) {
        if (playlistDir == null || !playlistDir.exists() || !playlistDir.isDirectory())
                return false;
        if (zipFile_ == null || !zipFile_.exists())
                return false;
        try (ZipFile zf = new ZipFile(zipFile_)) {
                ZipEntry ze;
                // The trailing separator makes the prefix test exact: for a directory /x/playlist,
                // the path /x/playlist2/a.plf does not start with /x/playlist/, and an entry named
                // ../a.plf resolves outside the directory, so both are skipped.
                String playlistDirPath = playlistDir.getCanonicalPath() + File.separator;
                Enumeration<?> entries = zf.entries();
                while (entries.hasMoreElements()) {
                        ze = (ZipEntry) entries.nextElement();
                        
                        if (ze.isDirectory()) 
                                continue;
                        // getSize returns -1 when the size is unknown, so those entries are
                        // skipped along with empty ones.
                        if (ze.getSize() <= 0)
                                continue;
                        if (!ze.getName().endsWith(getFileExtension()))
                                continue;
                        
                        File f = new File(playlistDir + File.separator + ze.getName());
                        if (!f.getCanonicalPath().startsWith(playlistDirPath))
                                continue;
                        if (f.exists())
                        	f.delete();

                        try (BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream(f))) {
                        BufferedInputStream in = new BufferedInputStream(zf.getInputStream( ze));
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) >= 0)
                                out.write(buf, 0, len);
                        out.flush();
                        }
                }
                return true;
        } catch (Exception e) {
                e.printStackTrace();
        }
        return false;
}

	static public String getFileExtension() {
		return ".plf";
	}

	/**
	 * Packs every .plf file in playlistDir into a new zip. Each entry is named by its bare file
	 * name, so unzipPlaylists puts them all back into one directory. Returns false when the target
	 * already exists, when there are no playlists, or on any I/O error.
	 */
	public static boolean zipPlaylists(File playlistDir, File zipFile_) {
		if (playlistDir == null || !playlistDir.exists() || !playlistDir.isDirectory())
				return false;
		if (zipFile_ == null || zipFile_.exists())
				return false;

		String[] playlists = playlistDir.list(PLF_FILTER);
		if (playlists == null || playlists.length == 0)
				return false;
		
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile_)))) {
		        byte buffer[] = new byte[4096];
		        for (String curr : playlists) {
		            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(playlistDir.getAbsolutePath() + File.separator + curr))) {
		            out.putNextEntry(new ZipEntry(curr));
		            int count;
		            while ((count = in.read(buffer)) != -1) {
		              out.write(buffer, 0, count);
		            }
		            }
		        }
		        
				out.flush();
				return true;
		} catch (Exception e) {
				e.printStackTrace();
		}
		return false;
	}

	static public FilenameFilter PLF_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(java.io.File dir, String filename) {
			return filename.endsWith(getFileExtension());
		}
	};
	
	/**
	 * Because setIndex leaves index on the next track, calling it again with index promotes next
	 * to current. Returns false when there is no next track, which happens at the end of the queue
	 * without repeat or when the queue is empty.
	 */
	public boolean nextTrack() {
		Log.i(TAG, "(nextTrack)");
		if(next == null) 
			return false;
		setIndex(index);		
		return true;
	}

	/**
	 * When a next track exists, index sits one past current, so two steps back reach the previous
	 * track. With no next track, index already equals current's position and one step is enough.
	 * Example: in a queue of 4 with current at 2, index is 3 and drops to 1. Without repeat, going
	 * back from the first item is refused.
	 */
	public boolean prevTrack() {
		Log.i(TAG, "(prevTrack)");
		if(!repeat && (index <= 0 || (index == 1 && next != null))) 
			return false;
		for(int i = (next != null ? 2 : 1); i > 0; -- i) {
			// With repeat, stepping below 0 wraps to the last position. Example: current 0 in a
			// queue of 4 gives index 1, which goes to 0, then to -1 and on to 3, selecting the
			// last track.
			if(-- index < 0 && repeat) {
				index = queue.size() - 1;
			}
		}
		setIndex(index);		
		return true;
	}
	
	public void stop() {
		clearTracks();
		notifyStateChanged(PlayState.STOP);
	}
		
	/**
	 * Removes every item of changeList from tracks while notifications are held. If current is
	 * among them, it is removed last, after its position has been read, so index points to the
	 * track that slides into its place.
	 */
	public void removeTracks(ChangeNotifyingList changeList) {
		int index = -1;
		boolean stopped = false;		
		boolean currentRemoved = false;
		tracks.suspendNotifications();
		try {
			for(int iSrc = 0; iSrc < changeList.size(); ++ iSrc) {
				UPNPContentItem changed = (UPNPContentItem) changeList.get(iSrc);
				if(changed.isSameInstance(current)) 
					currentRemoved = true;
				else
			 	    tracks.remove(changed);						
			}
			index = tracks.indexOf(current);			
			if(currentRemoved) 
				tracks.remove(current);
		} catch(Exception e) {
			index = -1;
			stopped = true;
		} finally {
			tracks.resumeNotifications();
		}
		
		queue = buildQueue();
		if(!stopped) {
			if(currentRemoved) {
				if(tracks.size() == 0) { // Nothing more to play
					setIndex(-1);
		    		notifyStateChanged(PlayState.STOP);
				} else if(index >= tracks.size()) {
			    	if(shuffle) 
			    		setIndex(0);
			    	else
			    		setIndex(queue.size() - 1);
		    		notifyStateChanged(PlayState.STOP);
				} else {
			    	if(shuffle) 
			    		setIndex(0);
			    	else
			    		setIndex(index);
			    	notifyCurrentChanged();
				}
			} else {
		    	// Current survived, so it is reselected in the rebuilt queue; a queue event fires
		    	// only if the removal changed which item follows it.
		    	UPNPContentItem oldNext = next;
				setIndex(queue.indexOf(current));
				if(oldNext != next)
					notifyQueueChanged();
				notifyStateChanged(PlayState.CONTINUE);
			}				
		}
	}
	
	/**
	 * Reads the stream at smplLoc and either replaces the tracks or appends to them. A file that
	 * cannot be opened changes nothing. Afterwards the queue is an unshuffled copy, shuffle is
	 * off, and current is reselected; after a replace, current was cleared, so nothing is selected
	 * when listeners receive LOAD.
	 */
	public void load(String smplLoc, boolean append) {
		ObjectInputStream in = null;
        FileInputStream fIn = null;
		try {
		    fIn = new FileInputStream( smplLoc );
		    in = new ObjectInputStream(fIn);
		    PlaylistState playlistState = readState(in);

		    tracks.suspendNotifications();
			if(!append) {
				clearTracks();
			}
			for(Iterator iLtor = playlistState.tracks.iterator(); iLtor.hasNext(); ) {
				UPNPContentItem next = (UPNPContentItem) iLtor.next();
				if(next != null)
					tracks.addItem(next);
			}
			tracks.resumeNotifications();
			queue = new ChangeNotifyingList(tracks);
			// toggleRepeat is used instead of assigning the field, so that next is recomputed and
			// listeners hear of any queue change.
			if(playlistState.repeat != isRepeat()) {
				toggleRepeat();
			}
			shuffle = false;
			setIndex(queue.indexOf(current));
    		notifyStateChanged(PlayState.LOAD);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
            } catch (IOException e) {
                    e.printStackTrace();
            }
			try {
	            if (fIn != null) fIn.close();
	    } catch (IOException e) {
	            e.printStackTrace();
	    }
		}
	}

	/**
	 * Runs only with a base directory set and an empty track list, so tracks that are already
	 * loaded are never replaced.
	 */
	public void loadLatest() {
		if(baseDir != null && tracks.isEmpty()) {
			File latestFile = getLatestFile();
			if(latestFile != null && latestFile.exists()) 
				load(latestFile.getAbsolutePath(), false);
		}
	}	
	
	/**
	 * Writes the layout that readState reads back: a single "repeat=1" or "repeat=0" string, then
	 * one UPNPPlaylistItemStoreData per track, leaving out tracks whose conversion yields null. An
	 * error is printed, and no further tracks are written.
	 */
	public void writeState(PlaylistState state, ObjectOutputStream out) {
		if(out != null) {
			try {
				out.writeObject("repeat=" + (PlaylistState.isRepeat(state) ? "1" : "0"));
				for(int i=0; i<PlaylistState.getTracks(state).size(); ++i) {
					UPNPPlaylistItemStoreData bean = UPNPPlaylistItemStoreData.from((UPNPContentItem) PlaylistState.getTracks(state).get(i));
					if(bean != null)
						out.writeObject(bean);
				}
			}catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * With append, the existing file is read first, so its tracks come before the player's own;
	 * the repeat flag always comes from the player. The file is then rewritten whole, which keeps
	 * one object-stream header in front of all objects. If the existing file cannot be read, the
	 * IOException skips the write.
	 */
	public void save(String smplLoc, boolean append) {
        ObjectOutputStream out = null;
        FileOutputStream fOut = null;
        try{
			PlaylistState playlistState = new PlaylistState(new ChangeNotifyingList(), false);
			if(append) {
				try (FileInputStream fIn = new FileInputStream(smplLoc);
						ObjectInputStream in = new ObjectInputStream(fIn)) {
					playlistState = readState(in);
				}
			}
			PlaylistState.setRepeat(playlistState, repeat);
        	for(int i=0; i<tracks.size(); ++i) {
				UPNPContentItem next = (UPNPContentItem) tracks.get(i);
				if(next != null)
					PlaylistState.getTracks(playlistState).addItem(next);
        	}

        	fOut = new FileOutputStream( smplLoc, false );
        	out = new ObjectOutputStream(fOut);
        	writeState(playlistState, out);
        }catch(IOException e) {
		    e.printStackTrace();
		} finally {
            try {
                        if (out != null) out.close();
            } catch (IOException e) {
                        e.printStackTrace();
            }
            try {
                        if (fOut != null) fOut.close();
            } catch (IOException e) {
                        e.printStackTrace();
            }
            
        }
	}
	
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}
	
	/**
	 * Binds the tracks this device serves (the only device of their ID type) to its UDN, as
	 * ActiveConnector.setItemFromUri does for the playing item. A null device changes nothing.
	 */
	public void setDevice(Device device) {
		if(device == null)
			return;
		String udn = device.getIdentity().getUdn().toString();
		for(Iterator iLtor = tracks.iterator(); iLtor.hasNext(); ) {
			UPNPContentItem track = (UPNPContentItem) iLtor.next();
			if(device.equals(service.findDevice(track.getIDType())))
				track.uuid = udn;
		}
	}

	/**
	 * A track that is not in the queue gives indexOf -1, which clears the selection.
	 */
	public void selectTrack(UPNPContentItem track) {
		setIndex(queue.indexOf(track));
	}

	public void selectTrackAndPlay(UPNPContentItem track, boolean autoplay) {
		selectTrack(track);
		if(autoplay) 
    		notifyStateChanged(PlayState.PLAY);
		else
			notifyCurrentChanged();
	}

	/**
	 * Falls back to the first item of tracks; with shuffle on, that item may sit anywhere in the
	 * queue.
	 */
	public void selectCurrentOrFirst() {
		UPNPContentItem current_ = current;
		if(current_ == null && tracks.size() > 0)
			current_ = (UPNPContentItem) tracks.get(0);
		selectTrack(current_);
	}

	public void selectCurrentOrFirstAndPlay(boolean autoplay) {
		UPNPContentItem current_ = current;
		if(current_ == null && tracks.size() > 0)
			current_ = (UPNPContentItem) tracks.get(0);
		selectTrackAndPlay(current_, autoplay);
	}
	
	// Selects the track at index_ and leaves index pointing at the following track
	public final boolean setIndex(int index_) {
		if(index_ >= 0 && index_ < queue.size()) {
			index = index_;
			current = (UPNPContentItem) queue.get(index);
			if(index >=0 &&  index < queue.size() - 1) {
				next = (UPNPContentItem) queue.get(++index);
			} else if(repeat && index == queue.size() - 1) {
				index = 0;
				if(shuffle)
					Collections.shuffle(queue);
				next = (UPNPContentItem) queue.get(index);
			} else
				next = null;
			return true;
		}
		index = -1;
		current = null;
		next = null;
		return false;
	}
	
	public void setTracks(com.zalvavex.android.chcontrol.upnp.ContentItemList tracks_, boolean play) {
		Log.i(TAG, "(setTracks)Set new playlist with: " + tracks_.size() + " tracks");		
		if(play) {
			applyTracks(tracks_, PlayState.PLAY);
		} else
			applyTracks(tracks_, PlayState.STOP);
	}
	
	/**
	 * LOAD is treated as STOP. Any state except CONTINUE selects the first queue item, while
	 * CONTINUE leaves nothing selected because fillTracks has already cleared the selection. PLAY
	 * with an empty list, where nothing can be selected, is reported as CONTINUE.
	 */
	public final void applyTracks(List tracks_, PlayState state) {
		fillTracks(tracks_);
    	if(state == PlayState.PLAY || state == PlayState.STOP || state == PlayState.CONTINUE) {
    	} else
    		state = PlayState.STOP;
    	if(state != PlayState.CONTINUE)
    		setIndex(0);
    	if(state == PlayState.PLAY && current == null)
    		state = PlayState.CONTINUE;
		notifyStateChanged(state);
	}
	
	/**
	 * Stores a new UPNPContentItem built from each source item, skipping nulls and items without a
	 * music track. The queue is rebuilt with current already null, so no track is moved to the
	 * front.
	 */
	public final void fillTracks(List tracks_) {
		clearTracks();
		if(tracks_ == null) 
			return;
		tracks.suspendNotifications();
		for(Iterator itLtor = tracks_.iterator(); itLtor.hasNext(); ) {
			UPNPContentItem next = (UPNPContentItem) itLtor.next();
			if(next == null || next.getMusicTrack() == null) 
				continue;
			tracks.addItem(new UPNPContentItem(next));
		}
		tracks.resumeNotifications();
		queue = buildQueue();
	}
		
	/**
	 * Reselecting recomputes next, which changes only when current is last in the queue: it
	 * becomes the first item with repeat on and null with repeat off.
	 */
	public void toggleRepeat() {
		repeat = !repeat;
    	UPNPContentItem oldNext = next;
		setIndex(queue.indexOf(current));
		if(oldNext != next)
			notifyQueueChanged();
	}
	
	/**
	 * With shuffle on, the rebuilt queue starts with current, so after reselecting, every other
	 * track lies ahead of it.
	 */
	public void toggleShuffle() {
		shuffle = !shuffle;
		queue = buildQueue();
    	UPNPContentItem oldNext = next;
		setIndex(queue.indexOf(current));
		if(oldNext != next)
			notifyQueueChanged();
	}
	
	public void addListener(Listener listener) {
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	/**
	 * On an empty playlist this works like applyTracks with CONTINUE and selects nothing.
	 * Otherwise the filtered items are appended, current is reselected in the rebuilt queue, and a
	 * queue event fires only if next changed.
	 */
	public void addTracks(com.zalvavex.android.chcontrol.upnp.ContentItemList tracks_) {
		if(tracks_ == null) 
			return;
		Log.i(TAG, "(addTracks) Adding: " + tracks_.size() + " tracks");
		if(tracks.isEmpty()) {
			applyTracks(tracks_, PlayState.CONTINUE);
		} else {
			tracks.suspendNotifications();
			for(Iterator itLtor = tracks_.iterator(); itLtor.hasNext(); ) {
				UPNPContentItem next = (UPNPContentItem) itLtor.next();
				if(next == null || next.getMusicTrack() == null)
					continue;
				tracks.addItem(new UPNPContentItem(next));
			}
			tracks.resumeNotifications();
			queue = buildQueue();
	    	UPNPContentItem oldNext = next;
			setIndex(queue.indexOf(current));
			if(oldNext != next)
				notifyQueueChanged();
		}
	}
	
	public final void clearTracks() {
		tracks.clear();
		queue.clear();
		resetIndex();
	}
	
	public void resetIndex() {
		setIndex(-1);
	}
	
	/**
	 * Example: tracks [A,B,C,D] with current C and shuffle on give C followed by A, B and D in
	 * random order. Without shuffle the queue keeps the order of tracks.
	 */
	public final ChangeNotifyingList buildQueue() {
		ChangeNotifyingList queue = new ChangeNotifyingList(tracks);
		if(shuffle) {
			int currIndex = queue.indexOf(current);
			if(currIndex >= 0)
				queue.remove(currIndex);
			Collections.shuffle(queue);
			if(currIndex >= 0)
				queue.insertItem(0, current);
		}
		return queue;
	}
	
	public ChangeNotifyingList getTracks() {
		return tracks;
	}

	public UPNPContentItem getNext() {
		return next;
	}
	
	public boolean hasBaseDir() {
		return baseDir != null;
	}

	public File getPlaylistFile(String name) {
		File playlistDir = getPlaylistDir();
		if(playlistDir == null) 
			return null;
		return new File(playlistDir, name + getFileExtension());
	}

	public File getPlaylistDir() {
		if(baseDir == null) 
			return null;
		// The directory is created on first use; the method returns null when baseDir is unset or
		// the directory cannot be made.
		File playlistDir_ = new File(baseDir, "playlist");
		if(playlistDir_.exists() || playlistDir_.mkdir())
			return playlistDir_;
		return null;
	}

	public File getLatestFile() {
		File smplDir = getPlaylistDir();
		if(smplDir == null)
			return null;
		return new File(smplDir, "latest." + service.getContext().getIdentifier());
	}

	/**
	 * A null type keeps every track; NONE selects hidden tracks rather than those whose type is
	 * NONE; any other type keeps the tracks whose getIDType equals it.
	 */
	public ChangeNotifyingList getTracksByType(UPNPContentItem.IDType iDType) {
		ChangeNotifyingList filtered = new ChangeNotifyingList();
		for(Iterator iLtor = tracks.iterator(); iLtor.hasNext(); ) {
			UPNPContentItem track = (UPNPContentItem) iLtor.next();
			if(iDType != null) {
				switch(iDType) {
				case NONE:
					if(track.isHidden()) {
						filtered.addItem(track);							
					}
					break;
				default:
					if(iDType.equals(track.getIDType())) 
							filtered.addItem(track);
					break;
				}
			} else 
				filtered.addItem(track);
		}
		return filtered;
	}
	
	public boolean isRepeat() {
		return repeat;
	}

	public boolean isShuffle() {
		return shuffle;
	}
	
	/**
	 * Returns null unless the text splits into at least two parts. Example: "repeat=1" gives
	 * [repeat, 1]; "repeat=" gives one part and so null; "a=b=c" gives three parts, of which
	 * callers read two.
	 */
	public String[] splitKeyValue(String keyValue) {
		if(keyValue != null) {
			String[] split = keyValue.split("=");
			if(split.length >= 2)
				return split;
		}
		return null;
	}
	
	// Reads key=value settings and stored items until the stream ends or yields null
	public PlaylistState readState(ObjectInputStream in) {
		PlaylistState state = new PlaylistState(new ChangeNotifyingList(), false);
		if(in != null) {
			Object next = null;
			do {
				try {
					next = in.readObject();
					if(next instanceof String) {
						String[] keyValuePair = splitKeyValue((String) next);
						if(keyValuePair != null) {
							// "version" is accepted and ignored, and so are unknown keys, so
							// neither stops reading.
							if("version".equalsIgnoreCase(keyValuePair[0])) {
							} else if("repeat".equalsIgnoreCase(keyValuePair[0])) {
								PlaylistState.setRepeat(state, "1".equalsIgnoreCase(keyValuePair[1]));
							} else {
							}
						}
					} else if(next instanceof UPNPPlaylistItemStoreData) {
						PlaylistState.getTracks(state).addItem(new UPNPContentItem((UPNPPlaylistItemStoreData) next));
					}
				} catch(ClassNotFoundException e) {
					e.printStackTrace();
				} catch(EOFException e) {
					break;
				} catch(Exception e) {
					e.printStackTrace();
					break;
				}
			} while(next != null);
		}
		return state;
	}
	
	/**
	 * Plain holder shared by readState, writeState and save; its static accessors take the
	 * instance as an argument.
	 */
	public static class PlaylistState {
		public ChangeNotifyingList tracks;
		public boolean repeat;

		public PlaylistState(ChangeNotifyingList tracks, boolean repeat) {
			this.tracks = tracks;
			this.repeat = repeat;
		}
		
		public static boolean isRepeat(PlaylistState state) {
			return state.repeat;
		}

		public static boolean setRepeat(PlaylistState state, boolean newVal) {
			return (state.repeat = newVal);
		}
		
		public static ChangeNotifyingList getTracks(PlaylistState state) {
			return state.tracks;
		}
	}
}
