/*
 * Drives a UPnP AVTransport renderer for the player UI and keeps a playlist in step with it. Each
 * renderer command and each state update runs as a RetryTask in one TaskScheduler. A task does its
 * work, then calls onActionSuccess with its tag, which dispatches the next task; pendingTaskId
 * holds what is in flight. An event subscription delivers LastChange values, which onEventValues
 * turns into PositionInfo and TransportInfo and posts to the main looper as queued Set*InfoTask
 * runs. updatePlayerHwState maps the renderer's transport state into HwState, and
 * updatePlayerSwState combines it with stopReason and the monitor flag to advance, stop or only
 * mirror the renderer, while setTimeInfo counts elapsed time between polls.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvavex.android.chcontrol.torlenia.TorleniaDeviceIdentity;

import torlenia.TorleniaDevice;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

import com.zalvavex.android.chcontrol.upnp.DeviceEntry.ContentFilter;

import app.browse.task.Duration;
import app.browse.task.TaskScheduler;

public class ActiveConnector implements PlayerControl, PlaylistPlayer.Listener {

    public static final String TAG = "com.zalvavex.android.chcontrol.upnp.k";

    /**
     * Reasons fed to updatePlayerHwState. INIT resets the queue and the cached state, CHANGING
     * asks the renderer for fresh transport info without changing HwState, and STOPPED, PLAYING
     * and PAUSED set the matching HwState. Like every enum in this class, label copies name() and
     * all() returns the constants in declaration order.
     */
    public enum HwReason {
        INIT(), CHANGING(), STOPPED(), PLAYING(), PAUSED();
        public String label;

        HwReason() {
            label = this.name();
        }

        public static HwReason[] all() {
            return new HwReason[] { INIT, CHANGING, STOPPED, PLAYING, PAUSED };
        }
    };

    /**
     * Last state reported by the renderer. UNKNOWN is set on a hardware INIT and reads as a
     * STOPPED PlayState in hwStateToSwState.
     */
    public enum HwState {
        UNKNOWN(), STOPPED(), PLAYING(), PAUSED();
        public String label;

        HwState() {
            label = this.name();
        }

        public static HwState[] all() {
            return new HwState[] { UNKNOWN, STOPPED, PLAYING, PAUSED };
        }
    };

    /**
     * Who triggered a software-state update: HW for changes passed on by updatePlayerHwState, SW
     * for track changes found in setPositionInfo and for InitPlaylistTask. In IDLE and PLAYING the
     * HW source makes the state machine notify listeners or re-queue the next item.
     */
    public enum SwSource {
        SW(), HW();

        public String label;

        SwSource() {
            label = this.name();
        }

        public static SwSource[] all() {
            return new SwSource[] { SW, HW };
        }
    };

    /**
     * INIT drops the controller back to IDLE and monitor mode, REFRESH re-evaluates the current
     * SwState against the renderer, and NEW_TRACK advances the playlist when the renderer has
     * moved on to the queued next item.
     */
    public enum SwEvent {
        INIT(), REFRESH(), NEW_TRACK();
        public String label;

        SwEvent() {
            label = this.name();
        }

        public static SwEvent[] all() {
            return new SwEvent[] { INIT, REFRESH, NEW_TRACK };
        }
    };

    /**
     * Why the renderer was last told to stop. updatePlayerSwState reads it when the renderer
     * reports STOPPED to pick the follow-up, then resets it to NONE. From PLAYING, USER settles in
     * SwState.STOPPED, INTERNAL leaves the outcome to the task queued after the Stop, UPNP gives
     * up control, and NONE counts as a track that ended.
     */
    public enum StopReason {
        NONE(), UPNP(), USER(), INTERNAL();
        public String label;

        StopReason() {
            label = this.name();
        }

        public static StopReason[] all() {
            return new StopReason[] { NONE, UPNP, USER, INTERNAL };
        }
    };

    /**
     * State of this controller's own playback. IDLE is where it either takes control (monitor
     * false) or only mirrors the renderer; STOPPED, PLAYING and PAUSED follow the renderer while
     * the controller drives the playlist.
     */
    public enum SwState {
        IDLE(), STOPPED(), PLAYING(), PAUSED();
        public String label;

        SwState() {
            label = this.name();
        }

        public static SwState[] all() {
            return new SwState[] { IDLE, STOPPED, PLAYING, PAUSED };
        }
    };

    /**
     * Gives access to the renderer device, the UPnP service, the playlist helper and the lookups
     * that map an item to its container, owner device and service.
     */
    public UpnpManager deviceManager;

    // cached values from the subscription callback
    public UPNPContentItem currentItem = null;
    /**
     * Playlist item the renderer should be playing after this controller last loaded or matched
     * one. setPositionInfo compares the renderer's URI with it to tell a planned change from a
     * foreign one; a software INIT clears it.
     */
    public UPNPContentItem expectedItem = null;
    /**
     * Latest PositionInfo from a poll or an event. getPosition, getRemainingTime and getDuration
     * return 0 until one has been stored.
     */
    public PositionInfo positionInfo = null;
    /**
     * Play position counted locally by the one-second tick between polls, clamped to the track
     * duration when known.
     */
    public long elapsedSeconds = 0;
    /**
     * Position at the previous tick; setTimeInfo compares it with elapsedSeconds to find the
     * single tick that crosses the near-end mark.
     */
    public long lastElapsedSeconds = 0;
    /**
     * Duration minus elapsed, floored at 0; it is 0 when the duration is unknown and for a stream
     * that reports a zero duration.
     */
    public long remainingSeconds = 0;
    /**
     * Millisecond time, from System.nanoTime, at which playback position 0 would have been; the
     * tick measures drift against it.
     */
    public long elapsedMillis = 0;

    // id of the task currently dispatched by the queue
    public Long pendingTaskId = null;

    /**
     * Handler on the main looper. The timers, watchdog, retries, the subscription callbacks and
     * the hardware and software update tasks are posted here.
     */
    public Handler mHandler;
    /**
     * Holds PlayerListener objects added through addListener; the notify methods skip null
     * entries.
     */
    public List listeners;

    /**
     * Serialises renderer commands: a task is dispatched after the previous one calls
     * onActionSuccess with a tag that passes the order check.
     */
    public TaskScheduler taskQueue;

    public StopReason stopReason = StopReason.NONE;
    public HwState hwState = HwState.UNKNOWN;
    public SwState swState = SwState.IDLE;
    /**
     * True while the controller only mirrors what the renderer does. A command from the UI or the
     * playlist sets it false so updatePlayerSwState starts driving the playlist; resetToIdle and a
     * software INIT set it back to true.
     */
    public boolean monitor = true;

    /**
     * Current event subscription; null before the first start and after stopSubscription ended one
     * while the network was up.
     */
    public AvTransportSubscription subscription = null;

    /**
     * Tick counter shared by the stall checks in setTimeInfo: playing at position 0, a stream with
     * zero duration, and a position counted past the end.
     */
    public int mCounter = 0;
    /**
     * Only gates the log line at the top of setTimeInfo. In the playing branch with a known
     * duration it turns false from the third tick after a fresh position, except within two
     * seconds of the end.
     */
    public boolean mTimeValid = true;
    /**
     * Ticks since the last fresh position; setTimeInfo(true) resets it to 0 and the tick caps it
     * at 2.
     */
    public int mPositionPollCount = 0;
    /**
     * Set false by the runnable handed to GetPositionInfoTask's configure; getPositionInfoAction
     * then releases the queue without asking the renderer.
     */
    public boolean mPositionInfoSupported = true;

    /**
     * Posted with a one-second delay by start() while the AVTransport service lacks the needed
     * actions, after a SUBSCRIBE action and by restartSubscription.
     */
    public Runnable startSubscriptionRunnable = new Runnable(){

        @Override
        public void run() {
            start();
        }

    };

    public Runnable stopSubscriptionRunnable = new Runnable(){

        @Override
        public void run() {
            stopSubscriptionAndTimers();
        }

    };

    /**
     * Handed to most tasks' configure calls and posted on a RESTART subscription action. It clears
     * timers, queue and subscription and calls start() a second later.
     */
    public Runnable restartSubscriptionRunnable = new Runnable(){

        @Override
        public void run() {
            restartSubscription();
        }

    };

    /**
     * The one-second position tick; setTimeInfo re-posts it while the renderer is playing and
     * removes it before each run.
     */
    public Runnable mTimeInfoRunnable = new Runnable() {

        @Override
        public void run() {
            setTimeInfo(false);
        }
    };

    /**
     * Watchdog armed by the Play, Pause, Stop, Seek and SetNextAVTransportURI actions and disarmed
     * by every incoming event. When a task is still current it checks again a second later;
     * otherwise it re-creates the subscription. Example: Play arms it for 20 s, so with no event
     * within 20 s and no current task, subscriptionRestart runs.
     */
    public Runnable mTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if(taskQueue.hasCurrent()){
                mHandler.postDelayed(this, 1000);
            }else{
                subscriptionRestart();
            }
        }
    };

    /**
     * Registers for playlist callbacks on the browser helper and creates the main-looper handler
     * and the task queue. Nothing is sent to the renderer until start() runs.
     */
    public ActiveConnector(UpnpManager deviceManager) {
        this.deviceManager = deviceManager;
        this.deviceManager.getBrowserHelper().addListener(this);
        mHandler = new Handler(Looper.getMainLooper());
        listeners = new ArrayList();

        taskQueue = new TaskScheduler();
    }

    /**
     * onItemLoaded tells listeners the renderer now holds this item; it is sent when the current
     * item changes after a position update and after each media-info update.
     */
    private void notifyTrackStarted(UPNPContentItem title){
        for(Object i : listeners){
            if(i != null){
                ((PlayerControl.PlayerListener)i).onItemLoaded(title);
            }
        }
    }

    /**
     * onItemChanged with null is how the shown track is cleared, as in resetToIdle, a software
     * INIT after driving, and the playlist LOAD intent.
     */
    private void notifyTrackChanged(UPNPContentItem title){
        for(Object i : listeners){
            if(i != null){
                ((PlayerControl.PlayerListener)i).onItemChanged(title);
            }
        }
    }

    private void notifyPositionChanged(long elapsed, long remaining){
        for(Object i : listeners){
            if(i != null){
                ((PlayerControl.PlayerListener)i).onPositionChanged(elapsed, remaining);
            }
        }
    }

    private void notifyStateChanged(PlayerControl.PlayState state){
        for(Object i : listeners){
            if(i != null){
                ((PlayerControl.PlayerListener)i).onStateChanged(state);
            }
        }
    }

    /**
     * Returns the first value whose runtime class is exactly the given class, so subclasses do not
     * match; null when the event lacks that variable.
     */
    private EventedValue findEventedValue(EventedValue[] values, Class eventValueClass) {
        for (EventedValue value : values) {
            if (value.getClass().equals(eventValueClass)) {
                return value;
            }
        }
        return null;
    }


    /**
     * Follow-up to the internal Stop in setItem for an item outside the playlist. It clears the
     * playlist index and the shown track, then queues the URI, a position poll 100 ms later and,
     * with autoPlay, a Play.
     */
    public class SetTrackOutsidePlaylistTask extends RetryTask{

        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public UPNPContentItem item;
        public boolean autoPlay;

        public SetTrackOutsidePlaylistTask(UPNPContentItem item, boolean autoPlay){
            this.item = item;
            this.autoPlay = autoPlay;
        }

        /**
         * Equality ignores item and autoPlay: any two instances of this class for the same
         * connector compare equal. Every task class in this file uses the same rule, so a fresh
         * instance stands for all queued ones of its class.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            deviceManager.getBrowserHelper().resetIndex();
            notifyTrackChanged(null);
            // cmdSetAVTransportUri only queues work; false means the renderer lacks
            // SetAVTransportURI or a Torlenia item's owner is not ready, and then neither the poll
            // nor the Play is queued.
            if(cmdSetAVTransportUri(item)){
                cmdGetPositionInfoDelayed(100);
                if(autoPlay){
                    resume();
                }
            }
            //to release the busy check at the end.
            onActionSuccess(getTag());
        }

        @Override
        public String toString() {
            return "SetTrackOutsidePlaylistClass";
        }
    }

    /**
     * Follow-up to setItem(null, ...). It loads the playlist's current track, selecting the
     * current or first one when idle, and with autoPlay plays it; a track that cannot be loaded
     * makes it skip forward with next().
     */
    public class SetTrackInsidePlaylistTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public boolean autoPlay;

        public SetTrackInsidePlaylistTask(boolean autoPlay){
            this.autoPlay = autoPlay;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            if(isIdle()){
                deviceManager.getBrowserHelper().selectCurrentOrFirst();
            }

            // cmdSetAVTransportFromPlaylist returns true when the playlist has no current track,
            // which is why autoPlay also checks getCurrent before sending Play.
            if(cmdSetAVTransportFromPlaylist()){
                if(autoPlay && deviceManager.getBrowserHelper().getCurrent() != null){
                    cmdGetPositionInfoDelayed(100);
                    resume();
                }
            }else{
                next();
            }

            //to release the busy check at the end.
            onActionSuccess(getTag());
        }
        @Override
        public String toString() {
            return "SetTrackInsidePlaylistClass";
        }
    }


    /**
     * Applies a HwReason outside the event path. StopCheckTask and setTimeInfo post it straight to
     * the handler with INIT when they give up waiting, so it does not pass through the queue.
     */
    public class UpdatePlayerHwTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public HwReason reason;

        public UpdatePlayerHwTask(HwReason reason){
            this.reason = reason;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            updatePlayerHwState(reason);
            // only a task dispatched by the queue releases the busy check
            if(isPaused()){
                onActionSuccess(getTag());
            }
        }
        @Override
        public String toString() {
            return "UpdatePlayerHwClass";
        }
    }


    /**
     * Runs after Stop was sent: the tick is removed and the counted position zeroed, so the shown
     * position does not keep advancing while the renderer stops.
     */
    public class StopPrepareTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            mHandler.removeCallbacks(mTimeInfoRunnable);
            elapsedSeconds = 0;
            lastElapsedSeconds = 0;
            if (positionInfo != null) {
                positionInfo.setRelTime("00:00:00");
            }

            onActionSuccess(getTag());
        }
        @Override
        public String toString() {
            return "StopPrepareClass";
        }

    }

    /**
     * Polls until updatePlayerSwState has consumed the stop reason by resetting it to NONE. Each
     * round re-queues this same instance with a 100 ms delay, adds a GetTransportInfo every 8th
     * round, and round 50 posts a hardware INIT instead of continuing. Example: rounds 8, 16, 24,
     * 32, 40 and 48 query the renderer; round 50 re-initialises.
     */
    public class StopCheckTask extends RetryTask{
        /**
         * Survives between rounds because the same instance is re-queued rather than a new one.
         */
        public int checks = 0;
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            if(stopReason != StopReason.NONE){
                checks += 1;
                if(checks == 50){
                    mHandler.post(new UpdatePlayerHwTask(HwReason.INIT));
                }else{
                    taskQueue.add(this, true);
                    taskQueue.add(new DelayTask(100).setTag(getTag()), true);
                    // GetTransportInfo every 8 checks
                    if(checks % 8 == 0){
                        taskQueue.add(new GetTransportInfoTask().setTag(getTag()), true);
                    }
                }
            }

            onActionSuccess(getTag());
        }
        @Override
        public String toString() {
            return "StopCheckClass";
        }

    }


    /**
     * Sends Stop and, once the call is out, records the reason and queues the stop sequence under
     * this task's tag: prepare, either a direct STOPPED update when the renderer is already
     * stopped or a 250 ms delay, the polling check, and for a UPNP stop a transport query. If Stop
     * cannot be sent, checkTaskOrder passes the failure to the queue's retry.
     */
    public class StopTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }

        public StopReason reason;

        public StopTask(StopReason reason){
            this.reason = reason;
            configure(10, true, 1000, restartSubscriptionRunnable);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            Log.i(TAG, "(stopTask) Reason: " + reason);
            super.run();

            boolean checkT = true;
            if(stopAction(getTag())){
                stopReason = reason;
                taskQueue.add(new StopPrepareTask().setTag(getTag()), false);
                // With hwState already STOPPED the STOPPED update is queued directly, so
                // updatePlayerHwState propagates the new reason without waiting for another state
                // report.
                if(hwState == HwState.STOPPED){
                    taskQueue.add(new UpdatePlayerHwTask(HwReason.STOPPED).setTag(getTag()), false);
                }else{
                    taskQueue.add(new DelayTask(250).setTag(getTag()), false);
                }
                taskQueue.add(new StopCheckTask().setTag(getTag()), false);
                if(reason == StopReason.UPNP){
                    taskQueue.add(new GetTransportInfoTask().setTag(getTag()), false);
                }
                checkT = false;

            }
            if(checkT){
                checkTaskOrder(getTag());
            }
        }

        @Override
        public String toString() {
            return "StopClass";
        }

    }

    /**
     * Sends Pause. Unlike the state tasks, run does not call onActionSuccess itself; pauseAction
     * passes the tag to PauseCallback.
     */
    public class PauseTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }

        public PauseTask(){
            configure(10, true, 1000, restartSubscriptionRunnable);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            pauseAction(getTag());
        }

        @Override
        public String toString() {
            return "PauseClass";
        }

    }

    /**
     * position is the formatted target built in seek(). Once the Seek is out the tick is removed,
     * so the counter does not run on from the old position until fresh position info restarts it.
     */
    public class SeekTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public String position;


        public SeekTask(String position){
            this.position = position;
            configure(10, true, 1000, restartSubscriptionRunnable);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            if(seekAction(getTag(), position)){
                mHandler.removeCallbacks(mTimeInfoRunnable);
            }
        }
        @Override
        public String toString() {
            return "SeekClass";
        }
    }

    /**
     * Sends Play; as with PauseTask, run leaves the queue busy and playAction passes the tag to
     * PlayCallback.
     */
    public class PlayTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }

        public PlayTask(){
            configure(10, true, 1000, restartSubscriptionRunnable);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            playAction(getTag());
        }
        @Override
        public String toString() {
            return "PlayClass";
        }


    }

    /**
     * Resolves a Torlenia item's playable URL before the SetAVTransportURI or
     * SetNextAVTransportURI task that carries this task's id as its tag. The runnable handed to
     * configure skips to the next track and releases the queue with this task's tag.
     */
    public class GetTorleniaRealUrlTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public UPNPContentItem item;

        public GetTorleniaRealUrlTask(UPNPContentItem item){
            this.item = item;
            configure(10, true, 500, new Runnable() {

                @Override
                public void run() {
                    next();
                    onActionSuccess(getTag());
                }
            });

        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();

            // The action runs on a new thread, off the main looper; it reads item and this task's
            // tag from there, and run returns without releasing the queue.
            new Thread( new Runnable(){

                @Override
                public void run() {
                    getTorleniaRealUrlAction(getTag(), item);
                }

            }).start();

        }
        @Override
        public String toString() {
            return "GetTorleniaRealURLClass";
        }

    }

    /**
     * Loads an item into the renderer. The action is built and executed on a new thread and run
     * returns at once, leaving the queue busy.
     */
    public class SetAVTransportUriTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public UPNPContentItem item;

        public SetAVTransportUriTask(UPNPContentItem item){
            this.item = item;
            configure(10, true, 1000, restartSubscriptionRunnable);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();


            new Thread( new Runnable(){

                @Override
                public void run() {
                    setAVTransportUriAction(getTag(), item);

                }

            }).start();


        }

        @Override
        public String toString() {
            return "SetAVTransportURIClass";
        }

    }

    /**
     * Queues item as the renderer's next track; a null item reaches the action as a null URI, as
     * cmdSetNextFromPlaylist allows when the playlist has no next item.
     */
    public class SetNextAVTransportUriTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public UPNPContentItem item;

        public SetNextAVTransportUriTask(UPNPContentItem item){
            this.item = item;
            configure(10, true, 1000, restartSubscriptionRunnable);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();

            new Thread( new Runnable(){

                @Override
                public void run() {
                    setNextAVTransportUriAction(getTag(), item);
                }

            }).start();

        }

        @Override
        public String toString() {
            return "SetNextAVTransportURIClass";
        }
    }


    /**
     * Polls GetPositionInfo. The runnable handed to configure marks the action unsupported, logs
     * it and releases the queue with this task's tag; after that, polls are answered locally by
     * getPositionInfoAction.
     */
    public class GetPositionInfoTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public GetPositionInfoTask(){
            // The runnable needs this task's tag, and inside the anonymous class "this" would be
            // the runnable, so the task is captured here.
            final GetPositionInfoTask task = this;
            configure(3, false, 1000, new Runnable() {
                @Override
                public void run() {
                    mPositionInfoSupported = false;
                    Log.w(TAG, "(getPositionInfoAction) hasGetPositionInfoAction: false");
                    onActionSuccess(task.getTag());
                }
            });

        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            getPositionInfoAction(getTag());
        }
        @Override
        public String toString() {
            return "GetPositionInfoClass";
        }

    }


    /**
     * Asks the renderer for its transport state; the answer comes back through
     * GetTransportInfoCallback with this task's tag.
     */
    public class GetTransportInfoTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public GetTransportInfoTask(){
            configure(10, true, 1000, restartSubscriptionRunnable);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            getTransportInfoAction(getTag());
        }
        @Override
        public String toString() {
            return "GetTransportInfoClass";
        }

    }

    /**
     * Last step of start(). When a subscription exists and nothing is expected yet, it lines the
     * playlist up with what the renderer holds and re-evaluates the software state with a SW
     * refresh.
     */
    public class InitPlaylistTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            Log.i(TAG, "(InitPlaylistClass) Callback: " + subscription + ", Expected Uri: " + (expectedItem == null ? null : expectedItem.getUri()) + ", SW State: " + swState);
            super.run();
            if(subscription != null && expectedItem == null){
                cmdSetFromPlaylistIfRendererEmpty();
                updatePlayerSwState(SwEvent.REFRESH, SwSource.SW);
            }

            //to release the busy check at the end.
            onActionSuccess(getTag());
        }
        @Override
        public String toString() {
            return "InitPlaylistClass";
        }

    }

    /**
     * Holds the queue for delayMillis: run only posts the release, and onActionSuccess is what
     * dispatches the next task. Example: DelayTask(500) keeps the following task waiting half a
     * second.
     */
    public class DelayTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public final int delayMillis;

        public DelayTask(int millis){
            delayMillis = millis;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();

            final DelayTask task = this;
            mHandler.postDelayed(new Runnable(){

                @Override
                public void run() {
                    onActionSuccess(task.getTag());
                }
            }, delayMillis);
        }

        @Override
        public String toString() {
            return "DelayClass";
        }

    }

    /**
     * Applies a PositionInfo from a poll (event false) or from a subscription event (event true);
     * a null info is refused when the task is built.
     */
    public class SetPositionInfoTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public PositionInfo positionInfo;
        public boolean event;

        public SetPositionInfoTask(PositionInfo info, boolean event){
            if(info == null)
                throw new IllegalArgumentException("PositionInfo cannot be null.");
            positionInfo = info;
            this.event = event;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            setPositionInfo(positionInfo, event);
            // A polled position always rebases the counter; an evented one does so only when an
            // item is current after the update.
            if (!event) {
              setTimeInfo(true);
            }
            // setItemFromPositionInfo returns the item it replaced, so item is the old one and
            // currentItem the new; listeners hear onItemLoaded only when the two differ.
            UPNPContentItem item = setItemFromPositionInfo(positionInfo);
            if (!event) {
              if(currentItem != null && !currentItem.equals(item)){
                Log.i(TAG, "(setPositionInfoTask) New URI: " + currentItem + " Old URI: " + item);
                notifyTrackStarted(currentItem);
              }
              notifyPositionChanged(elapsedSeconds, remainingSeconds);
            }else{

              if(currentItem != null){
                setTimeInfo(true);
                if(currentItem != null && !currentItem.equals(item)){
                  Log.i(TAG, "(setPositionInfoTask) New URI: " + currentItem + " Old URI: " + item);
                  notifyTrackStarted(currentItem);
                }
                notifyPositionChanged(elapsedSeconds, remainingSeconds);
              }
            }
            //to release the busy check at the end.
            onActionSuccess(getTag());
        }
        @Override
        public String toString() {
            return "SetPositionInfoClass";
        }

    }

    /**
     * Feeds an evented transport state into setTransportState; a TransportInfo without a state is
     * ignored and the queue released.
     */
    public class SetTransportInfoTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public TransportInfo info;

        public SetTransportInfoTask(TransportInfo info){
            this.info = info;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            if(info != null && info.getCurrentTransportState() != null){
                setTransportState(info.getCurrentTransportState());
            }

            //to release the busy check at the end.
            onActionSuccess(getTag());
        }
        @Override
        public String toString() {
            return "SetTransportInfoClass";
        }

    }

    /**
     * Queried when the counted position has run past the end, to learn which item the renderer
     * holds now.
     */
    public class GetMediaInfoTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public GetMediaInfoTask(){
            configure(10, true, 1000, restartSubscriptionRunnable);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            getMediaInfoAction(getTag());
        }
        @Override
        public String toString() {
            return "getMediaInfoClass";
        }

    }

    /**
     * Replaces the current item from the media info (null clears it) and reports it as loaded even
     * when it did not change.
     */
    public class SetMediaInfoTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public MediaInfo mediaInfo;

        public SetMediaInfoTask(MediaInfo mediaInfo){
            this.mediaInfo = mediaInfo;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            setItemFromMediaInfo(mediaInfo);
            notifyTrackStarted(currentItem);

            //to release the busy check at the end.
            onActionSuccess(getTag());
        }
        @Override
        public String toString() {
            return "SetMediaInfoClass";
        }

    }

    /**
     * Posted to the handler by setPositionInfo to run a software-state update on the main looper;
     * it does not pass through the queue.
     */
    public class UpdatePlayerSwTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public SwEvent swEvent;
        public SwSource swSource;

        public UpdatePlayerSwTask(SwEvent swEvent, SwSource swSource) {
            this.swEvent = swEvent;
            this.swSource = swSource;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();
            updatePlayerSwState(swEvent, swSource);
            // only a task dispatched by the queue releases the busy check
            if(isPaused()){
                onActionSuccess(getTag());
            }

        }
        @Override
        public String toString() {
            return "UpdatePlayerSwClass";
        }

    }

    /**
     * Follow-up to the internal Stop in next(). From IDLE it loads the playlist's current or first
     * track and plays it. Otherwise it advances: a loaded track keeps playing when the controller
     * was playing or paused, a track that cannot be loaded is skipped with another next(), and at
     * the end of the playlist pause() sends a USER stop.
     */
    public class NextTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();

            if(isIdle()){
                deviceManager.getBrowserHelper().selectCurrentOrFirst();
                if(cmdSetAVTransportFromPlaylist()){
                    if(deviceManager.getBrowserHelper().getCurrent() != null){
                        cmdGetPositionInfoDelayed(100);
                        resume();
                    }
                }else{
                    next();
                }
            }else{
                if(deviceManager.getBrowserHelper().nextTrack()){
                    if(cmdSetAVTransportFromPlaylist()){
                        // A paused session also gets Play after skipping, since resume runs for
                        // both states.
                        if(isPlaying() || isPaused()){
                            cmdGetPositionInfoDelayed(100);
                            resume();
                        }
                    }else{
                        next();
                    }
                }else{
                  pause();
                }
            }

            //to release the busy check at the end.
            onActionSuccess(getTag());
        }
        @Override
        public String toString() {
            return "NextClass";
        }

    }


    /**
     * Mirror of NextTask that steps back with prevTrack, skips tracks that cannot be loaded with
     * previous(), and at the start of the playlist sends a USER stop.
     */
    public class PrevTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();

            if(isIdle()){
                deviceManager.getBrowserHelper().selectCurrentOrFirst();
                if(cmdSetAVTransportFromPlaylist()){
                    if(deviceManager.getBrowserHelper().getCurrent() != null){
                        cmdGetPositionInfoDelayed(100);
                        resume();
                    }
                }else{
                    previous();
                }
            }else{
                if(deviceManager.getBrowserHelper().prevTrack()){
                    if(cmdSetAVTransportFromPlaylist()){
                        if(isPlaying() || isPaused()){
                            cmdGetPositionInfoDelayed(100);
                            resume();
                        }
                    }else{
                        previous();
                    }
                }else{
                  pause();
                }
            }

            //to release the busy check at the end.
            onActionSuccess(getTag());
        }
        @Override
        public String toString() {
            return "PrevClass";
        }

    }

    /**
     * Sends a task that could not issue its action to the queue's retry with code -1, under the
     * same tag check as onActionFailure.
     */
    public final boolean checkTaskOrder(long id){
        return onActionFailure(id, -1);
    }
    //if id <= 0 any task can free the busy check
    public final boolean onActionFailure(long id, int code){
        // Returns the queue's retry result, or false when nothing is pending or the tag is older
        // than pendingTaskId.
        boolean result = false;
        if(pendingTaskId != null && (id <= 0 || id >= pendingTaskId)){
            result = taskQueue.retry(code, null);
        }else{
            Log.w(TAG, "(onActionFailure) Out of order tasks path");
        }
        return result;
    }

    //if id <= 0 any task can free the busy check
    public final void onActionSuccess(long id){
        // A tag passes when it is 0 or less, or at least pendingTaskId; older tags are logged and
        // ignored, so a late callback does not advance the queue. Example: with pendingTaskId 7,
        // tag 5 is ignored, while 7, 9 or the event tag 0 dispatch the next task.
        if(pendingTaskId != null && (id <= 0 || id >= pendingTaskId)){

            pendingTaskId = taskQueue.dispatchNext();

        }else{
            Log.w(TAG, "(onActionSuccess) Out of order tasks path");
        }
    }

    /**
     * Stops the renderer first and loads afterwards. A given item is played from outside the
     * playlist. Null reloads the playlist's current track: an INTERNAL stop when it should play,
     * and a USER stop when it should stay stopped, which lets updatePlayerSwState settle in
     * STOPPED.
     */
    @Override
    public void setItem(UPNPContentItem item, boolean autoPlay) {
        monitor = false;
        if(item != null){
            cmdStop(StopReason.INTERNAL, new SetTrackOutsidePlaylistTask(item, autoPlay));
        }else{
            cmdStop(autoPlay ? StopReason.INTERNAL : StopReason.USER, new SetTrackInsidePlaylistTask(autoPlay));
        }
    }


    /**
     * Full teardown: the tick and the watchdog are removed, every queued task cleared and the
     * subscription ended without the restart flag.
     */
    private void stopSubscriptionAndTimers(){
        mHandler.removeCallbacks(mTimeInfoRunnable);
        mHandler.removeCallbacks(mTimeoutRunnable);
        taskQueue.clearAll();
        stopSubscription(false);
    }

    public boolean isPlaying() {
        return swState == SwState.PLAYING;
    }

    public boolean isPaused() {
        return swState == SwState.PAUSED;
    }

    public boolean isIdle() {
        return swState == SwState.IDLE;
    }

    public boolean isStopped() {
        return swState == SwState.STOPPED;
    }

    /**
     * IDLE and STOPPED both read as STOPPED for listeners.
     */
    public static PlayerControl.PlayState swStateToTransportState(SwState state){
        PlayerControl.PlayState ret;
        switch (state) {

            case PAUSED:
                ret = PlayerControl.PlayState.PAUSED;
                break;
            case PLAYING:
                ret = PlayerControl.PlayState.PLAYING;
                break;
            case IDLE:
            case STOPPED:
            default:
                ret = PlayerControl.PlayState.STOPPED;
                break;
        }
        return ret;
    }

    /**
     * Maps the renderer's HwState to a PlayState; UNKNOWN falls into the default and reads as
     * STOPPED.
     */
    public PlayerControl.PlayState hwStateToSwState(HwState state){
        PlayerControl.PlayState ret;
        switch (state) {

            case PLAYING:
                ret = PlayerControl.PlayState.PLAYING;
                break;
            case PAUSED:
                ret = PlayerControl.PlayState.PAUSED;
                break;
            case STOPPED:
            default:
                ret = PlayerControl.PlayState.STOPPED;
                break;
        }
        return ret;
    }

    /**
     * Sends Stop, not Pause, with a USER reason; the follow-up task only logs and releases the
     * queue. pausePlayback is the path that sends the Pause action.
     */
    @Override
    public void pause() {
        cmdStop(StopReason.USER, new RetryTask() {

            @Override
            public void run() {
                Log.i(TAG, "(cmdStop) user");
                super.run();

                // to trigger the busy check release for the end.
                onActionSuccess(getTag());
            }

            @Override
            public String toString() {
                return "cmdStop";
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) return true;
                if (other == null) return false;
                if (getClass() != other.getClass()) return false;
                return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
            }

            @Override
            public PlayerControl getPlayer() {
                return ActiveConnector.this;
            }
        });
    }

    // Stop with reason USER, as pause() sends it.
    @Override
    public void stopPlayback() {
        pause();
    }

    /**
     * Returns silently when the renderer lacks Pause. cancelTask is given a fresh PauseTask, which
     * equals every PauseTask of this connector, and no new one is added while one is current;
     * resume, seek, refreshPlaylist and the info queries below use the same pattern.
     */
    @Override
    public void pausePlayback() {
        Service service = findServiceWithAction("Pause");
        if(service == null)return;
        monitor = false;

        RetryTask pauseTask = new PauseTask();
        taskQueue.cancelTask(pauseTask);
        if(!taskQueue.isCurrent(pauseTask)){
            taskQueue.add(pauseTask, false);
        }
        pendingTaskId = taskQueue.dispatchStart();
    }

    /**
     * Sends Play through the queue; returns without effect when the renderer lacks the Play
     * action.
     */
    @Override
    public void resume() {
        Log.i(TAG, "(cmdPlay)");
        Service service = findServiceWithAction("Play");
        if(service == null)return;
        monitor = false;

        RetryTask playTask = new PlayTask();
        taskQueue.cancelTask(playTask);
        if(!taskQueue.isCurrent(playTask)){
            taskQueue.add(playTask, false);
        }
        pendingTaskId = taskQueue.dispatchStart();
    }

    /**
     * Seeks only when at least 10 s remain and the target lies 10 s or more before the end;
     * otherwise returns false and queues nothing. Example: elapsed 60 and remaining 180 give a 240
     * s track, so targets up to 230 are accepted and 235 is refused.
     */
    @Override
    public boolean seek(long time) {
        Log.i(TAG, "(cmdSeek)");
        Service service = findServiceWithAction("Seek");
        if(service == null)return false;
        monitor = false;
        if((remainingSeconds >= 10 && time <= remainingSeconds + elapsedSeconds - 10)){
            RetryTask seekTask = new SeekTask(new Duration().setSeconds(time).formatWithStyle(1));
            taskQueue.cancelTask(seekTask);
            if(!taskQueue.isCurrent(seekTask)){
                taskQueue.add(seekTask, false);
            }
            pendingTaskId = taskQueue.dispatchStart();
            return true;
        }
        return false;
    }


    /**
     * Queues one InitPlaylistTask so the playlist is matched against the renderer again.
     */
    @Override
    public void refreshPlaylist() {

        Log.i(TAG, "(initFromPlaylistIfNeeded)");

        RetryTask initPlaylistTask = new InitPlaylistTask();
        taskQueue.cancelTask(initPlaylistTask);
        if(!taskQueue.isCurrent(initPlaylistTask)){
            taskQueue.add(initPlaylistTask, false);
        }
        pendingTaskId = taskQueue.dispatchStart();

    }

    /**
     * Does nothing while a subscription is connected. Once the AVTransport service offers
     * GetTransportInfo and GetPositionInfo it resets the hardware state, which queues both
     * queries, ends any old subscription with the restart flag, then queues a 500 ms delay, the
     * subscription start, a 1 s delay and the playlist init. Without those actions it tries again
     * a second later.
     */
    @Override
    public void start() {
        Log.i(TAG, "(start)");
        if(subscription != null && subscription.isConnected()){
            return;
        }
        // The current item is forgotten so that the first position or media info after the new
        // subscription sets it afresh.
        currentItem = null;
        Service service = findAVTransportService();
        if(service != null && service.getAction("GetTransportInfo") != null
                && service.getAction("GetPositionInfo") != null){
            mHandler.removeCallbacks(startSubscriptionRunnable);
            updatePlayerHwState(HwReason.INIT);
            stopSubscription(true);
            long delayId = taskQueue.add(new DelayTask(500), false);
            taskQueue.add(new StartSubscriptionTask().setTag(delayId), false);
            taskQueue.add(new DelayTask(1000).setTag(delayId), false);
            taskQueue.add(new InitPlaylistTask(), false);
            pendingTaskId = taskQueue.dispatchStart();
            return;
        }
        mHandler.postDelayed(startSubscriptionRunnable, 1000);
    }

    @Override
    public void stop() {
        stopSubscriptionAndTimers();
    }


    //start the subscription right now, if udn not ready return false
    public final boolean startSubscription(boolean restart){
        Log.i(TAG, "(startSubscription) Try to start.");
        // Returns true only when the subscription was handed to the control point without an
        // exception; a missing service or one without actions leaves the subscription field as it
        // was.
        boolean result = false;
        Service service = findAVTransportService();

        if(service != null && service.hasActions()){
            // Each subscription callback posts its work to mHandler instead of acting in place.
            subscription = new AvTransportSubscription(service) {
                @Override
                public void onAction(SubscriptionAction action) {
                    Log.i(logTag, "(onSubscriptionAction) Action: " + action);
                    // SUBSCRIBE calls start() again a second later; start returns at once if the
                    // subscription is connected by then.
                    if(action == SubscriptionAction.SUBSCRIBE){
                        mHandler.postDelayed(startSubscriptionRunnable, 1000);
                    }else if(action == SubscriptionAction.RESTART){
                        mHandler.post(restartSubscriptionRunnable);
                    }else if(action == SubscriptionAction.UNSUBSCRIBE){
                        mHandler.post(stopSubscriptionRunnable);
                    }
                }

                @Override
                public void onEventValues(final int instanceId, final EventedValue[] values){
                    // Only AVTransport instance 0 is followed, the same instance id every action
                    // in this class uses.
                    if(instanceId != 0)return;
                    // Any event shows the renderer is responding, so the pending watchdog is
                    // removed.
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    AVTransportVariable.CurrentTrack currentTrack = (AVTransportVariable.CurrentTrack) findEventedValue(values, AVTransportVariable.CurrentTrack.class);
                    AVTransportVariable.CurrentTrackDuration currentTrackDuration = (AVTransportVariable.CurrentTrackDuration) findEventedValue(values, AVTransportVariable.CurrentTrackDuration.class);
                    AVTransportVariable.CurrentTrackMetaData currentTrackMetaData = (AVTransportVariable.CurrentTrackMetaData) findEventedValue(values, AVTransportVariable.CurrentTrackMetaData.class);
                    AVTransportVariable.CurrentTrackURI currentTrackURI = (AVTransportVariable.CurrentTrackURI) findEventedValue(values, AVTransportVariable.CurrentTrackURI.class);
                    AVTransportVariable.RelativeTimePosition relativeTimePosition = (AVTransportVariable.RelativeTimePosition) findEventedValue(values, AVTransportVariable.RelativeTimePosition.class);
                    AVTransportVariable.AbsoluteTimePosition absoluteTimePosition = (AVTransportVariable.AbsoluteTimePosition) findEventedValue(values, AVTransportVariable.AbsoluteTimePosition.class);
                    PositionInfo newPositionInfo = null;
                    // A PositionInfo is built only when some position variable is present. Each
                    // missing field falls back to the cached positionInfo, or to 0 and 00:00:00
                    // when there is none.
                    if ((currentTrack != null) || (currentTrackDuration != null) || (currentTrackMetaData != null) || (currentTrackURI != null) || (absoluteTimePosition != null) || (relativeTimePosition != null)) {
                        long track = 0;
                        String trackDuration = "00:00:00";
                        String trackMetaData = null;
                        String trackURI = null;
                        String relTime = "00:00:00";
                        String absTime = "00:00:00";

                        if (currentTrack != null && currentTrack.getValue() != null) {
                            track = currentTrack.getValue().getValue().longValue();
                        } else if (positionInfo != null && positionInfo.getTrack() != null) {
                            track = positionInfo.getTrack().getValue().longValue();
                        }

                        // An unparsable duration is printed and leaves 00:00:00; the same holds
                        // for the relative and absolute times below.
                        if (currentTrackDuration != null) {
                            try {
                                final Duration duration = Duration.parse(currentTrackDuration.getValue());
                                trackDuration = duration.format();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (positionInfo != null) {
                            trackDuration = positionInfo.getTrackDuration();
                        }

                        if (currentTrackMetaData != null) {
                            trackMetaData = currentTrackMetaData.getValue();
                        } else if (positionInfo != null) {
                            trackMetaData = positionInfo.getTrackMetaData();
                        }

                        if (currentTrackURI != null && currentTrackURI.getValue() != null) {
                            trackURI = currentTrackURI.getValue().toString();
                        } else if (positionInfo != null) {
                            trackURI = positionInfo.getTrackURI();
                        }

                        if (relativeTimePosition != null) {
                            try {
                                final Duration duration_p = Duration.parse(relativeTimePosition.getValue());
                                relTime = duration_p.format();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (positionInfo == null || trackDuration.equalsIgnoreCase(positionInfo.getTrackDuration())) {
                            if (elapsedSeconds > 0) {
                                relTime = ModelUtil.toTimeString(elapsedSeconds);
                            } else if (positionInfo != null) {
                                relTime = positionInfo.getRelTime();
                            }
                        }

                        if (absoluteTimePosition != null) {
                            try {
                                final Duration duration_a = Duration.parse(absoluteTimePosition.getValue());
                                absTime = duration_a.format();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (positionInfo != null) {
                            absTime = positionInfo.getAbsTime();
                        }
                        // Integer.MAX_VALUE fills the two counter fields that the event does not
                        // carry.
                        newPositionInfo = new PositionInfo(track, trackDuration, trackMetaData, trackURI, relTime, absTime, Integer.MAX_VALUE, Integer.MAX_VALUE);
                    }
                    AVTransportVariable.TransportState currentTransportState = (AVTransportVariable.TransportState) findEventedValue(values, AVTransportVariable.TransportState.class);
                    AVTransportVariable.TransportStatus currentTransportStatus = (AVTransportVariable.TransportStatus) findEventedValue(values, AVTransportVariable.TransportStatus.class);
                    AVTransportVariable.TransportPlaySpeed currentSpeed = (AVTransportVariable.TransportPlaySpeed) findEventedValue(values, AVTransportVariable.TransportPlaySpeed.class);
                    TransportInfo newTransportInfo = null;

                    // A missing state becomes TRANSITIONING, so a status- or speed-only event ends
                    // in setTransportState's CHANGING branch, which queries GetTransportInfo.
                    if (currentTransportState != null || currentTransportStatus != null || currentSpeed != null) {
                        newTransportInfo = new TransportInfo(
                                currentTransportState != null ? currentTransportState.getValue() : TransportState.TRANSITIONING,
                                currentTransportStatus != null ? currentTransportStatus.getValue() : null,
                                currentSpeed != null ? currentSpeed.getValue() : null);
                    }

                    final PositionInfo posForUi = newPositionInfo;
                    final TransportInfo transportForUi = newTransportInfo;

                    // The built values are handed to onUILastChangeEvent on the main looper, where
                    // the queue and the timers are also touched.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onUILastChangeEvent(posForUi, transportForUi);
                        }
                    });
                }
            };

            try{
                if(restart)subscription.setNoStartAction();
                // A null control point makes execute throw; the catch prints it and the method
                // returns false.
                getControlPoint3().execute(subscription);
                result = true;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    //restart everything
    public void subscriptionRestart(){
        Log.i(TAG, "(subscriptionRestart)");

        // Unlike restartSubscription this keeps the queue: the old subscription is ended with the
        // restart flag, then a 1 s delay and a restarting StartSubscriptionTask tagged with the
        // delay's id are queued.
        stopSubscription(true);

        //be sure that the cancellation is done and no action is still pending
        long taskId1  = taskQueue.add(new DelayTask(1000), true);

        taskQueue.add(new StartSubscriptionTask(true).setTag(taskId1), false);

        pendingTaskId = taskQueue.dispatchStart();

    }

    /**
     * Clears timers, queue and subscription, then lets start() rebuild everything a second later.
     */
    public void restartSubscription(){
        stopSubscriptionAndTimers();
        mHandler.postDelayed(startSubscriptionRunnable, 1000);
    }


    /**
     * Queue step that calls startSubscription; a failure goes to the queue's retry through
     * checkTaskOrder, success releases the queue. Its configure receives
     * restartSubscriptionRunnable.
     */
    public class StartSubscriptionTask extends RetryTask{
        @Override
        public PlayerControl getPlayer() {
            return ActiveConnector.this;
        }
        public boolean restart;

        public StartSubscriptionTask(){
            this(false);
        }

        public StartSubscriptionTask(boolean restart){
            this.restart = restart;
            configure(3, false, 1000, restartSubscriptionRunnable);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (getClass() != other.getClass()) return false;
            return getPlayer().equals(((PlayerControl.Task) other).getPlayer());
        }

        @Override
        public void run() {
            super.run();

            if (!startSubscription(restart)) {
                checkTaskOrder(getTag());
            } else {
                onActionSuccess(getTag());
            }
        }

        @Override
        public String toString() {
            return "SubscriptionStartClass";
        }
    }

    /**
     * Ends the subscription only when the UPnP router is enabled; any exception while checking
     * counts as the network being down. While down, the subscription stays referenced and only its
     * state is reset, so a later call can still end it.
     */
    public final void stopSubscription(boolean restart){
        Log.i(TAG, "(stopSubscription) Try to stop. " + subscription);

        if(subscription != null){
            boolean networkUp = true;
            try {
              networkUp = subscription.getControlPoint().getProtocolFactory().getUpnpService().getRouter().isEnabled();
            } catch (Exception ex) {
              networkUp = false;
            }
            if (networkUp) {
              final AvTransportSubscription toEnd = subscription;
              final boolean restartCopy = restart;
              // end() runs on the control point's sync protocol executor, not on the caller's
              // thread, with setNoStopAction first when restarting; the field is cleared at once
              // so a new subscription can be built before the old one has ended.
              subscription.getControlPoint().getConfiguration().getSyncProtocolExecutorService().execute(() -> {
                if (restartCopy) {
                  toEnd.setNoStopAction();
                }
                toEnd.end();
              });
              subscription = null;
            } else {
              Log.i(TAG, "(stopSubscription) Cannot stop because the network is down. Try later.");
              subscription.resetState();
            }
        }
    }

    /**
     * Stops the renderer with an INTERNAL reason and lets NextTask pick the following track.
     */
    @Override
    public void next() {
        Log.i(TAG, "(cmdNext)");
        monitor = false;
        cmdStop(StopReason.INTERNAL, new NextTask());
    }

    @Override
    public void previous() {
        Log.i(TAG, "(cmdPrev)");
        monitor = false;
        cmdStop(StopReason.INTERNAL, new PrevTask());
    }

    /**
     * Looks up the AVTransport service on the selected device; null while no device is selected.
     */
    public Service findAVTransportService() {
        if(deviceManager.getDevice() != null){
            return deviceManager.getDevice().findService(new UDAServiceType("AVTransport"));
        }else{
            return null;
        }
    }

    /**
     * Null when the UPnP service is not available; every caller executes inside a try block that
     * catches the resulting exception.
     */
    public ControlPoint getControlPoint3() {
      return deviceManager.getUpnpService() == null ? null : deviceManager.getUpnpService().getControlPoint();
    }

    /**
     * Every action helper checks here first; a missing service, a service without actions or a
     * missing action is logged and gives null.
     */
    public final Service findServiceWithAction(String actionName){
        Service service = findAVTransportService();
        if (service == null) {
            Log.e(TAG, "Strange... No service?");
            return null;
        }
        if (!service.hasActions()) {
            Log.e(TAG, "Strange... Service without actions?");
            return null;
        }
        if (service.getAction(actionName) == null) {
            Log.e(TAG, "Strange... Service without " + actionName + " action?");
            return null;
        }
        return service;
    }

    public final boolean playAction(final long taskId){
        Log.i(TAG, "(playAction) New task");
        boolean result = false;


        Service service = findServiceWithAction("Play");
        if (service == null)
            return false;

        // An Torlenia item whose owning device is not fully hydrated is not played; the queue is
        // released and false returned.
        if(currentItem !=null && UPNPContentItem.IDType.isTorlenia(currentItem.getIDType())){
            TorleniaDevice device = deviceManager.findOwner(currentItem);
            if(device == null || !device.isFullyHydrated()){
                //to release the busy check at the end.
                onActionSuccess(taskId);
                return result;
            }
        }

        // Play gets a 20 s watchdog, as Pause and SetNextAVTransportURI do, against 2 s for Stop
        // and Seek.
        PlayCallback playCallback = new PlayCallback(ActiveConnector.this, new UnsignedIntegerFourBytes(0), service, taskId);
        try{
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.postDelayed(mTimeoutRunnable, 20000);
            getControlPoint3().execute(playCallback);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true once Stop is handed to the control point; StopTask queues the whole stop
     * sequence on that result.
     */
    public final boolean stopAction(final long taskId){
        Log.i(TAG, "(stopAction) New task");
        boolean result = false;


        Service service = findServiceWithAction("Stop");
        if (service == null)
            return false;

        StopCallback stopCallback = new StopCallback(ActiveConnector.this, new UnsignedIntegerFourBytes(0), service, taskId);
        try{
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.postDelayed(mTimeoutRunnable, 2000);
            getControlPoint3().execute(stopCallback);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    public final boolean seekAction(final long taskId, final String position){
        Log.i(TAG, "(seekAction) New task: " + position);
        boolean result = false;


        Service service = findServiceWithAction("Seek");
        if (service == null)
            return false;

        SeekCallback seekCallback = new SeekCallback(ActiveConnector.this, new UnsignedIntegerFourBytes(0), service, position, taskId);
        try{
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.postDelayed(mTimeoutRunnable, 2000);
            getControlPoint3().execute(seekCallback);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }



    /**
     * Same shape as playAction without the Torlenia check; the watchdog gets 20 s.
     */
    public final boolean pauseAction(final long taskId){
        Log.i(TAG, "(pauseAction) New task");
        boolean result = false;


        Service service = findServiceWithAction("Pause");
        if (service == null)
            return false;

        PauseCallback pauseCallback = new PauseCallback(ActiveConnector.this, new UnsignedIntegerFourBytes(0), service, taskId);
        try{
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.postDelayed(mTimeoutRunnable, 20000);
            getControlPoint3().execute(pauseCallback);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }


    /**
     * The info queries arm no watchdog, unlike the transport commands above.
     */
    public final boolean getTransportInfoAction(final long taskId){
        Log.i(TAG, "(getTransportInfoAction) New task");
        boolean result = false;


        Service service = findServiceWithAction("GetTransportInfo");
        if (service == null)
            return false;

        GetTransportInfoCallback getTransportInfoCallback = new GetTransportInfoCallback(ActiveConnector.this, new UnsignedIntegerFourBytes(0), service, taskId);
        try{
            getControlPoint3().execute(getTransportInfoCallback);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    public final boolean getMediaInfoAction(final long taskId){
        Log.i(TAG, "(getMediaInfoAction) New task");
        boolean result = false;


        Service service = findServiceWithAction("GetMediaInfo");
        if (service == null)
            return false;

        GetMediaInfoCallback getMediaInfoCallback = new GetMediaInfoCallback(ActiveConnector.this, new UnsignedIntegerFourBytes(0), service, taskId);
        try{
            getControlPoint3().execute(getMediaInfoCallback);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    public final boolean getPositionInfoAction(final long taskId){
        Log.i(TAG, "(getPositionInfoAction) New task");
        boolean result = false;


        Service service = findServiceWithAction("GetPositionInfo");
        if (service == null)
            return false;


        // Once the action is known unsupported, the queue is released on the next handler turn and
        // true returned, so polls keep the queue moving without renderer traffic.
        if(!mPositionInfoSupported){
            mHandler.post(new Runnable(){

                @Override
                public void run() {
                    onActionSuccess(taskId);
                }

            });
            return true;
        }
        GetPositionInfoCallback getPositionInfoCallback = new GetPositionInfoCallback(ActiveConnector.this, new UnsignedIntegerFourBytes(0), service, taskId);
        try{
            getControlPoint3().execute(getPositionInfoCallback);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Runs on the thread started by SetAVTransportUriTask. UPnP items send their URI mapped
     * through the container filter. A null item, or a type that is neither UPnP nor Torlenia,
     * leaves uri null and returns false without building a callback.
     */
    public final boolean setAVTransportUriAction(final long taskId, final UPNPContentItem contentItem){
        Log.i(TAG, "(setAVTransportURIAction) New task: " + (contentItem != null ? contentItem.getUri() : null));
        boolean result = false;


        Service service = findServiceWithAction("SetAVTransportURI");
        if (service == null)
            return false;

        String uri = null;
        String metadata = null;
        ContentFilter filter = null;

        if(contentItem != null){
            if(UPNPContentItem.IDType.isUPnP(contentItem.getIDType())){
                filter = deviceManager.findContainer(contentItem);
                uri = contentItem.getUriMapped(filter);
                metadata = contentItem.getMetadata(filter, 122880);
            }else if(UPNPContentItem.IDType.isTorlenia(contentItem.getIDType())){
                filter = deviceManager.findContainer(contentItem);
                // For Torlenia items, the URI sent is the item's custom title. Metadata is capped
                // at 122880 for both kinds.
                uri = contentItem.getCustomTitle();
                metadata = contentItem.getMetadata(filter, 122880);
            }
        }

        if(uri == null){
            return false;
        }

        SetAvTransportUriCallback setAvTransportUriCallback = new SetAvTransportUriCallback(ActiveConnector.this, new UnsignedIntegerFourBytes(0), service, uri, metadata, uri, contentItem, taskId);
        try{
            getControlPoint3().execute(setAvTransportUriCallback);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Unlike setAVTransportUriAction, a null URI still goes into the callback, and the 20 s
     * watchdog is armed only for a real item.
     */
    public final boolean setNextAVTransportUriAction(final long taskId, final UPNPContentItem contentItem){
        Log.i(TAG, "(setNextAVTransportURIAction) New task: " + (contentItem != null ? contentItem.getUri() : null));
        boolean result = false;

        Service service = findServiceWithAction("SetNextAVTransportURI");
        if (service == null)
            return false;

        String uri = null;
        String metadata = null;
        ContentFilter filter = null;
        if(contentItem != null){

            if(UPNPContentItem.IDType.isUPnP(contentItem.getIDType())){
                filter = deviceManager.findContainer(contentItem);
                uri = contentItem.getUriMapped(filter);
                metadata = contentItem.getMetadata(filter, 122880);
            }else if(UPNPContentItem.IDType.isTorlenia(contentItem.getIDType())){
                filter = deviceManager.findContainer(contentItem);
                uri = contentItem.getCustomTitle();
                metadata = contentItem.getMetadata(filter, 122880);
            }
        }

        SetNextAvTransportUriCallback setNextAvTransportUriCallback = new SetNextAvTransportUriCallback(ActiveConnector.this, new UnsignedIntegerFourBytes(0), service, uri, metadata, uri, taskId);

        try{
            mHandler.removeCallbacks(mTimeoutRunnable);
            if(contentItem != null){
                mHandler.postDelayed(mTimeoutRunnable, 20000);
            }
            getControlPoint3().execute(setNextAvTransportUriCallback);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Picks a resource quality before mapping the URL: LOW when the owner's identity server is
     * enabled, HIGH when it exists but is disabled, and no change when there is none. Radio items
     * pass through setQualityFallback with the manager's entries, other items through
     * setPreferredQuality.
     */
    public final boolean getTorleniaRealUrlAction(final long taskId, final UPNPContentItem item){
        Log.i(TAG, "(getTorleniaRealURLAction) New task: " + (item != null ? item.getUri() : null));
        boolean result = false;

        if(item == null)return false;
        Service service = deviceManager.findService(item);
        if (service == null)
            return false;

        if(service.getAction("Request") == null){
            return false;
        }

        // The owner of a Torlenia item's service is cast to TorleniaDevice; the same owner must be
        // fully hydrated for cmdSetAVTransportUri or cmdSetNextAVTransportUri to queue this step.
        final TorleniaDevice torleniaDevice = (TorleniaDevice)service.getDevice();
        if(torleniaDevice.getIdentity().getServer() != null){
            UPNPContentItem.ResourceQuality preferred = UPNPContentItem.ResourceQuality.HIGH;
            if(torleniaDevice.getIdentity().getServer().isEnabled()){
                preferred = UPNPContentItem.ResourceQuality.LOW;
            }

            if(UPNPContentItem.IDType.isRadio(item.getIDType())){
                item.setQualityFallback(preferred, deviceManager.getEntries());
            }else{
                item.setPreferredQuality(preferred);
            }

        }

        String realUri = item.getUriMapped(deviceManager.findContainer(item));
        TorleniaRealUrlCallback torleniaRealUrlCallback = new TorleniaRealUrlCallback(ActiveConnector.this, service, realUri, item, taskId);

        try{
            getControlPoint3().execute(torleniaRealUrlCallback);
            result = true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public long getRemainingTime(){

          if(positionInfo != null){
              return remainingSeconds;
          }else{
              return 0;
          }

    }

    @Override
    public long getPosition(){
        if(positionInfo != null){
            return elapsedSeconds;
        }else{
            return 0;
        }
    }

    @Override
    public void removeListener(PlayerControl.PlayerListener listener){
        listeners.remove(listener);
    }

    /**
     * Rebuilds the item from the renderer's URI and metadata and, when a known device matches its
     * id type, binds it to that device's udn. Any exception leaves item null, which clears
     * currentItem. Returns the item it replaced.
     */
    public final UPNPContentItem setItemFromUri(String currentUri, String metaData){

        UPNPContentItem item = null;
        try{
            item = new UPNPContentItem(currentUri, metaData);
            // an item of a local device is bound to that device's udn
            Device device = deviceManager.findDevice(item.getIDType());
            if(device != null){
                String udn = device.getIdentity().getUdn().toString();
                item = new UPNPContentItem(item.getDidlObject(), item.getIDType(), udn);
            }
        }catch(Exception e){
        }

        return swapCurrentItem(item);

    }

    /**
     * A null MediaInfo clears the current item; returns the replaced one.
     */
    public UPNPContentItem setItemFromMediaInfo(final MediaInfo mediaInfo){
        UPNPContentItem old = null;
        if(mediaInfo == null){
            old = swapCurrentItem(null);
        }else{
            old = setItemFromUri(mediaInfo.getCurrentURI(), mediaInfo.getCurrentURIMetaData());
        }

        return old;

    }

    /**
     * A null PositionInfo clears the current item; returns the replaced one, which
     * SetPositionInfoTask compares with the new.
     */
    public UPNPContentItem setItemFromPositionInfo(final PositionInfo positionInfo){
        UPNPContentItem old = null;
        if(positionInfo == null){
            old = swapCurrentItem(null);
        }else{
            old = setItemFromUri(positionInfo.getTrackURI(), positionInfo.getTrackMetaData());
        }

        return old;

    }

    /**
     * NO_MEDIA_PRESENT counts as STOPPED; TRANSITIONING and the other states go to CHANGING, which
     * asks the renderer again; null is only logged.
     */
    public void setTransportState(TransportState newState){
        if(newState == null){
            Log.i(TAG, "(setTransportState) New state event: UNKNOWN");
            return;
        }
        Log.i(TAG, "(setTransportState) HwState: " + hwState + ", NewState: " + newState);
        switch (newState) {
            case PLAYING:
                updatePlayerHwState(HwReason.PLAYING);
                break;
            case PAUSED_PLAYBACK:
                updatePlayerHwState(HwReason.PAUSED);
                break;
            case STOPPED:
                updatePlayerHwState(HwReason.STOPPED);
                break;
            case NO_MEDIA_PRESENT:
                updatePlayerHwState(HwReason.STOPPED);
                break;
            default:
                Log.w(TAG, "(setTransportState) Dunno what to do with this state");
                updatePlayerHwState(HwReason.CHANGING);
                break;
        }


    }



    /**
     * Turns a HwReason into HwState and calls updatePlayerSwState when the state changed or a stop
     * reason must be passed on; the software event is INIT when the new state is UNKNOWN and
     * REFRESH otherwise.
     */
    public final void updatePlayerHwState(HwReason reason){
        Log.i(TAG, "(updatePlayerHwState) HWState: " + hwState + ", Reason: " + reason);
        HwState oldHwState = hwState;
        boolean propagateHwChange = false;

        switch(reason){
        case INIT:
            // INIT forgets any stop in progress, drops queued work, queues fresh transport and
            // position queries and propagates even when the state was already UNKNOWN.
            stopReason = StopReason.NONE;
            //cleaning up the queue from previous tasks
            taskQueue.clearTasks(pendingTaskId != null && pendingTaskId.longValue() != 0L);
            //reset player state
            taskQueue.add(new GetTransportInfoTask(), false);
            taskQueue.add(new GetPositionInfoTask(), false);
            pendingTaskId = taskQueue.dispatchStart();
            hwState = HwState.UNKNOWN;
            propagateHwChange = true;
            break;
        case CHANGING:
            // CHANGING leaves hwState as it is; the transport query carries pendingTaskId as its
            // tag.
            cmdGetTransportInfo(pendingTaskId);
            break;
        case STOPPED:
            // A STOPPED report with no stop of ours in flight, while current and next items are
            // both UPnP, is marked as a UPNP stop and clears queued work, so updatePlayerSwState
            // gives up control instead of advancing. With a missing or non-UPnP next item the
            // reason stays NONE and a playing session calls next(). Example: current and next
            // UPnP, PLAYING then STOPPED, gives UPNP and resetToIdle.
            if(!HwState.STOPPED.equals(hwState) && stopReason == StopReason.NONE){
                UPNPContentItem nextItem = deviceManager.getBrowserHelper().getNext();
                boolean isCurrentUpnp = currentItem != null && UPNPContentItem.IDType.isUPnP(currentItem.getIDType());

                if (nextItem != null && UPNPContentItem.IDType.isUPnP(nextItem.getIDType()) && isCurrentUpnp) {
                  stopReason = StopReason.UPNP;
                  //cleaning up the queue from previous tasks
                  taskQueue.clearTasks(pendingTaskId != null && pendingTaskId.longValue() != 0L);
                }

            }
            // A pending stop reason is propagated even when the renderer was already STOPPED, so
            // the software machine still consumes it and StopCheckTask can end.
            propagateHwChange = !StopReason.NONE.equals(stopReason);
            hwState = HwState.STOPPED;
            break;
        case PLAYING:
            hwState = HwState.PLAYING;
            break;
        case PAUSED:
            hwState = HwState.PAUSED;
            break;
        }

        if((!hwState.equals(oldHwState)) | propagateHwChange){
            SwEvent swReason = HwState.UNKNOWN.equals(hwState) ? SwEvent.INIT : SwEvent.REFRESH;
            updatePlayerSwState(swReason, SwSource.HW);
        }


    }

    /**
     * Gives up control: the playlist index and the shown track are cleared and monitor mode
     * resumes.
     */
    private void resetToIdle(){
        deviceManager.getBrowserHelper().resetIndex();
        notifyTrackChanged(null);
        monitor = true;
        swState = SwState.IDLE;
    }

    /**
     * Software state machine keyed by the previous SwState and the current HwState. It acts only
     * when no stop is in flight or the renderer has reached STOPPED, and each time it acts it
     * resets stopReason to NONE. Listeners hear the new PlayState whenever SwState changed.
     */
    public final void updatePlayerSwState(SwEvent swEvent, SwSource swSource){
        Log.i(TAG, "(updatePlayerSwState) HW state: " + hwState + ", SW state: " + swState + ", Reason: " + swEvent + ", Source: " + swSource + ", UserStop: " + stopReason + ", Monitor: " + monitor);

        // INIT forces IDLE and monitor mode and forgets the expected item; the shown track is
        // cleared only when the controller had been driving.
        if(swEvent == SwEvent.INIT){
            swState = SwState.IDLE;
            if(!monitor){
                deviceManager.getBrowserHelper().resetIndex();
                notifyTrackChanged(null);
            }
            monitor = true;
            expectedItem = null;
        }
        SwState oldState = swState;

        // While a Stop is in flight and the renderer still reports playing or paused, nothing
        // happens here and stopReason is kept for the later STOPPED report.
        if(stopReason == StopReason.NONE || hwState == HwState.STOPPED){
            switch (oldState) {
                case IDLE:
                    // From IDLE the controller takes over only when monitor is false. On STOPPED,
                    // unless the stop was INTERNAL or a radio item is current, the playlist's
                    // current or first track is loaded; on PLAYING or PAUSED the next UPnP item is
                    // queued. UNKNOWN hands back to monitor mode, and a position poll follows
                    // whenever control was taken.
                    if(!monitor){
                        switch (hwState) {
                            case STOPPED:
                                if(stopReason != StopReason.INTERNAL){
                                    if(currentItem == null || !UPNPContentItem.IDType.isRadio(currentItem.getIDType())){
                                        deviceManager.getBrowserHelper().selectCurrentOrFirst();
                                        cmdSetAVTransportFromPlaylist();
                                    }
                                }
                                swState = SwState.STOPPED;
                                break;
                            case PLAYING:
                                cmdSetNextFromPlaylist(UPNPContentItem.IDType.UPNP);
                                swState = SwState.PLAYING;
                                break;
                            case PAUSED:
                                cmdSetNextFromPlaylist(UPNPContentItem.IDType.UPNP);
                                swState = SwState.PAUSED;
                                break;
                            default:
                                monitor = true;
                                break;
                        }
                        if(!monitor){
                            schedulePositionInfoNow();
                        }
                    }else if(SwEvent.REFRESH.equals(swEvent) && SwSource.HW.equals(swSource)){
                        //in monitor mode only propagate the hardware state
                        notifyStateChanged(hwStateToSwState(hwState));
                    }
                    break;

                // From STOPPED the state follows the renderer, polling position on PLAYING or
                // PAUSED; UNKNOWN gives up control.
                case STOPPED:
                    switch (hwState) {
                        case STOPPED:
                            swState = SwState.STOPPED;
                            break;
                        case PLAYING:
                            schedulePositionInfoNow();
                            cmdSetNextFromPlaylist(UPNPContentItem.IDType.UPNP);
                            swState = SwState.PLAYING;
                            break;
                        case PAUSED:
                            schedulePositionInfoNow();
                            swState = SwState.PAUSED;
                            break;
                        default:
                            resetToIdle();
                            break;
                    }
                    break;

                case PLAYING:
                    switch (hwState) {
                        case STOPPED:
                            // A renderer stop while playing is read by its reason: NONE is the end
                            // of a track and advances, USER settles in STOPPED, INTERNAL waits for
                            // the follow-up task queued with that stop, and UPNP gives up control.
                            switch (stopReason) {
                                case NONE:
                                    next();
                                    break;
                                case USER:
                                    swState = SwState.STOPPED;
                                    schedulePositionInfoNow();
                                    break;
                                case INTERNAL:
                                    break;
                                case UPNP:
                                default:
                                    resetToIdle();
                                    schedulePositionInfoNow();
                                    break;
                            }
                            break;
                        case PLAYING:
                            // NEW_TRACK means the renderer moved on to the queued next item: the
                            // playlist index follows, the counted position restarts at zero, and
                            // the item after it is queued. A plain hardware refresh re-queues the
                            // next item.
                            if(swEvent == SwEvent.NEW_TRACK){
                                if(deviceManager.getBrowserHelper().nextTrack()){
                                    UPNPContentItem newItem = deviceManager.getBrowserHelper().getCurrent();
                                    if (newItem != null) {
                                        expectedItem = newItem;
                                        elapsedSeconds = 0;
                                        lastElapsedSeconds = 0;
                                        positionInfo.setRelTime("00:00:00");
                                        notifyTrackChanged(newItem);
                                    }
                                    cmdSetNextFromPlaylist(UPNPContentItem.IDType.UPNP);
                                }
                            }else if(swSource == SwSource.HW){
                                cmdSetNextFromPlaylist(UPNPContentItem.IDType.UPNP);
                            }
                            schedulePositionInfoNow();
                            break;
                        case PAUSED:
                            schedulePositionInfoNow();
                            swState = SwState.PAUSED;
                            break;
                        default:
                            resetToIdle();
                            break;
                    }
                    break;

                case PAUSED:
                    switch (hwState) {
                        case STOPPED:
                            switch (stopReason) {
                                // A stop with no reason while paused acts only on NEW_TRACK,
                                // giving up control; a PAUSED report with NEW_TRACK does the same.
                                case NONE:
                                    if(swEvent == SwEvent.NEW_TRACK){
                                        resetToIdle();
                                        schedulePositionInfoNow();
                                    }
                                    break;
                                case USER:
                                    swState = SwState.STOPPED;
                                    schedulePositionInfoNow();
                                    break;
                                case INTERNAL:
                                    break;
                                case UPNP:
                                default:
                                    resetToIdle();
                                    schedulePositionInfoNow();
                                    break;
                            }
                            break;
                        case PLAYING:
                            schedulePositionInfoNow();
                            cmdSetNextFromPlaylist(UPNPContentItem.IDType.UPNP);
                            swState = SwState.PLAYING;
                            break;
                        case PAUSED:
                            if(swEvent == SwEvent.NEW_TRACK){
                                resetToIdle();
                            }
                            break;
                        default:
                            resetToIdle();
                            break;
                    }
                    break;

                default:
                    Log.i(TAG, "(updatePlayerSwState) Unknown state");
                    resetToIdle();
                    break;
            }
            // Consuming the reason here is what ends the StopCheckTask rounds.
            stopReason = StopReason.NONE;
        }

        if(oldState != swState){
            notifyStateChanged(swStateToTransportState(swState));
        }
    }

    /**
     * Queues the playlist's next item only when its type matches idType; a null next item passes
     * and is queued as null. The UPnP calls thus leave a Torlenia next item to the near-end call
     * in setTimeInfo.
     */
    public final void cmdSetNextFromPlaylist(UPNPContentItem.IDType idType){
        UPNPContentItem item = deviceManager.getBrowserHelper().getNext();
        Log.i(TAG, "(cmdSetNextAVTransportFromPlaylist) Type: " + idType + ", item: " + (item != null ? item.getUri() : null));

        if(item != null && !item.getIDType().isEqualTo(idType)){
            return;
        }

        cmdSetNextAVTransportUri(item);
    }

    /**
     * Aligns the playlist with the renderer without sending anything to it. With no current item,
     * the playlist's current or first track becomes expected and control is taken; a radio item
     * only takes control; otherwise the playlist track matching the renderer's item is selected
     * and shown, and with no match monitoring continues.
     */
    private void cmdSetFromPlaylistIfRendererEmpty(){
        Log.i(TAG, "(cmdSetFromPlaylistIfRendererEmpty) Track Uri: " + (currentItem == null ? null : currentItem.getTitle()));
        final UPNPContentItem newItem;
        if (currentItem == null) {
            deviceManager.getBrowserHelper().selectCurrentOrFirst();
            monitor = false;
            newItem = deviceManager.getBrowserHelper().getCurrent();
            if (newItem != null) {
              expectedItem = newItem;
            }
        } else {
            if (UPNPContentItem.IDType.isRadio(currentItem.getIDType())) {
              monitor = false;
            } else {
              ContentFilter filterCurrent = deviceManager.findContainer(currentItem);
              newItem = deviceManager.getBrowserHelper().findMatchingTrack(currentItem,
                  filterCurrent);
              if (newItem != null) {
                deviceManager.getBrowserHelper().selectTrack(newItem);
                monitor = false;
                expectedItem = newItem;
                notifyTrackChanged(deviceManager.getBrowserHelper().getCurrent());
              }
            }
        }
    }

    @Override
    public long getDuration() {
        if(positionInfo != null){
            return positionInfo.getTrackDurationSeconds();
        }else{
            return 0;
        }
    }

    /**
     * Runs on the main looper for each event. Every task it queues carries tag 0, which
     * onActionSuccess accepts whatever is pending. An evented position replaces queued polls and
     * older evented positions; without one, an idle controller polls unless a poll is current, and
     * a transport event drops queued polls. An evented state replaces queued transport queries and
     * older evented states.
     */
    private void onUILastChangeEvent(final PositionInfo positionInfo,
        final TransportInfo transportInfo) {
        Log.i(TAG, "(onUILastChangeEvent) New event, PositionInfo: " + positionInfo + ", TransportInfo: " + transportInfo);

        RetryTask getPositionInfo = new GetPositionInfoTask();
        final Long eventTaskId = 0L;

        if(positionInfo != null){
            taskQueue.cancelTask(getPositionInfo.setTag(eventTaskId));
            RetryTask setPositionInfo = new SetPositionInfoTask(positionInfo, true).setTag(eventTaskId);
            taskQueue.cancelTask(setPositionInfo);
            taskQueue.add(setPositionInfo, true);
        }else if(isIdle()){
            if(!taskQueue.isCurrent(getPositionInfo)){
                taskQueue.cancelTask(getPositionInfo.setTag(eventTaskId));
                taskQueue.add(getPositionInfo, true);
            }
        }else{
            if(transportInfo != null){
                taskQueue.cancelTask(getPositionInfo.setTag(eventTaskId));

            }
        }

        if(transportInfo != null && transportInfo.getCurrentTransportState() != null){
            RetryTask getTransportInfo = new GetTransportInfoTask().setTag(eventTaskId);
            taskQueue.cancelTask(getTransportInfo);

            RetryTask setTransportInfo = new SetTransportInfoTask(transportInfo).setTag(eventTaskId);
            taskQueue.cancelTask(setTransportInfo);
            taskQueue.add(setTransportInfo, true);
        }

        pendingTaskId = taskQueue.dispatchStart();

    }

    /**
     * With first true it rebases the counter on a fresh position and checks for a stall; otherwise
     * it is the one-second tick, which counts only while playing and snaps the position while
     * stopped.
     */
    private void setTimeInfo(boolean first){
        if(first || mTimeValid){
            Log.i(TAG, "(setTimeInfo) First: " + first + ", StateHw: " + hwState + ", Elapsed: " + elapsedSeconds + ", Monitor: " + monitor);
        }
        // System.nanoTime is monotonic, so changes to the wall clock do not disturb the count.
        long nowMillis = System.nanoTime() / 1000000L;
        PositionInfo info = positionInfo;
        long elapsed = -1L;
        long duration;
        if(info != null){
            // -1 marks a duration or position that is unknown or could not be read.
            duration = -1L;
            try {
                duration = info.getTrackDurationSeconds();
            } catch (Exception e) {
            }
            try {
                elapsed = positionInfo.getTrackElapsedSeconds();
            } catch (Exception e) {
            }
        }else{
            duration = -1L;
        }
        mHandler.removeCallbacks(mTimeInfoRunnable);
        if(first){
            boolean reschedule;
            // A renderer reporting PLAYING at position 0 is re-polled every 700 ms; on the 21st
            // time the controller skips to the next track, or re-initialises when only monitoring,
            // and the tick is not restarted.
            if(hwState == HwState.PLAYING && elapsed == 0L){
                if(++mCounter > 20){
                    mCounter = 0;
                    if(!monitor){
                        cmdStop(StopReason.INTERNAL, new NextTask());
                    }else{
                        mHandler.post(new UpdatePlayerHwTask(HwReason.INIT));
                    }
                    reschedule = false;
                }else{
                    schedulePositionInfo(700, true);
                    reschedule = true;
                }
            }else{
                mCounter = 0;
                reschedule = true;
            }
            // The polled position is clamped to the duration. A zero duration with a positive
            // position counts as a stream and has no remaining time. Example: duration 245 and
            // position 250 give elapsed 245 and remaining 0.
            if(elapsed >= 0L){
                elapsedSeconds = elapsed;
                if(duration > 0L && elapsed > duration){
                    elapsedSeconds = duration;
                }
            }else{
                elapsedSeconds = 0L;
            }
            if(duration == 0L && elapsed > 0L){
                remainingSeconds = 0L;
            }else if(duration >= 0L){
                remainingSeconds = duration - elapsedSeconds;
            }else{
                remainingSeconds = 0L;
            }
            // time base the elapsed seconds are counted from
            elapsedMillis = nowMillis - elapsedSeconds * 1000L;
            mPositionPollCount = 0;
            mTimeValid = true;
            lastElapsedSeconds = elapsedSeconds;
            if(reschedule){
                mHandler.postDelayed(mTimeInfoRunnable, 1000L);
            }
        }else if(hwState == HwState.PLAYING){
            long drift;
            // Whole seconds since the time base are added and the next tick is shortened by the
            // leftover. Example: base 70,000 ms, elapsed 30 and now 101,020 give a drift of 1,020,
            // so elapsed becomes 31 and the next tick comes in 980 ms.
            for(drift = nowMillis - (elapsedMillis + elapsedSeconds * 1000L); drift >= 1000L; drift -= 1000L){
                elapsedSeconds += 1L;
            }
            boolean reschedule;
            // A stream is re-polled every 60 ticks, roughly once a minute.
            if(duration == 0L && elapsed > 0L){
                if(++mCounter >= 60){
                    mCounter = 0;
                    schedulePositionInfo(700, true);
                }
                mTimeValid = mPositionPollCount < 2;
                reschedule = true;
            }else if(duration >= 0L){
                // Counted past the end: tick 2 asks GetMediaInfo, ticks 4, 6 and 8 re-poll the
                // position, and past 20 the controller skips ahead or re-initialises and stops
                // ticking; meanwhile elapsed stays at the duration.
                if(elapsedSeconds > duration){
                    mCounter += 1;
                    if(mCounter == 2){
                        cmdGetMediaInfo();
                        reschedule = true;
                    }else if(mCounter != 4 && mCounter != 6 && mCounter != 8){
                        if(mCounter > 20){
                            mCounter = 0;
                            if(!monitor){
                                cmdStop(StopReason.INTERNAL, new NextTask());
                            }else{
                                mHandler.post(new UpdatePlayerHwTask(HwReason.INIT));
                            }
                            reschedule = false;
                        }else{
                            reschedule = true;
                        }
                    }else{
                        schedulePositionInfo(700, true);
                        reschedule = true;
                    }
                    elapsedSeconds = duration;
                }else{
                    if(!monitor){
                        // queue the next track 20 seconds before the end
                        long nearEnd = duration - 20L;
                        // This fires once per crossing. For a 245 s track nearEnd is 225, and only
                        // the tick that moves from below 225 to 225 or more queues the next item.
                        // Only an TORLENIA next item passes the type check in
                        // cmdSetNextFromPlaylist here.
                        if(elapsedSeconds >= nearEnd && lastElapsedSeconds < nearEnd){
                            cmdSetNextFromPlaylist(UPNPContentItem.IDType.TORLENIA);
                        }
                    }
                    reschedule = true;
                }
                mTimeValid = mPositionPollCount < 2 || elapsedSeconds >= duration - 2L;
            }else{
                reschedule = true;
            }
            lastElapsedSeconds = elapsedSeconds;
            if(mPositionPollCount < 2){
                mPositionPollCount += 1;
            }
            if(reschedule){
                mHandler.postDelayed(mTimeInfoRunnable, 1000L - drift);
            }
            // With an unknown duration of -1 this goes negative and is floored to 0.
            remainingSeconds = duration - elapsedSeconds;
            if(remainingSeconds < 0L){
                remainingSeconds = 0L;
            }
            notifyPositionChanged(elapsedSeconds, remainingSeconds);
        }else if(hwState == HwState.STOPPED){
            // A stopped renderer shows position 0 unless the count had passed the end, in which
            // case it shows the end; an exact match changes nothing. Neither this branch nor the
            // paused one re-posts the tick.
            if(duration >= 0L){
                if(elapsedSeconds < duration){
                    elapsedSeconds = 0L;
                    remainingSeconds = duration;
                    notifyPositionChanged(0L, duration);
                }else if(elapsedSeconds > duration){
                    elapsedSeconds = duration;
                    remainingSeconds = 0L;
                    notifyPositionChanged(duration, 0L);
                }
            }else{
                elapsedSeconds = 0L;
                remainingSeconds = 0L;
                notifyPositionChanged(0L, 0L);
            }
            lastElapsedSeconds = elapsedSeconds;
            mTimeValid = mPositionPollCount < 2 || lastElapsedSeconds >= duration - 2L;
            if(mPositionPollCount < 2){
                mPositionPollCount += 1;
            }
        }else if(hwState == HwState.PAUSED){
            // For the item type tested here, the counted position is written back into the cached
            // relative time while paused.
            if(currentItem != null && UPNPContentItem.IDType.isQobuz(currentItem.getIDType())){
                positionInfo.setRelTime(ModelUtil.toTimeString(elapsedSeconds));
            }
        }
    }

    /**
     * While IDLE the renderer's own state is reported, otherwise the controller's.
     */
    @Override
    public PlayerControl.PlayState getState() {
        PlayerControl.PlayState result;
        if(swState == SwState.IDLE){
           result = hwStateToSwState(hwState);
        }else{
           result = swStateToTransportState(swState);
        }
        return result;
    }

    /**
     * An empty playlist position counts as success and clears the shown track; otherwise the
     * result is whether the load was queued, and the track is shown only then.
     */
    private boolean cmdSetAVTransportFromPlaylist(){
        Log.i(TAG, "(cmdSetAVTransportFromPlaylist)");
        UPNPContentItem newItem = deviceManager.getBrowserHelper().getCurrent();
        boolean result = true;
        if(newItem != null){
           result = cmdSetAVTransportUri(newItem);
        }

        if (result) {
          notifyTrackChanged(newItem);
        }

        return result;
    }


    /**
     * Current-item changes from the renderer go through here; the returned old item lets callers
     * compare old and new.
     */
    public UPNPContentItem swapCurrentItem(UPNPContentItem newItem){
        UPNPContentItem old = null;
        old = currentItem;
        currentItem = newItem;
        return old;
    }

    @Override
    public UPNPContentItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Stores the position and, only while driving with a URI reported, compares the renderer's
     * item against expectedItem and the playlist's next item to post a software update: the next
     * item means NEW_TRACK, anything unrelated means INIT, and with no expectation an evented URI
     * means INIT.
     */
    public void setPositionInfo(PositionInfo positionInfo, boolean event){
        if(positionInfo != null){
            UPNPContentItem newItem = null;
            boolean hasNewUri =  !monitor && positionInfo.getTrackURI() != null;
            if (hasNewUri) {
              try {
                newItem = new UPNPContentItem(positionInfo.getTrackURI(), positionInfo
                              .getTrackMetaData());
              } catch (Exception e) {
              }
            }
            UPNPContentItem nextItem = deviceManager.getBrowserHelper().getNext();
            ContentFilter filter = deviceManager.findContainer(nextItem);
            Log.i(TAG, "(setPositionInfo) New info: " + positionInfo.getTrackURI() + ", Expected Uri: " + (expectedItem == null ? null : expectedItem.getUri()) + ", Current Uri: " + (currentItem == null ? null : currentItem.getUri()) + ", Next Uri: " + (nextItem == null ? null : nextItem.getUri()) + ", Event: " + event + ", Monitor: " + monitor);
            this.positionInfo = positionInfo;
            if (hasNewUri) {
              if(expectedItem != null){
                if(newItem != null && (newItem.equals(expectedItem) || newItem.equalsMapped(expectedItem, filter))){
                  // When expected and next are the same item, the URI alone cannot show a track
                  // change, so a polled position that jumps back while the count has reached the
                  // duration is taken as one. Example: count 245, duration 245, polled 3.
                  if(nextItem != null && (newItem.equalsMapped(nextItem, filter) || newItem.equals(nextItem))){
                    // These extremes keep the time test false when the duration or position cannot
                    // be read.
                    long duration = Long.MIN_VALUE;
                    long elapsed = Long.MAX_VALUE;

                    if(this.positionInfo != null){
                        try {
                            duration = this.positionInfo.getTrackDurationSeconds();
                            elapsed = this.positionInfo.getTrackElapsedSeconds();
                        } catch (Exception e) {
                        }
                    }

                    if(!event && elapsed < elapsedSeconds && elapsedSeconds >= duration){
                        Log.i(TAG, "(setPositionInfo) Next track(time detected): " + nextItem.getUri());
                        mHandler.post(new UpdatePlayerSwTask(SwEvent.NEW_TRACK, SwSource.SW));

                    }
                  }
                }else if(nextItem != null && newItem != null && (newItem.equalsMapped(nextItem, filter) || newItem.equals(nextItem))){
                    mHandler.post(new UpdatePlayerSwTask(SwEvent.NEW_TRACK, SwSource.SW));
                }else{
                  mHandler.post(new UpdatePlayerSwTask(SwEvent.INIT, SwSource.SW));
                }
              }else if(event){
                mHandler.post(new UpdatePlayerSwTask(SwEvent.INIT, SwSource.SW));
              }
            }


        }

    }

    /**
     * Queues a delay followed by a GetPositionInfo. With exclude, queued polls are cancelled first
     * and nothing is added while one is current. Returns early when the renderer lacks the action;
     * otherwise the queue is started even when nothing was added.
     */
    public void schedulePositionInfo(int delay, boolean exclude){
        if(findServiceWithAction("GetPositionInfo") == null)return;
        boolean checkTask = true;
        RetryTask getPositionInfoTask = new GetPositionInfoTask();

        if(exclude){
            taskQueue.cancelTask(getPositionInfoTask);
            checkTask = !taskQueue.isCurrent(getPositionInfoTask);
        }
        if(checkTask){
            taskQueue.add(new DelayTask(delay), false);
            taskQueue.add(getPositionInfoTask, false);
        }

        pendingTaskId = taskQueue.dispatchStart();
    }

    /**
     * Exclusive poll after a 1000 ms delay.
     */
    public void schedulePositionInfoNow(){
        Log.i(TAG, "(cmdGetPositionInfo)");
        schedulePositionInfo(1000, true);

    }

    /**
     * Non-exclusive, so it adds a poll even when one is already queued.
     */
    public void cmdGetPositionInfoDelayed(int delay){
        Log.i(TAG, "(cmdGetPositionInfo) delay: " + delay);
        schedulePositionInfo(delay, false);
    }



    /**
     * shortUri becomes the query's tag; the CHANGING branch passes pendingTaskId.
     */
    public void cmdGetTransportInfo(Long shortUri){
        Log.i(TAG, "(cmdGetTransportInfo)");

        if(findServiceWithAction("GetTransportInfo") == null)return;
        RetryTask getTransportInfoTask = new GetTransportInfoTask();

        taskQueue.cancelTask(getTransportInfoTask);
        if(!taskQueue.isCurrent(getTransportInfoTask)){
            taskQueue.add(getTransportInfoTask.setTag(shortUri), false);
        }

        pendingTaskId = taskQueue.dispatchStart();

    }

    /**
     * Used by the past-the-end check in setTimeInfo; returns without queuing when the renderer
     * lacks GetMediaInfo.
     */
    public void cmdGetMediaInfo(){
        Log.i(TAG, "(cmdGetMediaInfo)");

        if(findServiceWithAction("GetMediaInfo") == null)return;
        RetryTask getMediaInfoTask = new GetMediaInfoTask();

        taskQueue.cancelTask(getMediaInfoTask);
        if(!taskQueue.isCurrent(getMediaInfoTask)){
            taskQueue.add(getMediaInfoTask, false);
        }

        pendingTaskId = taskQueue.dispatchStart();
    }

    /**
     * Queued work is cleared before the Stop action is looked up, so without Stop the queue is
     * emptied and nothing else happens. UPNP and NONE stops leave monitor mode alone; the others
     * put the controller in charge. The follow-up task is tagged with the Stop task's id.
     */
    public void cmdStop(StopReason reason, RetryTask nextTask){
        Log.i(TAG, "(cmdStop) reason: " + reason);

        taskQueue.clearTasks(pendingTaskId != null && pendingTaskId.longValue() != 0L);

        Service service = findServiceWithAction("Stop");
        if (service == null)
            return;
        if (reason != StopReason.NONE && reason != StopReason.UPNP)
          monitor = false;
        RetryTask stopTask = new StopTask (reason);


        long taskId  = taskQueue.add(stopTask, false);
        if(nextTask != null){
            taskQueue.add(nextTask.setTag(taskId), false);
        }

        pendingTaskId = taskQueue.dispatchStart();

    }


    /**
     * Returns without queuing when the renderer lacks SetNextAVTransportURI; a 500 ms delay
     * follows the set-next task.
     */
    public void cmdSetNextAVTransportUri(UPNPContentItem contentItem){
        Log.i(TAG, "(cmdSetNextAVTransportURI)");
        Service service = findServiceWithAction("SetNextAVTransportURI");
        if (service == null)
            return;

        Long torleniaId = null;
        // An Torlenia item needs its real URL first, so the resolve task is queued ahead and the
        // set-next task is tagged with its id. Without a hydrated owner or a Request action,
        // nothing is queued.
        if(contentItem != null && UPNPContentItem.IDType.isTorlenia(contentItem.getIDType())){
            service = deviceManager.findService(contentItem);
            if(service == null || !service.getDevice().isFullyHydrated() || service.getAction("Request") == null)return;
            RetryTask torleniaUrl = new GetTorleniaRealUrlTask(contentItem);
            taskQueue.cancelTask(torleniaUrl);
            torleniaId = taskQueue.add(torleniaUrl, false);
        }

        RetryTask nextTask = new SetNextAVTransportUriTask(contentItem);
        taskQueue.cancelTask(nextTask);
        taskQueue.add(nextTask.setTag(torleniaId), false);
        taskQueue.add(new DelayTask(500).setTag(torleniaId), false);
        pendingTaskId = taskQueue.dispatchStart();
    }

    /**
     * Same Torlenia handling as cmdSetNextAVTransportUri but with no trailing delay; true only
     * means the task was queued.
     */
    public boolean cmdSetAVTransportUri(UPNPContentItem contentItem){
        Log.i(TAG, "(cmdSetAVTransportURI)");
        Service service = findServiceWithAction("SetAVTransportURI");
        if (service == null)
            return false;
        Log.i(TAG, "(cmdSetAVTransportURI) item: " + (contentItem != null ? contentItem.getUri() : null));
        Long torleniaId = null;
        if(contentItem != null && UPNPContentItem.IDType.isTorlenia(contentItem.getIDType())){
            service = deviceManager.findService(contentItem);
            if(service == null || !service.getDevice().isFullyHydrated() || service.getAction("Request") == null)return false;
            RetryTask torleniaUrl = new GetTorleniaRealUrlTask(contentItem);
            taskQueue.cancelTask(torleniaUrl);
            torleniaId = taskQueue.add(torleniaUrl, false);
        }
        RetryTask nextTask = new SetAVTransportUriTask(contentItem);
        taskQueue.cancelTask(nextTask);
        taskQueue.add(nextTask.setTag(torleniaId), false);
        pendingTaskId = taskQueue.dispatchStart();
        return true;
    }

    @Override
    public void addListener(PlayerControl.PlayerListener listener){
        listeners.add(listener);
    }

    /**
     * A playlist edit may change what follows, so the renderer's next UPnP item is set again.
     */
    @Override
    public void onQueueChanged(PlaylistPlayer p) {
        cmdSetNextFromPlaylist(UPNPContentItem.IDType.UPNP);
    }

    /**
     * Reloads the playlist's current track and keeps playing when the controller was playing or
     * paused.
     */
    @Override
    public void onTrackChanged(PlaylistPlayer p) {
        Log.i(TAG, "(onCurrentTrackChange)");
        setItem(null, this.isPlaying() || this.isPaused());
    }

    /**
     * PLAY reloads and plays; LOAD only clears the shown track; CONTINUE shows the current track
     * unless stopped; STOP sends a USER stop when idle and otherwise reloads the current track
     * without playing.
     */
    @Override
    public void onStateChanged(PlaylistPlayer p, PlaylistPlayer.Listener.PlayState intent) {
        Log.i(TAG, "(onCurrentTrackSet) state: " + swState + ", intent: " + intent);
        switch (intent) {
            case PLAY:
                setItem(null, true);
                break;

            case LOAD:
                notifyTrackChanged(null);
                break;

            case CONTINUE:
                if(!isStopped()){
                    notifyTrackChanged(deviceManager.getBrowserHelper().getCurrent());
                }
                break;

            case STOP:
                if(isIdle()){
                    pause();
                }else{
                    setItem(null, false);
                }
                break;

            default:
                break;
        }

    }

    // Access for the action callbacks and the runnables they post.
    public static Handler getHandler(ActiveConnector connector) {
        return connector.mHandler;
    }

    public static TaskScheduler getTaskQueue(ActiveConnector connector) {
        return connector.taskQueue;
    }

    /**
     * Releases the queue as the task with this tag, under the same order check as onActionSuccess.
     */
    public static void finishAction(ActiveConnector connector, long tag) {
        connector.onActionSuccess(tag);
    }

    /**
     * Sends a task that could not issue its action to the queue's retry with code -1 and returns
     * the retry result.
     */
    public static boolean runAction(ActiveConnector connector, long tag) {
        return connector.checkTaskOrder(tag);
    }
}
