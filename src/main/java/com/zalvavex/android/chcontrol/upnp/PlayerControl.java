package com.zalvavex.android.chcontrol.upnp;

/**
 * Player backend contract. Listeners are told of position, item, state and load changes.
 */
public interface PlayerControl
{

    void start();
    void pause();
    void resume();
    void next();
    void previous();
    void stop();
    void addListener(PlayerListener listener);
    void removeListener(PlayerListener listener);
    void setItem(UPNPContentItem item, boolean getIfSeveralItems);
    long getDuration();
    boolean seek(long seek);
    long getRemainingTime();
    PlayState getState();
    UPNPContentItem getCurrentItem();
    // Neither connector holds more than its subscription and timers, which stop() ends.
    default void release() { stop(); }
    // Applies the playlist loaded for the device to the player (CHService, once it is loaded).
    void refreshPlaylist();
    // Neither connector keeps a queue of its own; the playlist moves on to the next item.
    default void clearQueue() { next(); }
    long getPosition();
    // Pauses the renderer (the player views' pause button).
    void pausePlayback();
    // Stops the renderer as the user's stop (the player views' stop button).
    void stopPlayback();
    // Seconds played of the current item.
    default long getElapsedTime() { return getPosition(); }

    // Enumeracion de los posibles estados del reproductor
    public enum PlayState {
    
        STOPPED,
        PLAYING,
        PAUSED;
        
        /**
         * Holds the constant's name. all() must be kept in step with the constants.
         */
        public String label;
        
        PlayState() {
            this.label = this.name();
        }

        public static PlayState[] all() {
        	return 
	        	new PlayState[] {
	        			STOPPED,
	        			PLAYING,
	        			PAUSED
	        	};
        }

        public String getLabel() {
            return this.label;
        }

    };

    public interface PlayerListener {
        void onPositionChanged(long current, long duration);
        void onItemChanged(UPNPContentItem newItem);
        void onStateChanged(PlayState state);
        void onItemLoaded(UPNPContentItem item);
    }

    /**
     * Lets a component hand out its player through the PlayerControl interface only.
     */
    public interface Task {
        PlayerControl getPlayer();
    }

}
