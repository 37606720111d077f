/*
 * Drives a UPnP AVTransport renderer through jupnp actions, keeping the playlist, the play state
 * and a ticking position in step with what the renderer reports. Outgoing actions are Runnables on
 * a RunnableQueue; each send method executes a jupnp callback whose reply is posted to a
 * main-looper Handler, where onActionSuccess calls runNext and the failure handlers count errors
 * and post a restart after more than three in a row. A subscription feeds evented values through
 * applyStatusUpdate into the same applyTransportInfo and setTrackPosition paths the polling tasks
 * use. handleStateEvent filters renderer states into transportState and turns them into events for
 * onStateTransition, which moves rcState and uses the stopReason recorded by sendStop to decide
 * whether a stop leads to the next, previous or newly chosen track. start must be called once the
 * AVTransport service is known; it clears the queue and queues transport info, position info,
 * subscription and playlist restore in that order.
 */
package com.zalvavex.android.chcontrol.upnp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.browse.task.Duration;
import app.browse.task.RunnableQueue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

/**
 * Registered as a listener with the browser helper in the constructor and used by callers as a
 * PlayerControl; replies from jupnp callbacks and results of the item loader thread are posted to
 * the main looper before they touch any field.
 */
public class PassiveConnector implements PlayerControl, PlaylistPlayer.Listener 
{
    public final static String TAG = "com.zalvavex.android.chcontrol.upnp.j";

    // remote-control states
    private static final int STATE_NONE = 0;
    /**
     * rcState values: the remote control's own view of playback, which isPlaying, isPaused and
     * isStopped read; STATE_NONE means the state is not known, for example straight after start.
     */
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_STOPPED = 3;

    // events fed into onStateTransition
    private static final int EVENT_START = 0;
    /**
     * EVENT_START comes from start(); START_PLAY, START_PAUSE and ACTION_STOP come from
     * handleStateEvent when the renderer reports PLAYING, PAUSED_PLAYBACK, or STOPPED and
     * NO_MEDIA_PRESENT.
     */
    private static final int EVENT_START_PAUSE = 1;
    private static final int EVENT_START_PLAY = 2;
    private static final int EVENT_ACTION_STOP = 3;
    private static final int EVENT_ACTION_PRESS = 4;

    private UpnpManager upnpManager;
    private Handler mainHandler;
    /**
     * Raw list of PlayerListener objects; the notify methods cast each entry and skip null
     * entries.
     */
    private List listeners;
    /**
     * Locally ticked position: updateElapsed resyncs elapsedSeconds and remainingSeconds from
     * lastPositionInfo and advances them once a second while the renderer plays.
     */
    private long elapsedSeconds;
    private long remainingSeconds;
    /**
     * Monotonic milliseconds at which the track would have been at position zero; for example 30 s
     * elapsed at now = 100000 gives 70000.
     */
    private long baseTimeMillis;
    /**
     * Non-null from startSubscription until stopSubscription; initPlaylistTask restores the
     * renderer's track only while it is set.
     */
    private AvTransportSubscription subscription;
    /**
     * Serialises renderer actions: a task starts one action, and the queue is advanced from
     * onActionSuccess when its reply is posted back, or resumed by the failure handlers.
     */
    private RunnableQueue actionQueue;
    /**
     * Why the last Stop was sent; set by sendStop, read when the renderer then reports STOPPED,
     * and reset to NONE at the end of that EVENT_ACTION_STOP transition so a later stop not sent
     * from here counts as NONE.
     */
    private StopReason stopReason = StopReason.NONE;
    

    /**
     * Posted with a 1 s delay to retry start until the service exposes its polling actions, and
     * removed once start proceeds; the SUBSCRIBE subscription action also posts it.
     */
    private Runnable startTask = new Runnable()
    {

        @Override
        public void run()
        {
            start();
        }
    };


    /**
     * Posted when the subscription reports UNSUBSCRIBE; drops the subscription and every queued
     * action.
     */
    private Runnable stopSubscriptionTask = new Runnable()
    {

        @Override
        public void run()
        {
            stopAll();

        }
    };
    


    /**
     * Posted when failures exceed the threshold or the subscription reports RESTART.
     */
    private Runnable restartTask = new Runnable()
    {

        @Override
        public void run()
        {
            restart();
        }
    };


    /**
     * Reports to the queue itself because starting a subscription has no reply callback; a false
     * result goes through onActionFailure with a 1000 ms resume delay.
     */
    private Runnable startSubscriptionTask = new Runnable()
    {

        @Override
        public void run()
        {
            if (!startSubscription())
            {
                onActionFailure(1000);
            } else
            {
                onActionSuccess();
            }
        }

        @Override
        public String toString()
        {
            return "startSubscriptionRunnable";
        }

    };


    /**
     * Last step of start's sequence and also queued by refreshPlaylist; it finishes synchronously,
     * so it calls onActionSuccess itself whether or not a track was restored.
     */
    private Runnable initPlaylistTask = new Runnable()
    {

        @Override
        public void run()
        {
            if (subscription != null)
            {
                restoreTrack();
            }
            onActionSuccess();
        }

        @Override
        public String toString()
        {
            return "initPlaylistRunnable";
        }

    };
    /**
     * The pending TickTask, or null once updateElapsed has stopped ticking in a non-playing state.
     */
    private Runnable tickTask = null;
  
      
    /**
     * Moved only by onStateTransition; starts at STATE_NONE and is reset there by every
     * EVENT_START.
     */
    private int rcState = STATE_NONE ;
    
    /**
     * Applies the MediaInfo stored by the GetMediaInfo reply: its current URI and metadata are
     * parsed by TrackUriLoader on a new thread while this task reports success at once, so the
     * queue does not wait for parsing.
     */
    private Runnable setMediaInfoTask = new Runnable()
    {

        @Override
        public void run()
        {
            String uri = mediaInfo.getCurrentURI();
            String metadata = mediaInfo.getCurrentURIMetaData();
            new Thread(new TrackUriLoader(uri, metadata)).start();
            
            onActionSuccess();
        }
        
        @Override
        public String toString()
        {
            return "setMediaInfoTask";
        }
        
    };
    
    /**
     * Request half of a request/apply pair: when the request is handed off, the apply step is
     * pushed to the queue front with enqueueFirst, ahead of anything else waiting; if sending
     * fails nothing is pushed.
     */
    private Runnable getMediaInfoTask = new Runnable()
    {

        @Override
        public void run()
        {
            if (sendGetMediaInfo()) 
            {
                actionQueue.enqueueFirst(setMediaInfoTask);
            } 
        }
        
        @Override
        public String toString()
        {
            return "getMediaInfoTask";
        }
        
    };
        
   
    /**
     * Stores the reply as lastPositionInfo, starts loading a new item when the track URI changed,
     * and resyncs the ticking clock from the renderer's elapsed time.
     */
    private Runnable setPositionInfoTask = new Runnable()
    {

        @Override
        public void run()
        {
            setTrackPosition(positionInfo, false);
            updateElapsed(true);
            onActionSuccess();
        }

        @Override
        public String toString()
        {
            return "setPositionInfoTask";
        }

    };


    /**
     * Same request/apply pairing as getMediaInfoTask, with setPositionInfoTask as the apply step.
     */
    private Runnable getPositionInfoTask = new Runnable()
    {

        @Override
        public void run()
        {
            if (sendGetPositionInfo()) 
            {
                actionQueue.enqueueFirst(setPositionInfoTask);
            }
        }
        
        @Override
        public String toString()
        {
            return "getPositionInfoTask";
        }

    };

