/*
 * Wires the Wifi monitor, discovery service, device manager and firmware updater together, and
 * runs their work on one shared thread pool. The constructor builds each component, and packets
 * received by discovery flow through onMessage into the device manager's handlePacket. start loads
 * saved devices from Settings and then starts Wifi monitoring with this object as the listener.
 * onStateChanged starts discovery when Wifi connects and stops it when Wifi drops, clearing the
 * device manager each time. stop shuts down the components first, then the pool, then the monitor.
 */
package app.network;

import android.util.Log;

import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;

import app.network2.DiscoveryService;
import app.network2.Packet;
import app.player.config.Settings;
import app.player.config.WifiMonitor;
import app.state.FirmwareUpdater;
import device2.Device2;
import device3.DeviceManager;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jupnp.util.Exceptions;

public class NetworkController implements WifiMonitor.StateListener
{
    public static final String TAG = "l.a";

    public CHService service;
    public WifiMonitor wifiMonitor;
    public FirmwareUpdater scheduler;
    public DiscoveryService sessionManager;
    public DeviceManager streamController;
    /**
     * Every getXExecutor method returns this one pool, so shutdownNow in stop ends queued and
     * running work for discovery, devices and the updater alike.
     */
    public final ExecutorService executor;

    /**
     * Zero core threads, no upper limit and a SynchronousQueue: each task goes to an idle thread
     * or a new one, and a thread that stays idle for 60 seconds ends.
     */
    static public class ThreadPool extends ThreadPoolExecutor
    {
        public ThreadPool()
        {
            // Because the maximum pool size is unbounded, rejections come mainly after shutdown;
            // the task's class is logged and then the task is dropped.
            this(new NamedThreadFactory(), new DiscardPolicy()
            {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor e)
                {
                    Log.i(TAG, "Thread pool rejected execution of " + r.getClass());
                    super.rejectedExecution(r, e);
                }
            });
        }

        public ThreadPool(ThreadFactory threadFactory, RejectedExecutionHandler rejectedExecutionHandler)
        {
            super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory, rejectedExecutionHandler);
        }

        /**
         * t is set only when a task run through execute throws; tasks from submit keep their
         * exception in the Future, so nothing is logged for them here.
         */
        @Override
        public void afterExecute(Runnable r, Throwable t)
        {
            super.afterExecute(r, t);
            if (t != null)
            {
                // Interruptions are expected once stop calls shutdownNow, so only other root
                // causes are logged.
                Throwable cause = Exceptions.unwrap(t);
                if (!(cause instanceof InterruptedException))
                {
                    Log.w(TAG, "Thread terminated " + r + " abruptly with exception: " + t);
                    Log.w(TAG, "Root cause: " + cause);
                }
            }
        }
    }

    /**
     * Names threads ch-1, ch-2 and so on, and forces non-daemon, normal-priority threads, since a
     * new Thread otherwise copies both settings from the thread that creates it.
     */
    public static class NamedThreadFactory implements ThreadFactory
    {
        public final ThreadGroup group;
        public final AtomicInteger threadNumber = new AtomicInteger(1);
        public final String namePrefix = "ch-";

        public NamedThreadFactory()
        {
            SecurityManager securityManager = System.getSecurityManager();
            group = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon()) t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    public NetworkController(CHService service)
    {
        Log.i(TAG, "(constructor)");
        executor = new ThreadPool();
        this.service = service;
        wifiMonitor = new WifiMonitor(service);
        // onMessage reads streamController, which is assigned only after this statement, so the
        // field must be set before discovery delivers its first packet.
        sessionManager = new DiscoveryService(getDiscoveryExecutor(), this)
        {
            @Override
            public void onMessage(Packet data, Device2 device2, boolean accepted)
            {
                streamController.handlePacket(data, device2, accepted);
            }
        };
        streamController = new DeviceManager(getStreamExecutor(),this);

        scheduler = new FirmwareUpdater(getTaskExecutor(), this);
    }

    /**
     * Decides from wifiMonitor.isWifiConnected rather than from the state argument. A new local
     * address while already connected arrives as state 4 with discovery running, so neither branch
     * runs and discovery is not restarted.
     */
    @Override
    public void onStateChanged(int state)
    {
        Log.i(TAG, "(onWifiStatusChange)status: " + state);
        // this will only start it if Wifi is connected
        if (wifiMonitor.isWifiConnected() && !sessionManager.isRunning())
        {
            Log.i(TAG, "(onWifiStatusChange)start");
            streamController.clearAll();
            sessionManager.start2();
        }
        else if (!wifiMonitor.isWifiConnected() && sessionManager.isRunning())
        {
            Log.i(TAG, "(onWifiStatusChange)stop");
            sessionManager.stop5();
            streamController.clearAll();
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public File getFilesDir() {
        return service.getFilesDir();
    }

    /**
     * Returns false rather than throwing when wifiMonitor is null.
     */
    public boolean isWifiConnected() {
        return (wifiMonitor != null) && wifiMonitor.isWifiConnected();
    }

    public DiscoveryService getSessionManager()
    {
        return sessionManager;
    }

    public Executor getDiscoveryExecutor()
    {
        return getExecutor();
    }

    public Executor getTaskExecutor()
    {
        return getExecutor();
    }

    public Settings getSettings()
    {
        return service.getPreferences();
    }

    public Executor getStreamExecutor()
    {
        return getExecutor();
    }

    public FirmwareUpdater getScheduler()
    {
        return scheduler;
    }

    public DeviceManager getStreamController()
    {
        return streamController;
    }

    public void start()
    {
        Log.i(TAG, "(start)");

        streamController.loadStatus(service.getPreferences().getDeviceList(), service.getPreferences().getDeviceServiceRoom());
        // The listener is set before wifiMonitor.start so the first state the monitor reports
        // reaches onStateChanged; the monitor notifies only on a change, so a state reported while
        // no listener is set is not sent again.
        wifiMonitor.setListener(this);
        wifiMonitor.start();
    }

    /**
     * The shutdown flag is only logged. Components stop before shutdownNow interrupts the pool's
     * threads, and afterExecute skips those interruptions; the listener is cleared last so no
     * later callback can restart discovery.
     */
    public void stop(boolean shutdown)
    {
        Log.i(TAG, "(stop) shutdown: " + shutdown);
        sessionManager.stop5();
        scheduler.stop();
        streamController.restart();

        getExecutor().shutdownNow();
        wifiMonitor.stop3();
        wifiMonitor.setListener(null);
    }
}