    /**
     * Setting TRANSITIONING first makes handleStateEvent adopt the polled state outright, so it is
     * acted on even when it equals the current one: PLAYING polled while PLAYING still fires
     * EVENT_START_PLAY. A polled STOPPED with stopReason NONE is still dropped by the filter.
     */
    private Runnable setTransportInfoTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (transportInfo != null)
            {
                transportState = TransportState.TRANSITIONING;
                applyTransportInfo(transportInfo);
            }
            onActionSuccess();
        }

        @Override
        public String toString()
        {
            return "setTransportInfoTask";
        }
    };


    /**
     * Same request/apply pairing, with setTransportInfoTask as the apply step; StopTask also
     * pushes this task to the front after sending a Stop.
     */
    private Runnable  getTransportInfoTask= new Runnable()
    {
        @Override
        public void run()
        {
            if (sendGetTransportInfo()) 
            {
                actionQueue.enqueueFirst(setTransportInfoTask);
            }           
        }

        @Override
        public String toString()
        {
            return "getTransportInfoTask";
        }
    };
    
    /**
     * One shared instance, so resume() can find and drop a waiting copy with removeTask before
     * queuing it again.
     */
    private Runnable playTask = new Runnable()
    {

        @Override
        public void run()
        {
            sendPlay();
        }

        @Override
        public String toString()
        {
            return "playTask";
        }
    };

    /**
     * One shared instance for the same reason as playTask, used by pause().
     */
    private Runnable pauseTask = new Runnable()
    {

        @Override
        public void run()
        {
            sendPause();
        }

        @Override
        public String toString()
        {
            return "pauseTask";
        }
    };


    
    /**
     * Item parsed from the renderer's current track URI and metadata by TrackUriLoader; null when
     * parsing failed or nothing has been loaded.
     */
    private UPNPContentItem currentItem = null;
    /**
     * Last track URI seen from the renderer; setTrackUri compares new URIs with it ignoring case
     * and restoreTrack looks it up in the playlist.
     */
    private String currentUri = null;
    
    /**
     * Raw GetPositionInfo reply, kept until setPositionInfoTask applies it; lastPositionInfo below
     * holds whatever was applied last, from a reply or from an event.
     */
    private PositionInfo positionInfo;
    private PositionInfo lastPositionInfo = null;    
    private MediaInfo mediaInfo;
    /**
     * Raw GetTransportInfo reply; lastTransportInfo holds the last applied report, which
     * updateElapsed reads to decide whether to tick.
     */
    private TransportInfo transportInfo;
    private TransportInfo lastTransportInfo = null;
    /**
     * Filtered renderer state kept by handleStateEvent; null until the first report, and set to
     * TRANSITIONING by setTransportInfoTask just before a polled report is applied.
     */
    private TransportState transportState ;
    
    /**
     * Consecutive failures; reset by each onActionSuccess and by EVENT_START.
     */
    private int errorCount = 0;

    /**
     * Registers this object as a listener with the browser helper and binds the Handler to the
     * main looper, so the posts from jupnp callbacks and the loader thread run on the main thread.
     */
    public PassiveConnector(UpnpManager upnpManager)
    {
        this.upnpManager = upnpManager;
        upnpManager.getBrowserHelper().addListener(this);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.listeners = new ArrayList();
        elapsedSeconds = 0;
        remainingSeconds = 0;
        baseTimeMillis = 0;
        subscription = null;
        actionQueue = new RunnableQueue();      
    }

  
    /**
     * Called on the main thread when the current queued step has finished; it starts the next step
     * via runNext and clears the failure streak.
     */
    private void onActionSuccess()
    {
        actionQueue.runNext();
        errorCount = 0;
    }


    /**
     * Failure path for steps without a jupnp reply, such as starting the subscription. With
     * errorCount already 3, the next failure makes it 4, which is above the limit, so a restart is
     * posted instead of resuming after delay ms.
     */
    private void onActionFailure( int delay)
    {
        errorCount++;
        if (errorCount > 3)
        {
            Log.i(TAG,"(onActionFailure(" + String.valueOf(delay) + ")) Too many errors. Restart.");
            mainHandler.post(restartTask);
        } else
        {
            actionQueue.resumeDelayed(delay);
        }
    }


    /**
     * Failure path for jupnp action errors, a mid-change transport reply and send attempts that
     * throw; below the limit the queue is resumed with no delay.
     */
    private void onTransportFailure()
    {
        errorCount++;
        if (errorCount > 3)
        {
            Log.i(TAG,"Too many errors. We should restart.");
            mainHandler.post(restartTask);
        } else 
        {
            actionQueue.resume();           
        }
    }
    
        
    /**
     * Returns false when the service lacks the action, in which case no failure is counted, or
     * when executing throws, counted via onTransportFailure; on true the reply arrives later
     * through the callback below. Instance id 0 is the same instance onEventValues accepts.
     */
    private boolean sendGetPositionInfo()
    {
        Log.i(TAG,"(GetPositionInfo) New task");
        if (!isServiceReady("GetPositionInfo"))
            return false;
        GetPositionInfo gpiCallback = new GetPositionInfo(new UnsignedIntegerFourBytes(0L), getAvTransportService())
        {
            @Override
            public void failure(ActionInvocation iActionInvocation, UpnpResponse iUpnpResponse, final String defaultMsg)
            {
                mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        Log.e(TAG,"(GetPositionInfo) Can't retrieve: " + defaultMsg);
                        onTransportFailure();
                    }
                });
            }

            @Override
            public void received(ActionInvocation iActionInvocation, final PositionInfo positionInfoIn)
            {
                mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        positionInfo = positionInfoIn;
                        onActionSuccess();
                    }

                });
            }

        };        
        // Any exception here, including a missing control point, makes the call report false and
        // counts as a transport failure.
        try
        {
            getControlPoint2().execute(gpiCallback);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            onTransportFailure();
            return false;
        }

    }
    
    /**
     * Same contract as sendGetPositionInfo; a successful reply replaces mediaInfo for
     * setMediaInfoTask.
     */
    private boolean sendGetMediaInfo()
    {
        Log.i(TAG,"(GetMediaInfo) New task");
        if (!isServiceReady("GetMediaInfo"))
            return false;
        GetMediaInfo gmiCallback = new GetMediaInfo(new UnsignedIntegerFourBytes(0L), getAvTransportService())
        {
            @Override
            public void failure(ActionInvocation iActionInvocation, UpnpResponse iUpnpResponse, final String defaultMsg)
            {
                mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        Log.e(TAG, "(GetMediaInfo) Can't retrieve: " +  defaultMsg);
                        onTransportFailure();
                    }

                });
            }

            @Override
            public void received(ActionInvocation iActionInvocation, final MediaInfo mediaInfoIn)
            {
                mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        Log.i(TAG,"(GetMediaInfo) Setting CurrentURI: " + mediaInfoIn.getCurrentURI());
                        mediaInfo = mediaInfoIn;
                        onActionSuccess();
                    }

                });
            }

        };        
        try
        {
            getControlPoint2().execute(gmiCallback);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            onTransportFailure();
            return false;
        }

    }


    
    /**
     * Same contract as sendGetPositionInfo; the reply is checked below before it is stored in
     * transportInfo.
     */
    private boolean sendGetTransportInfo()
    {
        Log.i(TAG,"(GetTransportInfo) New task");
        if (!isServiceReady("GetTransportInfo"))
            return false;
        GetTransportInfo gtiCallback = new GetTransportInfo(new UnsignedIntegerFourBytes(0L), getAvTransportService())
        {
            @Override
            public void failure(ActionInvocation iActionInvocation, UpnpResponse iUpnpResponse, final String defaultMsg)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.e(TAG,"(GetTransportInfo) Can't retrieve: " +  defaultMsg);
                        onTransportFailure();
                    }
                });
            }

            @Override
            public void received(ActionInvocation iActionInvocation, final TransportInfo transportInfoIn)
            {
                mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        Log.i(TAG,"(GetTransportInfo) Setting transportInfo: " + transportInfoIn);
                        // A reply caught mid-change is not stored and counts as a transport
                        // failure, so transportInfo keeps its previous value.
                        if (transportInfoIn.getCurrentTransportState() == TransportState.TRANSITIONING)
                        {
                            onTransportFailure();
                            return;
                        }
                        transportInfo = transportInfoIn;
                        onActionSuccess();
                    }
                });
            }

        };
        try
        {
            getControlPoint2().execute(gtiCallback);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            onTransportFailure();
            return false;
        }
    }


	/**
	 * Entry point for subscription events; either argument is null when the event carried none of
	 * its variables. Transport state is applied before position, so any state transition runs
	 * before the track URI is compared.
	 */
	private void applyStatusUpdate(PositionInfo positionInfoIn, TransportInfo transportInfoIn)
    {
        if (transportInfoIn != null)
            applyTransportInfo(transportInfoIn);
        if (positionInfoIn != null)
            setTrackPosition(positionInfoIn, true);
    }


    /**
     * The URI and metadata sent are derived from the item through the content filter of its
     * container, so the renderer may receive a mapped URI rather than item.getUri(); the success
     * log shows the mapped one.
     */
    private boolean sendSetAvTransportUri(final UPNPContentItem item)
    { 
        Log.i(TAG,"(SetAVTransportURI) New task: " + item.getUri());
        if (!isServiceReady("SetAVTransportURI"))
            return false;
        DeviceEntry.ContentFilter filter = upnpManager.findContainer(item);
        final String uri = item.getUriMapped(filter);
        String metadata = item.getMetadata(filter, 122880);
        SetAVTransportURI satu = new SetAVTransportURI(new UnsignedIntegerFourBytes(0L), getAvTransportService(), uri, metadata)
        {
            @Override
            public void failure(ActionInvocation iActionInvocation, UpnpResponse iUpnpResponse, final String defaultMsg)
            {
                mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        Log.e(TAG, "(SetAVTransportURI) Can't retrieve: " +  defaultMsg);
                        onTransportFailure();
                    }

                });
            }

            @Override
            public void success(ActionInvocation iActionInvocation)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(TAG, "(SetAVTransportURI) New transport URI set: " +  uri);
                        onActionSuccess();
                    }
                });
            }
        };        
        try
        {
            getControlPoint2().execute(satu);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            onTransportFailure();
            return false;
        }
    }

    /**
     * Same contract as the other send methods; the renderer's new state is not read here but
     * arrives later from events or a transport poll.
     */
    private boolean sendPlay()
    {
        Log.i(TAG,"(Play) New task");
        if (!isServiceReady("Play"))
            return false;
        Play play = new Play(new UnsignedIntegerFourBytes(0L), getAvTransportService())
        {

            @Override
            public void failure(ActionInvocation iActionInvocation, UpnpResponse iUpnpResponse, final String defaultMsg)
            {
                mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        Log.e(TAG, "(Play) failed: " +  defaultMsg);
                        onTransportFailure();
                    }
                });
            }

            @Override
            public void success(ActionInvocation iActionInvocation)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(TAG, "(Play) successfull");
                        onActionSuccess();
                    }
                });
            }
        };
        try
        {
            getControlPoint2().execute(play);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            onTransportFailure();
            return false;
        }
    }

    /**
     * Same contract as sendPlay, for the Pause action.
     */
    private boolean sendPause()
    {
        Log.i(TAG,"(Pause) New task");
        if (!isServiceReady("Pause"))
            return false;
        Pause pause = new Pause(new UnsignedIntegerFourBytes(0L), getAvTransportService())
        {

            @Override
            public void failure(ActionInvocation iActionInvocation, UpnpResponse iUpnpResponse, final String defaultMsg)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.e(TAG, "(Pause) failed: " +  defaultMsg);
                        onTransportFailure();
                    }
                });
            }
            @Override
            public void success(ActionInvocation iActionInvocation)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(TAG, "(Pause) successfull");
                        onActionSuccess();
                    }
                });
            }
        };
        try
        {
            getControlPoint2().execute(pause);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            onTransportFailure();
            return false;
        }
    }


    /**
     * target is the time text built in seek(); SeekTask refreshes the position only when this
     * returns true.
     */
    private boolean sendSeek(final String target)
    {
        Log.i(TAG,"(Seek) New task: " + target);
        if (!isServiceReady("Seek"))
            return false;
        Seek seek = new Seek(new UnsignedIntegerFourBytes(0L), getAvTransportService(), target)
        {

            @Override
            public void failure(ActionInvocation iActionInvocation, UpnpResponse iUpnpResponse, final String defaultMsg)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.e(TAG, "(Seek) failed: " +  defaultMsg);
                        onTransportFailure();
                    }
                });
            }

            @Override
            public void success(ActionInvocation iActionInvocation)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(TAG, "(Seek) successfull");
                        onActionSuccess();
                    }
                });
            }
        };
        try
        {
            getControlPoint2().execute(seek);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            onTransportFailure();
            return false;
        }
    }

    /**
     * Same contract as the other send methods, but the reason is recorded as the action is sent,
     * for onStateTransition to read when the renderer reports STOPPED.
     */
    private boolean sendStop(StopReason reason)
    {
        Log.i(TAG,"(Stop) New task");
        if (!isServiceReady("Stop"))
            return false;
        Stop stop = new Stop(new UnsignedIntegerFourBytes(0L), getAvTransportService())
        {

            @Override
            public void failure(ActionInvocation iActionInvocation, UpnpResponse iUpnpResponse, final String defaultMsg)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.e(TAG, "(Stop) failed: " +  defaultMsg);
                        onTransportFailure();
                    }
                });
            }

            @Override
            public void success(ActionInvocation iActionInvocation)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(TAG, "(Stop) successfull");
                        onActionSuccess();
                    }
                });
            }

        };
        try
        {
            // Set before execute so the reason is in place when the STOPPED report reaches
            // handleStateEvent on the main thread; it is also set when execute then throws.
            stopReason = reason;
        	getControlPoint2().execute(stop);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            onTransportFailure();
            return false;
        }
    }

    /**
     * Returns false without subscribing when the service is absent or has no actions; otherwise it
     * creates and executes the subscription and returns true at once, before the subscription is
     * confirmed. Event values and lifecycle actions arrive in the overrides below.
     */
    private boolean startSubscription()
    {
        Log.i(TAG,"Try to start subscription.");
        Service service = getAvTransportService();
        if (service == null || !service.hasActions())
            return false;
        subscription = new AvTransportSubscription(service)
        {
            @Override
            public void onEventValues(int instanceId, EventedValue values[])
            {
                // Only AVTransport instance 0 is tracked, the same instance every action here
                // uses.
                if (instanceId != 0)
                    return;
                EventedValue rc = findEventedValueInstance(values, AVTransportVariable.CurrentTrack.class);
                EventedValue rcDuration = findEventedValueInstance(values, AVTransportVariable.CurrentTrackDuration.class);
                EventedValue rcRelTime = findEventedValueInstance(values, AVTransportVariable.RelativeTimePosition.class);
                EventedValue rcAbsTime = findEventedValueInstance(values, AVTransportVariable.AbsoluteTimePosition.class);
                EventedValue rcTrackUrl = findEventedValueInstance(values, AVTransportVariable.CurrentTrackURI.class);
                EventedValue rcTrackMetaData = findEventedValueInstance(values, AVTransportVariable.CurrentTrackMetaData.class);
                // A PositionInfo is built only when the event carries a duration, relative time or
                // track URI; missing parts stay null and a missing track number becomes 0.
                PositionInfo positionInfo = null;
                if (rcDuration != null || rcRelTime != null || rcTrackUrl != null)
                    positionInfo = new PositionInfo(rc == null ? 0L : ((UnsignedIntegerFourBytes)rc.getValue()).getValue().longValue(),
                                                    rcDuration == null ? null : (String)rcDuration.getValue(),
                                                    rcTrackMetaData == null ? null : (String)rcTrackMetaData.getValue(),
                                                    rcTrackUrl == null || rcTrackUrl.getValue() == null ? null : ((URI)rcTrackUrl.getValue()).toString(),
                                                    rcRelTime == null ? null : (String)rcRelTime.getValue(),
                                                    rcAbsTime == null ? null : (String)rcAbsTime.getValue(),
                                                    0x7fffffff, 0x7fffffff);
                // rc is reused for the transport state. A TransportInfo is built when state,
                // status or speed is present; a missing state becomes TRANSITIONING, which
                // resolveState treats as no change, so transportState stays as it was.
                rc = findEventedValueInstance(values, AVTransportVariable.TransportState.class);
                EventedValue rcTransportStatus = findEventedValueInstance(values, AVTransportVariable.TransportStatus.class);
                EventedValue rcTransportSpeed = findEventedValueInstance(values, AVTransportVariable.TransportPlaySpeed.class);
                TransportInfo info = null;
                if (rc != null || rcTransportStatus != null || rcTransportSpeed != null)
                    info = new TransportInfo(rc != null ? (TransportState)rc.getValue() : TransportState.TRANSITIONING,
                                             rcTransportStatus != null ? (TransportStatus)rcTransportStatus.getValue() : null,
                                             rcTransportSpeed != null ? (String)rcTransportSpeed.getValue() : null);
                // Copied into finals for the posted Runnable; fields are updated only on the main
                // thread.
                final PositionInfo position = positionInfo;
                final TransportInfo transport = info;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        applyStatusUpdate(position, transport);
                    }
                });
            }

            // SUBSCRIBE schedules start after 1 s, RESTART posts restart, UNSUBSCRIBE clears
            // subscription and queue, and CONNECTED needs nothing.
            @Override
            public void onAction(AvTransportSubscription.SubscriptionAction action)
            {
                Log.i(logTag,"(onSubscriptionAction) Action: " + action );
                if (action == AvTransportSubscription.SubscriptionAction.SUBSCRIBE)
                    mainHandler.postDelayed(startTask, 1000L);
                else 
                if (action == AvTransportSubscription.SubscriptionAction.RESTART)
                    mainHandler.post(restartTask);
                else
                    if (action == AvTransportSubscription.SubscriptionAction.CONNECTED)                  
                        ; // nothing to do once connected
                    else
                        if (action == AvTransportSubscription.SubscriptionAction.UNSUBSCRIBE)
                            mainHandler.post(stopSubscriptionTask);

            }
        };
        getControlPoint2().execute(subscription);
        return true;
    }

    /**
     * Ends the subscription if there is one and then clears the field, so start and
     * initPlaylistTask treat the connector as unsubscribed.
     */
    private void stopSubscription()
    {
        Log.i(TAG,"Try to stop subscription." + subscription);
        if (subscription != null)
            subscription.end();
        subscription = null;
    }

    /**
     * Used by stop(), restart() and the UNSUBSCRIBE action; queued actions are dropped, but
     * replies already in flight can still post their success or failure handlers afterwards.
     */
    private void stopAll()
    {
        stopSubscription();
        actionQueue.clear();
    }

    /**
     * Returns the first value whose runtime class is exactly clazz, or null; subclasses do not
     * match because getClass().equals is compared.
     */
    private EventedValue findEventedValueInstance(EventedValue values[], Class clazz)
    {
        for (EventedValue value : values)
        {
            if (value.getClass().equals(clazz))
                return value;
        }

        return null;
    }

    /**
     * Looks the service up on the manager's current device on each call, so it follows device
     * changes; null when no device is set.
     */
    public Service getAvTransportService()
    {
        if (upnpManager.getDevice() != null)
            return upnpManager.getDevice().findService(new UDAServiceType("AVTransport"));
        else
            return null;
    }
    
    /**
     * Checks the service, its action list and the named action in turn, logging which check
     * failed; pause, resume, seek, requestStop, requestPositionInfo, queueUri and every send
     * method call it before queuing or sending.
     */
    private boolean isServiceReady(String action)
    {
    	if (getAvTransportService() == null) 
        {
            Log.e (TAG,"Strange... No service?");
            return false;
        }
        if (!getAvTransportService().hasActions()) 
        {
            Log.e(TAG,"Strange... Service without actions?");
            return false;
        }
        if (getAvTransportService().getAction(action) == null) 
        {
            Log.e (TAG,"Strange... Service without " + action + " action?");
            return false;
        }
        return true;
    }

    /**
     * Null when the manager has no UPnP service; the send methods execute on it inside a try, so a
     * null here ends in their catch.
     */
    public ControlPoint getControlPoint2()
    {
        if (upnpManager.getUpnpService() == null)
            return null;
        else
            return upnpManager.getUpnpService().getControlPoint();
    }

    
    /**
     * Reports a newly parsed renderer item through onItemLoaded; called only from TrackUriLoader's
     * main-thread post.
     */
    private void notifyTrackChanged(UPNPContentItem item)
    {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            PlayerListener listener = (PlayerListener)iterator.next();
            if (listener != null)
                listener.onItemLoaded(item);
        }

    }

    /**
     * Reports the given item, which callers take from the playlist or pass as null, through
     * onItemChanged.
     */
    private void notifyTrackEnded(UPNPContentItem item)
    {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            PlayerListener listener = (PlayerListener)iterator.next();
            if (listener != null)
                listener.onItemChanged(item);
        }
    }

    /**
     * The second argument carries the remaining seconds computed by updateElapsed, not the total
     * duration.
     */
    private void notifyProgress(long elapsedSeconds, long durationSeconds)
    {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            PlayerListener listener = (PlayerListener)iterator.next();
            if (listener != null)
                listener.onPositionChanged(elapsedSeconds, durationSeconds);
        }

    }

    /**
     * playState is null when the renderer reports a state toPlaybackStatus does not map, such as
     * TRANSITIONING.
     */
    private void notifyPlayState(PlayerControl.PlayState playState)
    {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            PlayerListener listener = (PlayerListener)iterator.next();
            if (listener != null)
                listener.onStateChanged(playState);
        }

    }

    /**
     * Queues SetAVTransportURI for the playlist's current item, then reports it to listeners. With
     * no current item nothing is queued, the result is true and listeners get null. It returns
     * false only when queueUri does, when the service lacks SetAVTransportURI, and then listeners
     * are not told; callers queue Play only on true.
     */
    private boolean loadCurrentTrack()
    {
    	boolean result;
    	UPNPContentItem item = upnpManager.getBrowserHelper().getCurrent();
        if (item != null)
            result = queueUri(item);
        else
        	result = true;
        if (result)
        	notifyTrackEnded(item);
        return result;
    }

    /**
     * Matches the renderer's current URI against the playlist after connecting; with no URI known
     * it falls back to the helper's current-or-first selection without playing, and an unmatched
     * URI leaves the selection as it is.
     */
    private void restoreTrack()
    {
        // no URI known from the renderer yet
        if (currentUri == null)
        {
            upnpManager.getBrowserHelper().selectCurrentOrFirstAndPlay(false);
            return;
        }
        UPNPContentItem item = upnpManager.getBrowserHelper().findTrackByUrl(currentUri);
        if (item != null)
            upnpManager.getBrowserHelper().selectTrack(item);
    }
    
    
    /**
     * Reached when failures exceed the limit or the subscription reports RESTART; drops
     * subscription and queue, then disconnects the manager.
     */
    public void restart()
    {
        stopAll();
        upnpManager.disconnect();
    }

    /**
     * Returns early while a connected subscription exists. Until the service offers both polling
     * actions, startTask retries every second. Otherwise it resets the state machine, replaces all
     * queued work with GetTransportInfo, GetPositionInfo, the subscription and the playlist
     * restore, and each get task pushes its apply step to the queue front.
     */
    @Override
    public void start()
    {
        Log.i(TAG, "(start)");
        if (subscription != null && subscription.isConnected())
            return;
        Service service = getAvTransportService();
        if (service == null || service.getAction("GetTransportInfo") == null || service.getAction("GetPositionInfo") == null)
        {
            mainHandler.postDelayed(startTask, 1000L);
        } else
        {
        	mainHandler.removeCallbacks(startTask);
        	// rcState is re-derived from transportState, or left at STATE_NONE when no report has
        	// arrived yet; the transport poll queued next then fires the real transition.
        	onStateTransition(EVENT_START);
            actionQueue.clear();
            actionQueue.enqueue(getTransportInfoTask);
            actionQueue.enqueue(getPositionInfoTask);
            actionQueue.enqueue(startSubscriptionTask);
            actionQueue.enqueue(initPlaylistTask);
            actionQueue.ensureRunning();
        }
    }

    @Override
    public void stop()
    {
        stopAll();
    }
    

    /**
     * While playing or paused the move waits for the renderer: a Stop with TRACK_PREV is queued
     * and onStateTransition steps back when STOPPED is reported. Otherwise the playlist steps back
     * at once and, if it could, the track is loaded without starting playback.
     */
    @Override
    public void previous()
    {
    	if (isPlaying() || isPaused())
    		requestStop(StopReason.TRACK_PREV);
        else        	
        {
           if (upnpManager.getBrowserHelper().prevTrack())
               loadCurrentTrack();
        }   
    }

    /**
     * Keeps at most one pauseTask waiting: a waiting copy is removed, and a new one is added
     * unless the queue reports pauseTask as its current step.
     */
    @Override
    public void pause()
    {
        if (!isServiceReady("Pause")) 
            return;
        actionQueue.removeTask(pauseTask, false);
        if (!actionQueue.isCurrent(pauseTask))
            actionQueue.enqueue(pauseTask);        
        actionQueue.ensureRunning();        
    }

    /**
     * Unlike start, this appends to whatever is already queued.
     */
    @Override
    public void refreshPlaylist()
    {
        actionQueue.enqueue(initPlaylistTask);
        actionQueue.ensureRunning();        
    }

    /**
     * Replaces any waiting position request with an immediate one.
     */
    public void refreshPosition()
    {
        requestPositionInfo(0,true);
    }
    
    /**
     * Adds a delayed position request without removing waiting ones; used after PLAYING reports
     * with 800 ms.
     */
    public void refreshPositionDelayed(int msDelay)
    {
        requestPositionInfo(msDelay, false);
    }
    
    
    /**
     * With executeNow a waiting position request is removed and a new one is queued after msDelay
     * unless one is current; without it a delayed request is simply added. refreshPosition passes
     * (0, true), for example.
     */
    public void requestPositionInfo(int msDelay, boolean executeNow)
    {        
        if (!isServiceReady("GetPositionInfo")) 
            return;
        boolean refresh = !executeNow;
        if (executeNow)
        {
           actionQueue.removeTask(getPositionInfoTask, false);
          if (!actionQueue.isCurrent(getPositionInfoTask))
              refresh = true;
        }   
   
        if (refresh) 
        {
            actionQueue.enqueueDelayed(getPositionInfoTask,msDelay);
        }
        
        actionQueue.ensureRunning();
    }


    /**
     * Mirrors pause() with playTask; also used after loadCurrentTrack to start the newly set URI.
     */
    @Override
    public void resume()
    {
        if (!isServiceReady("Play")) 
            return;
        actionQueue.removeTask(playTask, false);
        if (!actionQueue.isCurrent(playTask))
            actionQueue.enqueue(playTask);        
        actionQueue.ensureRunning();        
    }

    // Pause, as pause() sends it.
    @Override
    public void pausePlayback()
    {
        pause();
    }

    @Override
    public void stopPlayback()
    {
        requestStop(StopReason.USER);
    }

    /**
     * seconds are turned into the Seek target text by Duration. SeekTask equality ignores the
     * target, so removeTask matches any waiting SeekTask of this connector whatever its target.
     * Returns false only when the service lacks Seek.
     */
    @Override
    public boolean seek(long seconds)
    {
        if (!isServiceReady("Seek")) 
            return false;
        SeekTask task = new SeekTask(new Duration().setSeconds(seconds).formatWithStyle(1));
        actionQueue.removeTask(task, true);
        if (!actionQueue.isCurrent(task))
            actionQueue.enqueue(task);        
        actionQueue.ensureRunning();
        return true;
    }

    /**
     * Mirrors previous() with TRACK_NEXT and nextTrack.
     */
    @Override
    public void next()
    {
    	if (isPlaying() || isPaused())
    		requestStop(StopReason.TRACK_NEXT);
        else        	
        {
           if (upnpManager.getBrowserHelper().nextTrack())
               loadCurrentTrack();
        }   
    
    }

    /**
     * When playing or paused, the new track is loaded and played only after the renderer confirms
     * the TRACK_NEW stop; otherwise a user stop is queued ahead of loading the track, which is
     * then not started.
     */
    @Override
    public void onTrackChanged(PlaylistPlayer playlistPlayer)
    {
        Log.i(TAG,"(onCurrentTrackChange)");
        if (isPlaying() || isPaused()) 
        {
        	requestStop(StopReason.TRACK_NEW);
        }   
        else 
        { 
            requestStop(StopReason.USER);
            loadCurrentTrack();
        }                   
    }

    @Override
    public void onQueueChanged(PlaylistPlayer playlistPlayer){}


    /**
     * A waiting StopTask is replaced whatever its reason, since StopTask equality ignores the
     * reason; the reason that counts is the one recorded when the Stop is actually sent.
     */
    public void requestStop(StopReason reason)
    {
        Log.i(TAG,"(Stop) New task, reason:" + reason);
        if (!isServiceReady("Stop")) 
            return;
    	StopTask task = new StopTask(reason);
        actionQueue.removeTask(task, true);
        if (!actionQueue.isCurrent(task))
            actionQueue.enqueue(task);        
        actionQueue.ensureRunning();        
    }


    /**
     * Acts on rcState and the playlist's intent. LOAD only reports null. While playing or paused,
     * STOP stops and loads without playing, and PLAY goes through the TRACK_NEW stop path. When
     * stopped, the track is reloaded and started only for PLAY. In STATE_NONE, STOP and PLAY
     * behave like the stopped case; CONTINUE and any other intent just report the current item.
     */
    @Override
    public void onStateChanged(PlaylistPlayer playlistPlayer,
            PlaylistPlayer.Listener.PlayState intent)
    {
        Log.i(TAG,"(onCurrentTrackSet)state: " + rcState + ", intent: " + intent);
        if (intent == PlaylistPlayer.Listener.PlayState.LOAD)
        {
            notifyTrackEnded(null);
            return;
        }        
        if (isPlaying() || isPaused())
        {
            if (intent == PlaylistPlayer.Listener.PlayState.STOP)
            {
               requestStop(StopReason.USER);
               loadCurrentTrack();
               return;
            }
            else
               if (intent == PlaylistPlayer.Listener.PlayState.PLAY)
               {
            	   requestStop(StopReason.TRACK_NEW);
            	   return;
               }
        }
        else if (isStopped())
        {
                requestStop(StopReason.USER);
                if (loadCurrentTrack())
                   if (intent == PlaylistPlayer.Listener.PlayState.PLAY)
                        resume(); 
        	    return;
        }    
        else if (intent == PlaylistPlayer.Listener.PlayState.STOP)
               {
                   requestStop(StopReason.USER);
                   loadCurrentTrack();
                   return;
               }
        
        else if (intent == PlaylistPlayer.Listener.PlayState.CONTINUE)
        {  
            // keep the current track as it is
        }
                   
        else if (intent == PlaylistPlayer.Listener.PlayState.PLAY)
               {
                   requestStop(StopReason.USER);
                   if (loadCurrentTrack())
                      resume();
        	    return;
               }   
        UPNPContentItem item = upnpManager.getBrowserHelper().getCurrent();
        notifyTrackEnded(item);   
    }

  

    /**
     * Stores the position whatever its source and passes the track URI and metadata to
     * setTrackUri, which loads a new item only when the URI changed.
     */
    public void setTrackPosition(PositionInfo positionInfo, boolean isUpnpCall)
    {
        lastPositionInfo = positionInfo;

        if (positionInfo != null)
            setTrackUri(positionInfo.getTrackURI(), positionInfo.getTrackMetaData());
    }

    /**
     * With itsTime true the clock is resynced: 30 s elapsed of a 200 s track gives elapsedSeconds
     * 30, remainingSeconds 170, baseTimeMillis now - 30000, and a tick in 1 s. Ticks call it with
     * false and act on the state in lastTransportInfo rather than on the filtered transportState.
     */
    private void updateElapsed(boolean itsTime)
    {
        // Monotonic milliseconds from System.nanoTime, so wall-clock changes do not move the
        // position.
        final long now = System.nanoTime() / 1000000L;
        
        // CUSTOM stands for no report yet and takes the final branch, which stops ticking.
        TransportState transportState = TransportState.CUSTOM;
        if (lastTransportInfo != null)
            transportState = lastTransportInfo.getCurrentTransportState();
        // -1 marks unknown; a duration that fails to parse stays -1, and remainingSeconds then
        // comes out negative, for example -1 - 10 = -11.
        long elapsedOnStream = -1L;
        long duration = -1L;
        if (lastPositionInfo != null)
        {
            try
            {
                duration = lastPositionInfo.getTrackDurationSeconds();
            }
            catch (Exception ex) { }
            elapsedOnStream = lastPositionInfo.getTrackElapsedSeconds();
        }
        if (itsTime)
        {
            // The previous tick is cancelled so only one tick chain runs after a resync.
            if (tickTask != null)
                mainHandler.removeCallbacks(tickTask);
            tickTask = new TickTask();
            mainHandler.postDelayed(tickTask, 1000L);
            elapsedSeconds = elapsedOnStream < 0L ? 0L : elapsedOnStream;
            baseTimeMillis = now - elapsedSeconds * 1000L;
            remainingSeconds = duration - elapsedSeconds;
            notifyProgress(elapsedSeconds, remainingSeconds);
        } else
        if (transportState == TransportState.PLAYING)
        {
            long delay;
            // Counts whole seconds passed since the last counted one and keeps the remainder: 2350
            // ms past baseTimeMillis + elapsedSeconds * 1000 adds 2 and schedules the next tick in
            // 650 ms, keeping ticks on second boundaries.
            for (delay = now - (baseTimeMillis + elapsedSeconds * 1000L); delay >= 1000L; delay -= 1000L)
                elapsedSeconds = elapsedSeconds + 1L;

            tickTask = new TickTask();
            mainHandler.postDelayed(tickTask, 1000L - delay);
            // Clamped to a known duration, so remainingSeconds bottoms out at 0 until the renderer
            // reports the end.
            if (duration >= 0L && elapsedSeconds > duration)
                elapsedSeconds = duration;
            remainingSeconds = duration - elapsedSeconds;
            notifyProgress(elapsedSeconds, remainingSeconds);
        } else if (transportState == TransportState.STOPPED)
        {
            tickTask = null;
            // On stop, a position short of the end resets to 0 and one past the end is clamped;
            // exactly at the end nothing is reported.
            if (duration >= 0L)
            {
                if (elapsedSeconds < duration)
                {
                    elapsedSeconds = 0L;
                    remainingSeconds = duration;
                    notifyProgress(0L, remainingSeconds);
                } else
                if (elapsedSeconds > duration)
                {
                    elapsedSeconds = duration;
                    remainingSeconds = 0L;
                    notifyProgress(duration, 0L);
                }
            } else
	    {
            elapsedSeconds = 0L;
            remainingSeconds = 0L;
            notifyProgress(0L, 0L);
	    }
        } else
	{
            // Paused and other states post no tick, so elapsedSeconds stays put until the next
            // resync.
            tickTask = null;
	}
    }

    
    /**
     * The item parsed from the renderer's URI, not the playlist selection.
     */
    @Override
    public UPNPContentItem getCurrentItem()
    {
        return currentItem;
    }


    @Override
    public void addListener(PlayerListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(PlayerListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Derived from the filtered transportState; null before the first report or for states
     * toPlaybackStatus does not map.
     */
    @Override
    public PlayerControl.PlayState getState()
    {
        return toPlaybackStatus(transportState);
    }
    
    /**
     * Queued Stop carrying the reason that sendStop records. Equality compares only the owning
     * connector, so any two StopTasks of one connector are equal and removeTask replaces a waiting
     * stop.
     */
    public class StopTask implements Runnable
    {
        private StopReason reason;

        public StopTask(StopReason reason)
        {
            this.reason = reason;
        }

        @Override
        public void run()
        {       
            // After a Stop is handed off, a transport poll is pushed to the queue front, so the
            // renderer's state after stopping is read next.
            if(sendStop(reason)) 
            {
                   actionQueue.enqueueFirst(getTransportInfoTask);
            } 
        }

        @Override
        public String toString()
        {
            return "stopClass";
        }
        
        private PlayerControl getPlayer()
        {
            return PassiveConnector.this;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (getClass() != o.getClass())
                return false;
            StopTask other = (StopTask)o;
            if (!getPlayer().equals(other.getPlayer()))
                return false;
            return true;
        }

    }

    /**
     * Queued Seek; equality ignores the target in the same way as StopTask.
     */
    public class SeekTask implements Runnable
    {
        private String target;
        

        public SeekTask(String target)
        {
            this.target = target;
        }

        @Override
        public void run()
        {       
            // refreshPosition replaces any waiting position request so the position after seeking
            // is read.
            if(sendSeek(target)) 
                refreshPosition();
        }

        @Override
        public String toString()
        {
            return "seekClass";
        }

        private PlayerControl getPlayer()
        {
            return PassiveConnector.this;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (getClass() != o.getClass())
                return false;
            SeekTask other = (SeekTask)o;
            if (!getPlayer().equals(other.getPlayer()))
                return false;
            return true;
        }
    }

            
    /**
     * Queued SetAVTransportURI; equality ignores the item, so queueUri replaces a waiting URI
     * change with the newest item.
     */
    public class SetUriTask implements Runnable
    {

        private UPNPContentItem item;
     

        public SetUriTask(UPNPContentItem item)
        {
            this.item = item;
        }
      
        @Override
        public void run()
        {
            sendSetAvTransportUri(item);
        }
       
        @Override
        public String toString()
        {
                return "SetAVTransportURIClass";
        }
       
        private PlayerControl getPlayer()
        {
            return PassiveConnector.this;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (getClass() != o.getClass())
                return false;
            SetUriTask other = (SetUriTask)o;
            if (!getPlayer().equals(other.getPlayer()))
                return false;
            return true;
        }

    }


    /**
     * Posted with a delay by updateElapsed; it re-posts the real update, so updateElapsed(false)
     * runs as a later main-thread message and schedules the next tick itself.
     */
    public class TickTask implements Runnable
    {

        public void run()
        {
            Runnable tick = new Runnable()
            {
                public void run()
                {
                    updateElapsed(false);
                }


            };
            mainHandler.post(tick);
        }

    }

    /**
     * Runs on a thread started by setTrackUri or setMediaInfoTask; any exception or
     * OutOfMemoryError while building the item gives null, which is still stored and reported.
     */
    public class TrackUriLoader implements Runnable
    {

        private String uri;
        private String metaData;

        public TrackUriLoader(String uri, String metaData)
        {
            this.uri = uri;
            this.metaData = metaData;
        }

        public void run()
        {
            UPNPContentItem item;
            try
            {
                item = new UPNPContentItem(uri,metaData);      
            }
            catch (Exception e) 
            {
                item = null;
            }
            catch (java.lang.OutOfMemoryError e)
            {
                System.gc();
                item = null;
            }             
            final UPNPContentItem loaded = item; 
            // The result is handed back to the main thread before currentItem or the listeners are
            // touched.
            mainHandler.post(new Runnable(){
                public void run()
                {

                    Log.i(TAG,"New Track URI set:" + loaded);
                    setCurrentItem(loaded);
                    notifyTrackChanged(loaded);
                }
            });
        }


    }
    
    // Keeps the remote-control state in step with the renderer's transport state.
    private void onStateTransition(int event)
    {
        Log.i(TAG,"Streamer state: " + getTransportState() + ", RC State: " + rcState + " , reason: " + event);
        // EVENT_START wipes rcState and the failure count, so it always ends in the STATE_NONE
        // case, which derives rcState from transportState.
        if (event == EVENT_START) 
        {
           rcState = STATE_NONE;
           errorCount = 0;
        }
  
        switch(rcState)
        {
            case STATE_PLAYING:
                if (event == EVENT_START) 
                {
                    switch(getTransportState()){
                       case PLAYING:
                           break;
                       case PAUSED_PLAYBACK:
                           rcState = STATE_PAUSED;
                           break;
                       case STOPPED:
                           rcState = STATE_STOPPED;
                           break;
                       default:
                           rcState = STATE_NONE;                           
                            
                   }
               }
                else               
                if (event == EVENT_ACTION_STOP) 
                {
                    // A renderer stop is read by stopReason: NONE (no Stop sent from here), UPNP
                    // and TRACK_NEXT advance and play the next track, USER stops, TRACK_NEW plays
                    // the selected track, TRACK_PREV steps back. With no further track rcState
                    // becomes STATE_STOPPED; when a track is loaded it stays PLAYING until the
                    // renderer reports again.
                    Log.i(TAG,"mUserStop: " + stopReason);
                    switch(stopReason)
                    {
                    case NONE:
                    case UPNP:
                    case TRACK_NEXT:
                        if (upnpManager.getBrowserHelper().nextTrack())
                        {
                        	if (loadCurrentTrack())
                        		resume();
                        }
                        else
                        {
                            Log.i(TAG,"Really stopped");
                    	    rcState =  STATE_STOPPED;
                        }	
                    	break;
                    case USER:
                        Log.i(TAG,"Really stopped");
                        rcState =  STATE_STOPPED;
                 	    break;
                    case TRACK_NEW:
                        if (upnpManager.getBrowserHelper().getCurrent() != null && loadCurrentTrack())
                            resume();
                        break;
                    case TRACK_PREV:
                        if (upnpManager.getBrowserHelper().prevTrack())
                        {
                        	if (loadCurrentTrack())
                        		resume();
                        }
                        else
                        {
                            Log.i(TAG,"Really stopped");
                    	    rcState =  STATE_STOPPED;
                        }	
                    	break;
                    default:
                   	    rcState =  STATE_STOPPED;
                    }	
                    // The position is re-read after every handled stop, whichever branch ran.
                    refreshPosition();
                } 
                else
                if (event == EVENT_START_PLAY) 
                {
                	refreshPositionDelayed(800);
                }  
                else
                if (event == EVENT_START_PAUSE) 
                {
                    refreshPosition();
                    rcState =  STATE_PAUSED;
                }  
                else
                if (event == EVENT_ACTION_PRESS) 
                {
                    resume();
                    refreshPositionDelayed(800);
                }  
                  break;
            case STATE_PAUSED:
                if (event == EVENT_START) 
                {
                    switch(getTransportState()){
                       case PLAYING:
                           rcState = STATE_PLAYING;
                           break;
                       case PAUSED_PLAYBACK:
                           break;
                       case STOPPED:
                           rcState = STATE_STOPPED;
                           break;
                       default:
                           rcState = STATE_NONE;                           
                    }
                }
                else
                if (event == EVENT_ACTION_STOP) 
                {
                    // Same stop handling as in STATE_PLAYING.
                    Log.i(TAG,"mUserStop: " + stopReason);
                    switch(stopReason)
                    {
                    case NONE:
                    case UPNP:
                    case TRACK_NEXT:
                       if (upnpManager.getBrowserHelper().nextTrack())
                       {
                       	   if (loadCurrentTrack())
                       		   resume();
                       }
                       else
                       {
                           Log.i(TAG,"Really stopped");
                    	   rcState =  STATE_STOPPED;
                       }
                       break;
                    case USER:
                       Log.i(TAG,"Really stopped");
                       rcState =  STATE_STOPPED;
                       break;
                    case TRACK_NEW:
                       if (upnpManager.getBrowserHelper().getCurrent() != null && loadCurrentTrack())
                           resume();
                       break;
                    case TRACK_PREV:
                       if (upnpManager.getBrowserHelper().prevTrack())
                       {
                       	   if (loadCurrentTrack())
                       		   resume();
                       }
                       else
                       {
                           Log.i(TAG,"Really stopped");
                    	   rcState =  STATE_STOPPED;
                       }
                       break;
                    default:
                   	  rcState =  STATE_STOPPED;
                    }	
                    refreshPosition();
                 }
                 else
                 if (event == EVENT_ACTION_PRESS) 
                 {
                     resume();
                 }
                 else
                 if (event == EVENT_START_PLAY) 
                 {
                	 refreshPosition();
                	 rcState = STATE_PLAYING;
                 }
                 break;
            case STATE_STOPPED:            
                if (event == EVENT_START) 
                {
                    switch(getTransportState()){
                       case PLAYING:
                           rcState = STATE_PLAYING;
                           break;
                       case PAUSED_PLAYBACK:
                           rcState = STATE_PAUSED;
                           break;
                       case STOPPED:
                           break;
                       default:
                           rcState = STATE_NONE;                           
                    }
                }
                else
                if (event == EVENT_START_PAUSE) 
                {
                  rcState = STATE_PAUSED;
                  refreshPosition();
                }
                else
                if (event == EVENT_START_PLAY) 
                {
                    rcState =  STATE_PLAYING;
                    refreshPositionDelayed(800);
                }
                else
                if (event == EVENT_ACTION_STOP) 
                {	
                    // A stop report while stopped changes nothing here; stopReason is still reset
                    // below.
                    rcState = STATE_STOPPED;
                }  
                
                break;
            case STATE_NONE: 
                // With no renderer state known yet the event alone sets rcState; otherwise rcState
                // is copied from transportState, where NO_MEDIA_PRESENT and other states give
                // STATE_NONE.
                if (getTransportState() == null) 
                {
                    if (event == EVENT_START_PAUSE) 
                    {
                      rcState = STATE_PAUSED;
                    }
                    else
                    if (event == EVENT_START_PLAY) 
                    {
                        rcState =  STATE_PLAYING;
                    }
                    else
                    if (event == EVENT_ACTION_STOP || event == EVENT_ACTION_PRESS)
                        rcState = STATE_STOPPED;
                    else
                        rcState = STATE_NONE;
                }
                else
                {
                    switch(getTransportState()){
                       case PLAYING:
                           rcState = STATE_PLAYING;
                           break;
                       case PAUSED_PLAYBACK:
                           rcState = STATE_PAUSED;
                           break;
                       case STOPPED:
                           rcState = STATE_STOPPED;
                           break;
                       default:
                           rcState = STATE_NONE;                           
                    }
                }
                  
                 break;
            default: 
                Log.i(TAG,"Unknown state");
        };   
        // Resetting here makes a recorded reason apply to one stop report only.
        if (event == EVENT_ACTION_STOP)
           stopReason = StopReason.NONE;
        Log.i(TAG, "Exit state: " + rcState);
    }
    
    
    
    /**
     * Keeps the current filtered state for null or TRANSITIONING reports; PLAYING followed by
     * TRANSITIONING stays PLAYING.
     */
    private TransportState resolveState(TransportState aService)
    {
        if (aService == null)
        {
            return transportState;
        }
        if (aService == TransportState.TRANSITIONING)
        {
            return transportState;
        } else
        {
            return aService;
        }
    }


    /**
     * Returns false only when the service lacks SetAVTransportURI; true means queued, not yet
     * sent.
     */
    public boolean queueUri(UPNPContentItem item)
    {
        if (!isServiceReady("SetAVTransportURI")) 
            return false;
        
        SetUriTask task = new SetUriTask(item);
        actionQueue.removeTask(task, false);
        if (!actionQueue.isCurrent(task))
            actionQueue.enqueue(task);        
        actionQueue.ensureRunning();
        return true;
    }


    /**
     * Returns the previous item; called on the main thread by TrackUriLoader.
     */
    public UPNPContentItem setCurrentItem(UPNPContentItem item)
    {
        UPNPContentItem prev = currentItem;
        currentItem = item;
        return prev;
    }


    /**
     * Returns false and loads nothing when the URI matches currentUri ignoring case or both are
     * null; otherwise it starts a loader thread and records the URI at once, so the same URI
     * arriving again before loading ends is ignored.
     */
    public boolean setTrackUri(final String trackURI, String metadata)
    {
        if ((trackURI == null && currentUri == null) | (trackURI != null && trackURI.equalsIgnoreCase(currentUri)))
        {
            return false;
        } else
        {
            Log.i(TAG,"(setTrackUri)New URI: " + trackURI + " Old URI: " + currentUri);
            new Thread(new TrackUriLoader(trackURI, metadata)).start();
            currentUri = trackURI;
            return true;
        }
    }

    /**
     * A report without state skips the state machine and listeners but is still kept as
     * lastTransportInfo for updateElapsed. Listeners get the reported state mapped by
     * toPlaybackStatus, not the filtered one, so TRANSITIONING reaches them as null.
     */
    public void applyTransportInfo(TransportInfo info)
    {
        if (info.getCurrentTransportState() != null)
        {
            TransportState transportState = info.getCurrentTransportState();
            handleStateEvent(transportState);
            notifyPlayState(toPlaybackStatus(transportState));
        }
        lastTransportInfo = info;
    }
    
    /**
     * Zero until a position has been applied, then the locally ticked value.
     */
    @Override
    public long getPosition()
    {
        if (lastPositionInfo != null)
            return elapsedSeconds;
        else
            return 0L;
    }

    @Override
    public long getRemainingTime()
    {
        if (lastPositionInfo != null)
            return remainingSeconds;
        else
            return 0L;
    }

    /**
     * Taken straight from the last report rather than from the ticked fields.
     */
    @Override
    public long getDuration()
    {
        if (lastPositionInfo != null)
            return lastPositionInfo.getTrackDurationSeconds();
        else
            return 0L;
    }


    /**
     * Maps the three settled states; every other state and null give null.
     */
    public PlayerControl.PlayState toPlaybackStatus(TransportState state)
    {
       if (state != null)
       switch(state){
       case PLAYING:
            return PlayerControl.PlayState.PLAYING;
       case PAUSED_PLAYBACK:
            return PlayerControl.PlayState.PAUSED;
       case STOPPED:
            return PlayerControl.PlayState.STOPPED;
       default:
           break;
            
       }
       return null;
    }
    
    public TransportState getTransportState()
    {
        return transportState;
    }

 
    /**
     * Filters a reported state before it reaches onStateTransition. A report is dropped while
     * transportState remains TRANSITIONING, or when the resolved state equals the current one and
     * it is STOPPED with stopReason NONE; an unchanged PLAYING or PAUSED_PLAYBACK still passes and
     * fires its event again.
     */
    public void handleStateEvent(TransportState newState)
    {
    	String message;
    	if (newState == null)
        	message = "New state event: UNKNOWN";
        else 
        	message = "New state event: " + newState.getValue();
 
        if (lastTransportInfo == null)
        	message += ", was: UNKNOWN";
        else 
        	message += ", was: " + lastTransportInfo.getCurrentTransportState().getValue();

        if (transportState == null)
        	message += ", filtered: UNKNOWN";
        else 
        	message += ", filtered: " + transportState.getValue();
        
        // When transportState is TRANSITIONING, as setTransportInfoTask leaves it, the report is
        // adopted outright before the checks below.
        boolean redundant =  (transportState == TransportState.TRANSITIONING);
        if (redundant)
        	transportState = newState;
        
        TransportState mServiceState = resolveState(newState);
        
        // Current STOPPED with reason already reset to NONE and another STOPPED report: the states
        // match, redundant becomes STOPPED and NONE, true, and the report is dropped. Current
        // PLAYING, reason USER, STOPPED reported: the states differ, transportState becomes
        // STOPPED and EVENT_ACTION_STOP fires.
        redundant |= (mServiceState == transportState);
        if (redundant)
        	redundant = (transportState == TransportState.STOPPED && stopReason == StopReason.NONE) ;

        redundant |= (transportState == TransportState.TRANSITIONING);
        
        
        if (redundant)
        {
        	Log.i(TAG,"(Filtered)state unchanched: " + message);
            return;
        }

    	Log.i(TAG,message);
    	transportState = resolveState(newState);
	
    	
        // The switch uses the raw report, so TRANSITIONING and unmapped states reach only the
        // warning, while NO_MEDIA_PRESENT is handled as a stop.
        if ( newState != null)
        {
        	switch(newState)
            {
            case PLAYING:
                onStateTransition(EVENT_START_PLAY);
                break;
            case STOPPED:                
            case NO_MEDIA_PRESENT:
                onStateTransition(EVENT_ACTION_STOP);
                break;
            case PAUSED_PLAYBACK:
                onStateTransition(EVENT_START_PAUSE);
                break;
            default:
                Log.w(TAG,"Dunno what to do with this state");
                break;
            }
        }
    }


    @Override
    public void setItem(UPNPContentItem item, boolean autoplay)
    {
        throw new IllegalStateException("Not yet implemented");       
    }

    /**
     * These read rcState, the remote control's view, not the filtered transportState.
     */
    public boolean isPlaying(){
    	return rcState == STATE_PLAYING; 
    	}
    
    public boolean isPaused(){ 
    	return rcState == STATE_PAUSED;
    }

    public boolean isStopped(){ 
    	return rcState == STATE_STOPPED;
    }

    /**
     * In onStateTransition UPNP is handled like NONE and TRACK_NEXT; label holds name().
     */
    public static enum StopReason {
    	NONE,
    	UPNP,
    	USER, 
    	TRACK_NEW,
    	TRACK_NEXT,
    	TRACK_PREV;
    	public String label;

    	StopReason()
    	{
    		label = name();
    	}
    	
    	/**
    	 * Returns a new array on each call, in declaration order.
    	 */
    	static public  StopReason[] allValues()
    	{
    		StopReason[] result = new StopReason[]{
    				NONE,
    		    	UPNP,
    		    	USER, 
    		    	TRACK_NEW,
    		    	TRACK_NEXT,
    		    	TRACK_PREV
    		}; 
    		return result;
    	
    	}	
    }
    
}
