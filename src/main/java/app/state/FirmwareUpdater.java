/*
 * Runs a per-device firmware update state machine on a background thread. Each pass of Runner.run
 * moves every managed device one step: querying its versions, fetching the latest version file and
 * archive over HTTP or HTTPS into a local firmwares folder, then sending archive entries to the
 * device in chunks. Steps that talk to the device are posted to the Android main looper and switch
 * a _WAIT state to _DONE when the call returns. The runner then arms the device timer and polls
 * the reply in a _GET state. setStateAfter and powerOff end a cycle, and a settings value read on
 * every pass picks the mode.
 */
package app.state;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import app.image.CrcUtils;
import app.network.NetworkController;
import app.player.config.Settings;
import app.text.Version;
import app.zip.extra.ArchiveEntry;
import app.zip.extra.ArchiveFile;

import device3.DeviceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Owns the firmwares cache folder and the single Runner. The constructor starts the runner on the
 * given executor, and stop and wakeUp only forward to it.
 */
public class FirmwareUpdater  {

    public static final String TAG = "o.a";

    /**
     * Supplies the DeviceManager and Settings, both fetched again on every pass. If either is
     * null, that pass skips all devices and just sleeps.
     */
    public NetworkController deviceProvider;
    /**
     * Used once, in the constructor, to start the runner.
     */
    public Executor executor;
    /**
     * Cache for the version file, named by device.getVersionFileName(), and for archives, named by
     * the first token of the version file. isInFirmwareDir keeps the archive names inside this
     * folder.
     */
    public File firmwareDir;
    /**
     * Created in the constructor and handed to the executor there; it is never replaced.
     */
    public Runner runner;

    /**
     * Polling loop plus the helpers that end a cycle. run must execute on one thread only: it
     * keeps the previous setting in a local variable and records its own Thread so that
     * interrupt() can cut a sleep short.
     */
    public class Runner implements Runnable {

        /**
         * Tested at the top of each pass, so a request made mid-pass takes effect after that pass.
         * It is volatile so a write from another thread is seen, and nothing resets it.
         */
        public volatile boolean stopRequested = false;
        /**
         * Starts true and is cleared only when run returns, so it stays true if run was never
         * started.
         */
        public volatile boolean running = true;
        /**
         * Set when run starts and cleared when it ends; interrupt() does nothing while it is null.
         */
        public Thread thread;

        /**
         * Ends the current cycle. It cancels the device timer, stores delay as the wait before the
         * next check, and records state as the check state shown to listeners. notifyListener is
         * called with 4096 only when the check state really changes, and only for a
         * device2.Device2 while a DeviceManager exists. For example, IDLE to CHECK_DONE notifies,
         * while IDLE to IDLE does not. The comparison must run before setCheckState overwrites the
         * old value.
         */
        public final void setStateAfter(Device2 device, long delay, Device2.CheckState state) {

            // Cancelled first so that a response timeout armed by a _DONE state does not outlive
            // the cycle.
            device.getTimer().cancel();
            device.setCheckDelay(delay);

            // Fetched again here because the provider may return null. In that case the
            // notification is skipped, but both states are still updated.
            DeviceManager deviceManager = deviceProvider.getStreamController();

            if(deviceManager != null) {
                if(device instanceof device2.Device2) {
                    if (device.getCheckState() != state) {
                        deviceManager.notifyListener((device2.Device2) device, 4096, -1);
                    }
                }
            }

            device.setCheckState(state);
            // Every exit through here lands in FW_SM_IDLE, the state from which a new check cycle
            // starts.
            device.setFirmwareState(Device2.FirmwareState.FW_SM_IDLE);
        }

        /**
         * Switches the device's updater off. It cancels the timer, notifies the listener when the
         * check state is not IDLE, clears progress and sets FW_SM_OFF. Unlike setStateAfter, it
         * leaves the check state and check delay untouched. The FW_SM_OFF case brings the device
         * back to FW_SM_IDLE with zero delay once the mode allows updates again.
         */
        public final void powerOff(Device2 device) {

            device.getTimer().cancel();

            DeviceManager deviceManager = deviceProvider.getStreamController();

            if(deviceManager != null) {
                if (device instanceof device2.Device2) {
                    if (device.getCheckState() != Device2.CheckState.IDLE) {
                        deviceManager.notifyListener((device2.Device2) device, 4096, -1);
                    }
                }
            }

            device.resetProgress();
            device.setFirmwareState(Device2.FirmwareState.FW_SM_OFF);
        }

        /**
         * Wakes the runner from its Thread.sleep so that the next pass starts at once. run
         * swallows the InterruptedException, so this alone never ends the loop.
         */
        public void interrupt() {
            if(thread != null) {
                thread.interrupt();
            }
        }

        @Override
        public void run() {

            // Sleep before the next pass. It is reset to 5000 ms each pass and only ever lowered:
            // any device outside FW_SM_IDLE lowers it to 1000 ms, and the transfer states lower it
            // to 100 ms. The busiest device therefore sets the pace for all of them.
            long delay;
            // -1 means no pass with settings has run yet, so the first such pass never counts as a
            // change of setting.
            int previousDeviceServiceRoom = -1;
            // Recorded so that interrupt() and stop(), called from other threads, can reach this
            // thread.
            thread = Thread.currentThread();

            while (!stopRequested) {

                delay = 5000;

                // Both are fetched again on every pass, so a controller or settings object that
                // appears later is picked up without a restart.
                DeviceManager deviceManager = deviceProvider.getStreamController();
                Settings settings = deviceProvider.getSettings();

                // Without a DeviceManager or Settings, the pass only sleeps 5000 ms, and
                // previousDeviceServiceRoom keeps its old value.
                if (deviceManager != null && settings != null) {

                    // Mode value read on every pass. 0 switches every device off. 1 stops after a
                    // newer version is found and reports CHECK_DONE without downloading. Any other
                    // value goes on to download and transfer.
                    int deviceServiceRoom = settings.getDevicesFirmwareUpdater();
                    boolean forcedCheck = deviceServiceRoom == 0;

                    // A change of setting empties the local cache and sends every device that is
                    // not already off through powerOff. In the same pass, the FW_SM_OFF case
                    // returns it to FW_SM_IDLE with zero delay when the new value is not 0 and its
                    // upgrader is enabled. Each device therefore restarts its cycle at once.
                    if(previousDeviceServiceRoom != -1 && deviceServiceRoom != previousDeviceServiceRoom) {
                        clearFiles();
                        forcedCheck = true;
                    }

                    for (device2.Device2 remoteDevice : deviceManager.sortedDevices()) {

                        // Only devices of this package's Device2 type take part; the loop skips
                        // all others.
                        Device2 device = remoteDevice instanceof Device2 ? (Device2) remoteDevice : null;

                        if (device == null) {
                            continue;
                        }

                        // A device already in FW_SM_OFF is not powered off again, so the listener
                        // is not notified on every pass in mode 0.
                        if ((forcedCheck || !device.isUpgraderEnabled())
                                && device.getFirmwareState() != Device2.FirmwareState.FW_SM_OFF) {
                            powerOff(device);
                        }

                        // Read after any powerOff above, so a device switched off here is handled
                        // by the FW_SM_OFF case in this same pass. The delay cap after the switch
                        // also tests this value, not the state the step leaves behind.
                        Device2.FirmwareState state = device.getFirmwareState();

                        switch (state) {
                            case FW_SM_OFF:
                                // In mode 0 devices stay off; otherwise an enabled upgrader
                                // restarts at once, with a zero check delay.
                                if(deviceServiceRoom != 0 && device.isUpgraderEnabled()) {
                                    setStateAfter(device, 0, Device2.CheckState.IDLE);
                                }

                                break;
                            case FW_SM_IDLE:
                                // Once the cached version file's validity has run out, the
                                // remaining validity is worked out again from the file's creation
                                // time, and a check becomes due now.
                                if (device.isVersionFileExpired()) {
                                    File firmwareFile = new File(firmwareDir + File.separator + device.getVersionFileName());
                                    // Seven days in milliseconds: 604,800,000, which fits in an
                                    // int.
                                    long validity = 7 * 24 * 60 * 60 * 1000;

                                    // A file created 2 days ago leaves 5 days (432,000,000 ms). A
                                    // file 8 days old is deleted and the full 7 days stay, because
                                    // getLatestVersion will download it again. Where the file
                                    // system keeps no creation time, Files.getAttribute returns an
                                    // implementation-specific value, often the last-modified time.
                                    // Any failure reading the attribute also deletes the file.
                                    if(firmwareFile.exists()) {
                                        try {
                                            FileTime creationTime = (FileTime) Files.getAttribute(firmwareFile.toPath(), "creationTime");
                                            long age = System.currentTimeMillis() - creationTime.toMillis();
                                            if (age >= validity) {
                                                firmwareFile.delete();
                                            } else {
                                                validity -= age;
                                            }
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                            firmwareFile.delete();
                                        }
                                    }

                                    // One check now; the next expiry comes with the file's age.
                                    device.setVersionFileValidity(validity);
                                    device.setCheckDelay(0);
                                }
                                // A check starts only when a version link exists. Without one, the
                                // device stays in FW_SM_IDLE and is tested again on every pass.
                                if (device.isCheckDue()) {
                                    Log.i(TAG, "(Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_IDLE) Check latest for : " + device);

                                    String link = device.getLatestVersionLink(Device2.ServerKind.NORMAL);
                                    if (link != null) {
                                        // cancel() returns the timer, so the pending count of 3 is
                                        // set on it in the same chain. FW_SM_VERSION_GET retries
                                        // the query while the timer still has pending attempts.
                                        device.getTimer().cancel().setPendingCount(3);
                                        device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_QUERY);
                                    }
                                }
                                break;
                            case FW_SM_VERSION_QUERY:
                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_QUERY) Query device version");

                                // The _WAIT state is set before posting. _WAIT states have no case
                                // and fall to default, so while the main thread works, the runner
                                // only caps its sleep at 1000 ms.
                                device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_WAIT);
                                // queryVersion runs on the main looper. Afterwards, the state
                                // moves to _DONE only if it is still _WAIT, so a powerOff or
                                // setStateAfter made meanwhile is not overwritten. Every _QUERY,
                                // _LIST, _DELETE and _WR step below uses this same pattern.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    device.queryVersion(false);

                                    synchronized (device) {
                                        if (device.getFirmwareState() == Device2.FirmwareState.FW_SM_VERSION_WAIT) {
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_DONE);
                                        }
                                    }
                                });
                                break;
                            case FW_SM_VERSION_DONE:
                                // Gives the device 5000 ms to answer. FW_SM_VERSION_GET treats
                                // NO_RESPONSE as final only after this timer stops running.
                                device.getTimer().schedule(5000);
                                device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_GET);
                                break;
                            case FW_SM_VERSION_GET: {

                                Device2.FileSnapshot snapshot = device.getFileSnapshot();

                                // Dispatch on the reply status. NO_RESPONSE keeps polling until
                                // the 5 s timer stops. It then retries while attempts are pending,
                                // and otherwise waits an hour. NOT_READY retries with a fresh
                                // count. NO_MEDIA and the fallback wait 7 days. ERROR reports
                                // UPLOAD_VERSION_ERROR. OK goes on to the latest-version lookup.
                                if (snapshot.status == Device2.MediaState.NO_RESPONSE) {
                                    if (!device.getTimer().isRunning()) {
                                        if (device.getTimer().hasPending()) {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_GET) Cannot retrieve device version -> retry");
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_QUERY);
                                        } else {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_GET) Cannot retrieve device version -> retry in 1 hour");
                                            // Out of attempts: the check state returns to IDLE and
                                            // the next cycle waits an hour.
                                            setStateAfter(device, 60 * 60 * 1000, Device2.CheckState.IDLE);
                                        }
                                    }
                                } else if (snapshot.status == Device2.MediaState.NOT_READY) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_GET) Device not ready -> retry without conditions");

                                    // Unlike NO_RESPONSE, this restores the full count of 3.
                                    // Retries therefore go on for as long as the device keeps
                                    // answering NOT_READY.
                                    device.getTimer().cancel().setPendingCount(3);
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_QUERY);
                                } else if (snapshot.status == Device2.MediaState.NO_MEDIA) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_GET) Device has no media installed -> do nothing");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else if (snapshot.status == Device2.MediaState.ERROR) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_GET) Device is unable to read the upload version -> inform the user to verify the USB key integrity");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.UPLOAD_VERSION_ERROR);
                                } else if (snapshot.status == Device2.MediaState.OK) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_GET) Device version: '" + snapshot.deviceVersion + "', upload version: '" + snapshot.uploadVersion + "'");

                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_LATEST_GET);
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_GET) Cannot be here");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }

                                break;
                            }
                            case FW_SM_LATEST_GET: {
                                // getLatestVersion reads this cached copy if it exists, and
                                // otherwise downloads the version file and stores it here.
                                File firmwareFile = new File(firmwareDir + File.separator + device.getVersionFileName());

                                Pair<Integer, List<String>> result = getLatestVersion(device, firmwareFile);

                                // Any negative code triggers this branch: -1 cannot open, -2 bad
                                // content or file name, -3 exception. The cached copy is deleted
                                // so the next attempt downloads it again. The version file
                                // validity is cut to one day, while the check delay is set to 7
                                // days.
                                if (result.first < 0) {
                                    try {
                                        firmwareFile.delete();
                                    } catch (Exception ignored) {
                                    }

                                    device.setVersionFileValidity(24 * 60 * 60 * 1000);
                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else {
                                    // The version file's tokens are file name, version and CRC, in
                                    // that order. At least three are present whenever the code is
                                    // 0.
                                    Device2.FirmwareInfo firmwareInfo = new Device2.FirmwareInfo();

                                    firmwareInfo.fileName = result.second.get(0);
                                    firmwareInfo.version = new Version(result.second.get(1) != null ? result.second.get(1) : "0");
                                    // Long.decode accepts decimal, 0x or # hex, and leading-zero
                                    // octal; for example, "0x1234" gives 4660. The int cast keeps
                                    // the low 32 bits, so the value compares with the int CRC that
                                    // CrcUtils returns.
                                    firmwareInfo.crc = (int) Long.decode(result.second.get(2)).longValue();
                                    // Stays -1 until FW_SM_ARCHIVE_GET has verified the archive.
                                    firmwareInfo.size = -1;

                                    // Stored under the device lock, which the main-thread
                                    // callbacks also take before changing the state.
                                    synchronized (device) {
                                        device.setFirmwareInfo(firmwareInfo);
                                    }

                                    Device2.FileSnapshot snapshot = device.getFileSnapshot();

                                    // Tests run in this order: latest not newer than the running
                                    // version; upload version already newer than latest; no
                                    // archive link; mode 1, which only informs. Mode 0 never gets
                                    // here because its devices are off. Example: device 1.2,
                                    // upload 1.3, latest 1.4, with a link and mode 2, continues to
                                    // FW_SM_VERSION_KEY_QUERY.
                                    if (firmwareInfo.version.compare(snapshot.deviceVersion) <= 0) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LATEST_GET) Device version '" + snapshot.deviceVersion + "' is higher or same than latest '" + firmwareInfo.version + "' -> do nothing");
                                        setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                    } else if (firmwareInfo.version.compare(snapshot.uploadVersion) < 0) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LATEST_GET) Upload version is higher than latest -> do nothing");
                                        setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                    } else if (device.getArchiveLink(Device2.ServerKind.NORMAL) == null) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LATEST_GET) No archive file link -> cannot continue");
                                        setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                    } else if (deviceServiceRoom == 1) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LATEST_GET) New version, but inform only -> Done");
                                        setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.CHECK_DONE);
                                    } else {
                                        // Fresh count of 3 for the key query, whose reply
                                        // FW_SM_VERSION_KEY_GET reads.
                                        device.getTimer().cancel().setPendingCount(3);
                                        device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_KEY_QUERY);
                                    }
                                }
                                break;
                            }
                            case FW_SM_VERSION_KEY_QUERY:
                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_KEY_QUERY) Query device key information");

                                device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_KEY_WAIT);
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    device.queryVersion(true);

                                    synchronized (device) {
                                        if (device.getFirmwareState() == Device2.FirmwareState.FW_SM_VERSION_KEY_WAIT) {
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_KEY_DONE);
                                        }
                                    }
                                });
                                break;
                            case FW_SM_VERSION_KEY_DONE:
                                device.getTimer().schedule(5000);
                                device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_KEY_GET);
                                break;
                            // Handled like FW_SM_VERSION_GET, with two differences. NO_MEDIA
                            // reports CHECK_DONE and checks again after 5 minutes instead of a
                            // week. OK goes straight to FW_SM_ARCHIVE_GET.
                            case FW_SM_VERSION_KEY_GET: {

                                Device2.FileSnapshot snapshot = device.getFileSnapshot();

                                if (snapshot.status == Device2.MediaState.NO_RESPONSE) {
                                    if (!device.getTimer().isRunning()) {
                                        if (device.getTimer().hasPending()) {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_KEY_GET) Cannot retrieve device version -> retry");
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_KEY_QUERY);
                                        } else {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_KEY_GET) Cannot retrieve device version -> retry in 1 hour");
                                            setStateAfter(device, 60 * 60 * 1000, Device2.CheckState.IDLE);
                                        }
                                    }
                                } else if (snapshot.status == Device2.MediaState.NOT_READY) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_KEY_GET) Device not ready -> retry without conditions");

                                    device.getTimer().cancel().setPendingCount(3);
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_KEY_QUERY);
                                } else if (snapshot.status == Device2.MediaState.NO_MEDIA) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_KEY_GET) Device has no media installed -> inform only");

                                    setStateAfter(device, 5 * 60 * 1000, Device2.CheckState.CHECK_DONE);
                                } else if (snapshot.status == Device2.MediaState.ERROR) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_KEY_GET) Device is unable to read the upload version -> inform the user to verify the USB key integrity");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.UPLOAD_VERSION_ERROR);
                                } else if (snapshot.status == Device2.MediaState.OK) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_KEY_GET) Device version: '" + snapshot.deviceVersion + "', upload version: '" + snapshot.uploadVersion + "'");

                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_ARCHIVE_GET);
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_KEY_GET) Cannot be here");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }

                                break;
                            }
                            case FW_SM_ARCHIVE_GET: {

                                // The upload version is tested again against the reply to the key
                                // query before any download.
                                Device2.FirmwareInfo firmwareInfo = device.getFirmwareInfo();
                                Device2.FileSnapshot snapshot = device.getFileSnapshot();

                                if (firmwareInfo.version.compare(snapshot.uploadVersion) < 0) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_ARCHIVE_GET) Upload version is higher than latest -> do nothing");
                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else {
                                    // The archive name comes from the version file and has already
                                    // passed isInFirmwareDir.
                                    File firmwareFile = new File(firmwareDir + File.separator + firmwareInfo.fileName);

                                    // Stays -1 when the file is missing or cannot be read.
                                    int crc = -1;

                                    if (firmwareFile.exists()) {
                                        try (InputStream inputStream = Files.newInputStream(firmwareFile.toPath())) {
                                            crc = CrcUtils.computeCrc(inputStream);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // A cached archive with a matching CRC is reused without
                                    // downloading. Otherwise progress is reset, the listener is
                                    // told once that the check is IN_PROGRESS, and the archive is
                                    // fetched again.
                                    if (firmwareInfo.crc != crc) {
                                        device.resetProgress();

                                        if(device.getCheckState() != Device2.CheckState.IN_PROGRESS) {
                                            deviceManager.notifyListener((device2.Device2) device, 4096, -1);
                                            device.setCheckState(Device2.CheckState.IN_PROGRESS);
                                        }


                                        // downloadFile deletes any old copy first. It returns the
                                        // byte count, or a negative code on failure. A partial
                                        // file left by a failed download fails the CRC check on
                                        // the next attempt and is fetched again.
                                        long length = downloadFile(device, firmwareFile);

                                        if (length < 0) {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_ARCHIVE_GET) Cannot download latest archive from the server");
                                            setStateAfter(device, 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                        } else {
                                            try (InputStream inputStream = Files.newInputStream(firmwareFile.toPath())) {
                                                crc = CrcUtils.computeCrc(inputStream);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // The fresh download is checked against the CRC from
                                            // the version file before its size is recorded.
                                            if (firmwareInfo.crc != crc) {
                                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_ARCHIVE_GET) Latest archive is failing the CRC check");
                                                setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                            } else {
                                                // The size comes from the download count here, and
                                                // from the file length when a cached copy is reused.
                                                firmwareInfo.size = length;
                                                device.setFirmwareState(Device2.FirmwareState.FW_SM_ARCHIVE_DONE);
                                            }
                                        }
                                    } else {
                                        firmwareInfo.size = firmwareFile.length();
                                        device.setFirmwareState(Device2.FirmwareState.FW_SM_ARCHIVE_DONE);
                                    }
                                }

                                break;
                            }
                            case FW_SM_ARCHIVE_DONE: {

                                Device2.FirmwareInfo firmwareInfo = device.getFirmwareInfo();
                                Device2.FileSnapshot snapshot = device.getFileSnapshot();

                                // If latest is newer than the upload version, the device's
                                // firmware folder is cleared before files are mapped. If they are
                                // equal, the upload is already that version, so the flow maps the
                                // files and resumes each one. An older latest was already stopped
                                // in FW_SM_ARCHIVE_GET, so the last branch only logs and gives up.
                                if (firmwareInfo.version.compare(snapshot.uploadVersion) > 0) {
                                    device.resetProgress();

                                    if(device.getCheckState() != Device2.CheckState.IN_PROGRESS) {
                                        deviceManager.notifyListener((device2.Device2) device, 4096, -1);
                                        device.setCheckState(Device2.CheckState.IN_PROGRESS);
                                    }

                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_ALL);
                                } else if (firmwareInfo.version.compare(snapshot.uploadVersion) == 0) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_ARCHIVE_DONE) Latest is the same as upload -> query progress");
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_FILES_MAPPER);
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_ARCHIVE_DONE) We shouldn't be here");
                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }

                                break;
                            }
                            case FW_SM_DELETE_ALL: {
                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_ALL) Delete all firmware files");

                                device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_ALL_WAIT);

                                Device2.FirmwareInfo firmwareInfo = device.getFirmwareInfo();

                                new Handler(Looper.getMainLooper()).post(() -> {
                                    // The device's firmware folder and the latest version as text
                                    // go to deleteFile. firmwareInfo is read before posting, on
                                    // the runner thread.
                                    device.deleteFile(device.getFirmwareFolder(), firmwareInfo.version.toString());

                                    synchronized (device) {
                                        if (device.getFirmwareState() == Device2.FirmwareState.FW_SM_DELETE_ALL_WAIT) {
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_ALL_DONE);
                                        }
                                    }
                                });
                                break;
                            }
                            case FW_SM_DELETE_ALL_DONE:
                                // A silent device gets 60 s for the folder delete before its
                                // silence counts.
                                device.getTimer().schedule(60 * 1000);
                                device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_ALL_RESPONSE_GET);
                                break;
                            case FW_SM_DELETE_ALL_RESPONSE_GET: {
                                // Unlike the version states, NO_RESPONSE here makes no retry: once
                                // the 60 s timer stops, the cycle waits a day. NOT_READY waits an
                                // hour, and OK moves on to mapping the files.
                                Device2.MediaState status = device.getDeleteResult().status;

                                if (status == Device2.MediaState.NO_RESPONSE) {
                                    if (!device.getTimer().isRunning()) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_ALL_RESPONSE_GET) Cannot get a response -> give up for now");
                                        setStateAfter(device, 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                    }
                                } else if (status == Device2.MediaState.NOT_READY) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_ALL_RESPONSE_GET) Device not ready -> retry after 1 hour");

                                    setStateAfter(device, 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else if (status == Device2.MediaState.NO_MEDIA) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_ALL_RESPONSE_GET) Device has no media installed -> do nothing");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else if (status == Device2.MediaState.ERROR) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_ALL_RESPONSE_GET) Device is unable to delete the file -> inform the user to verify the USB key integrity");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.DELETE_FILE_ERROR);
                                } else if (status == Device2.MediaState.OK) {
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_FILES_MAPPER);
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_ALL_RESPONSE_GET) Cannot be here");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }
                                break;
                            }
                            case FW_SM_FILES_MAPPER: {

                                Device2.FirmwareInfo firmwareInfo = device.getFirmwareInfo();
                                Device2.FileSnapshot snapshot = device.getFileSnapshot();

                                File firmwareFile = new File(firmwareDir + File.separator + firmwareInfo.fileName);

                                // Needs both the name list from the device snapshot and the local
                                // archive; if either is missing, the cycle waits 7 days. An empty
                                // list waits an hour.
                                if (snapshot.files != null && firmwareFile.exists()) {

                                    if(snapshot.files.isEmpty()) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_FILES_MAPPER) Nothing asked??? -> retry in 1 hour");
                                        setStateAfter(device, 60 * 60 * 1000, Device2.CheckState.IDLE);
                                    } else {
                                        try (ArchiveFile archiveFile = new ArchiveFile(firmwareFile)) {

                                            // Turns the device's name patterns into concrete entry
                                            // names, dropping any pattern with no match. The
                                            // result replaces snapshot.files in place, because the
                                            // following states take their file from the head of
                                            // that list.
                                            List<String> files = findAllMatchingEntries(archiveFile, snapshot.files);


                                            snapshot.files.clear();
                                            snapshot.files.addAll(files);

                                            // Restarts at 0 for this transfer; FW_SM_FILES adds
                                            // one for each entry it finds.
                                            device.setTransferredCount(0);
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_FILES);
                                        } catch (Exception e) {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_FILES_MAPPER) Error while reading the archive");
                                            e.printStackTrace();

                                            setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_FILES_MAPPER) Cannot be here");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }

                                break;
                            }
                            case FW_SM_FILES: {

                                Device2.FirmwareInfo firmwareInfo = device.getFirmwareInfo();
                                Device2.FileSnapshot snapshot = device.getFileSnapshot();

                                File firmwareFile = new File(firmwareDir + File.separator + firmwareInfo.fileName);

                                // Works through the head of snapshot.files one entry at a time. An
                                // empty list ends the transfer. If no entry was found in this run,
                                // nothing is verified and the cycle waits 7 days. Otherwise the
                                // device version is checked with a fresh count of 3.
                                if (snapshot.files != null && firmwareFile.exists()) {

                                    if(snapshot.files.isEmpty()) {
                                        if(device.getTransferredCount() == 0) {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_FILES) No more files to transfer and nothing was transferred");
                                            setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                        } else {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_FILES) No more files to transfer -> Verify");

                                            device.getTimer().cancel().setPendingCount(3);
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_CHECK_QUERY);
                                        }
                                    } else {
                                        try (ArchiveFile archiveFile = new ArchiveFile(firmwareFile)) {
                                            String name = snapshot.files.get(0);

                                            // findEntry compiles the head name as a
                                            // case-insensitive regex and takes the first entry
                                            // containing a match. Characters such as '.' therefore
                                            // match loosely. The head is then replaced with the
                                            // exact name found. A head with no match is dropped,
                                            // and the next pass tries the following one.
                                            ArchiveEntry entry = findEntry(archiveFile, name);

                                            if (entry == null) {
                                                snapshot.files.remove(0);
                                            } else {
                                                // Counts entries found, whether or not their content
                                                // still has to be written.
                                                device.setTransferredCount(device.getTransferredCount() + 1);
                                                snapshot.files.set(0, entry.getName());
                                                device.setFirmwareState(Device2.FirmwareState.FW_SM_LIST);
                                            }
                                        } catch (Exception e) {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_FILES) Error while reading the archive");
                                            e.printStackTrace();

                                            setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_FILES) Cannot be here");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }
                                break;
                            }
                            case FW_SM_LIST_CLEAN: {

                                Device2.FileSnapshot snapshot = device.getFileSnapshot();
                                // Reached once FW_SM_WR has written a whole file. It lists the
                                // head file again with the flag set to true. The reply takes the
                                // same FW_SM_LIST_DONE path, so a complete file with a matching
                                // CRC is then removed from the list.
                                String name = snapshot.files.get(0);

                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_CLEAN) List firmware file: " + name);

                                device.setFirmwareState(Device2.FirmwareState.FW_SM_LIST_WAIT);
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    device.listFile(name, true);

                                    synchronized (device) {
                                        if (device.getFirmwareState() == Device2.FirmwareState.FW_SM_LIST_WAIT) {
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_LIST_DONE);
                                        }
                                    }
                                });

                                break;
                            }
                            case FW_SM_LIST: {

                                Device2.FileSnapshot snapshot = device.getFileSnapshot();
                                // Asks the device for the size and CRC of its copy of the head
                                // file; FW_SM_LIST_RESPONSE_GET reads the reply.
                                String name = snapshot.files.get(0);

                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST) List firmware file: " + name);

                                device.setFirmwareState(Device2.FirmwareState.FW_SM_LIST_WAIT);
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    device.listFile(name, false);

                                    synchronized (device) {
                                        if (device.getFirmwareState() == Device2.FirmwareState.FW_SM_LIST_WAIT) {
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_LIST_DONE);
                                        }
                                    }
                                });
                                break;
                            }
                            case FW_SM_LIST_DONE:
                                // Listing gets 120 s, the longest timeout in this machine.
                                device.getTimer().schedule(120 * 1000);
                                device.setFirmwareState(Device2.FirmwareState.FW_SM_LIST_RESPONSE_GET);
                                break;
                            case FW_SM_LIST_RESPONSE_GET: {

                                // Holds the status, size and CRC of the device's copy of the head
                                // file.
                                Device2.DeviceTime deviceTime = device.getListResult();

                                if (deviceTime.status == Device2.MediaState.NO_RESPONSE) {
                                    if (!device.getTimer().isRunning()) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) Cannot get a response -> give up for 5 minutes");
                                        setStateAfter(device, 5 * 60 * 1000, Device2.CheckState.IDLE);
                                    }
                                } else if (deviceTime.status == Device2.MediaState.NOT_READY) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) Device not ready -> retry");
                                    // NOT_READY sends the listing again, with no limit on
                                    // attempts.
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_LIST);
                                } else if (deviceTime.status == Device2.MediaState.NO_MEDIA) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) Device has no media installed -> do nothing");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else if (deviceTime.status == Device2.MediaState.ERROR) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) Device is unable to deal with the file -> inform the user to verify the USB key integrity");
                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.LIST_FILE_ERROR);
                                } else if (deviceTime.status != Device2.MediaState.OK) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) Cannot be here");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else {
                                    Device2.FileSnapshot snapshot = device.getFileSnapshot();
                                    Device2.FirmwareInfo firmwareInfo = device.getFirmwareInfo();

                                    File firmwareFile = new File(firmwareDir + File.separator + firmwareInfo.fileName);

                                    if (!firmwareFile.exists()) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) We shouldn't be here");
                                        setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                    } else {
                                        try (ArchiveFile archiveFile = new ArchiveFile(firmwareFile)) {
                                            String name = snapshot.files.get(0);

                                            ArchiveEntry entry = findEntry(archiveFile, name);

                                            if (entry == null) {
                                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) Entry: " + name + " is missing in archive");
                                                setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                            } else if (deviceTime.size == 0) {
                                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) Entry: " + name + " is starting write phase");

                                                device.setWriteOffset(0);
                                                device.setFirmwareState(Device2.FirmwareState.FW_SM_WR);
                                            } else {
                                                int crc;
                                                // The CRC covers the first deviceTime.size bytes of
                                                // the entry, the part the device reports holding. A
                                                // remote file larger than the entry gets crc -1
                                                // instead.
                                                if (deviceTime.size <= entry.getSize()) {
                                                    try (InputStream inputStream = archiveFile.getInputStream(entry)) {
                                                        crc = CrcUtils.computeCrcFrom(inputStream, deviceTime.size);
                                                    }
                                                } else {
                                                    crc = -1;
                                                }

                                                // Example: an entry of 1,000,000 bytes whose device
                                                // copy holds 262,144 bytes with an equal CRC is not
                                                // complete, so writing resumes at 262,144. An equal
                                                // CRC and equal size means the file is done and
                                                // leaves the list. An unequal CRC deletes the remote
                                                // file and rewrites it from 0.
                                                if (deviceTime.crc != crc) {
                                                    device.resetProgress();

                                                    if(device.getCheckState() != Device2.CheckState.IN_PROGRESS) {
                                                        deviceManager.notifyListener((device2.Device2) device, 4096, -1);
                                                        device.setCheckState(Device2.CheckState.IN_PROGRESS);
                                                    }

                                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) CRC mismatch (" + deviceTime.crc + " != " + crc + ") -> delete the remote file");

                                                    if (snapshot.files.size() > 1) {
                                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) But first delete the last file in the requested list");

                                                        // With more than one file queued, the last one in
                                                        // the list is deleted first; FW_SM_DELETE_LAST_FILE
                                                        // then continues with the head.
                                                        device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_LAST_FILE);
                                                    } else {
                                                        device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_FILE);
                                                    }
                                                } else {
                                                    if (deviceTime.size == entry.getSize()) {
                                                        snapshot.files.remove(0);
                                                        device.setFirmwareState(Device2.FirmwareState.FW_SM_FILES);
                                                    } else {
                                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) Entry: " + name + " is continuing write phase from " + deviceTime.size);

                                                        device.resetProgress();

                                                        if(device.getCheckState() != Device2.CheckState.IN_PROGRESS) {
                                                            deviceManager.notifyListener((device2.Device2) device, 4096, -1);
                                                            device.setCheckState(Device2.CheckState.IN_PROGRESS);
                                                        }

                                                        device.setWriteOffset(deviceTime.size);
                                                        device.setFirmwareState(Device2.FirmwareState.FW_SM_WR);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_LIST_RESPONSE_GET) Error while reading the archive");
                                            e.printStackTrace();

                                            setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                        }
                                    }
                                }

                                break;
                            }
                            case FW_SM_DELETE_LAST_FILE: {

                                Device2.FileSnapshot snapshot = device.getFileSnapshot();

                                List<String> entries = snapshot.files;
                                // Deletes the last name in the list, not the head. On OK, the flow
                                // continues with FW_SM_DELETE_FILE for the head.
                                String name = entries.get(entries.size() - 1);

                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_LAST_FILE) Delete file: " + name);

                                device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_LAST_FILE_WAIT);
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    device.deleteFile(name, null);

                                    synchronized (device) {
                                        if (device.getFirmwareState() == Device2.FirmwareState.FW_SM_DELETE_LAST_FILE_WAIT) {
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_LAST_FILE_DONE);
                                        }
                                    }
                                });
                                break;
                            }
                            case FW_SM_DELETE_LAST_FILE_DONE:
                                device.getTimer().schedule(60 * 1000);
                                device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_LAST_FILE_RESPONSE_GET);
                                break;
                            case FW_SM_DELETE_LAST_FILE_RESPONSE_GET: {

                                Device2.MediaState status = device.getDeleteResult().status;

                                // NO_RESPONSE waits 5 minutes once the 60 s timer stops. NOT_READY
                                // sends the delete again, with no limit.
                                if (status == Device2.MediaState.NO_RESPONSE) {
                                    if (!device.getTimer().isRunning()) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_LAST_FILE_RESPONSE_GET) Cannot get a response -> retry in 5 minutes");
                                        setStateAfter(device, 60 * 5 * 1000, Device2.CheckState.IDLE);
                                    }
                                } else if (status == Device2.MediaState.NOT_READY) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_LAST_FILE_RESPONSE_GET) Device not ready -> retry");
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_LAST_FILE);
                                } else if (status == Device2.MediaState.NO_MEDIA) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_LAST_FILE_RESPONSE_GET) Device has no media installed -> do nothing");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else if (status == Device2.MediaState.ERROR) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_LAST_FILE_RESPONSE_GET) Device is unable to delete the file -> inform the user to verify the USB key integrity");
                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.DELETE_FILE_ERROR);
                                } else if (status == Device2.MediaState.OK) {
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_FILE);
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_LAST_FILE_RESPONSE_GET) Cannot be here");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }
                                break;
                            }
                            case FW_SM_DELETE_FILE: {

                                Device2.FileSnapshot snapshot = device.getFileSnapshot();
                                // Reached on a CRC mismatch, or when the write offset has run past
                                // the entry size.
                                String name = snapshot.files.get(0);

                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_FILE) Delete file: " + name);

                                device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_FILE_WAIT);
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    device.deleteFile(name, null);

                                    synchronized (device) {
                                        if (device.getFirmwareState() == Device2.FirmwareState.FW_SM_DELETE_FILE_WAIT) {
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_FILE_DONE);
                                        }
                                    }
                                });
                                break;
                            }
                            case FW_SM_DELETE_FILE_DONE:
                                device.getTimer().schedule(60 * 1000);
                                device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_FILE_RESPONSE_GET);
                                break;
                            case FW_SM_DELETE_FILE_RESPONSE_GET: {

                                Device2.MediaState status = device.getDeleteResult().status;

                                if (status == Device2.MediaState.NO_RESPONSE) {
                                    if (!device.getTimer().isRunning()) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_FILE_RESPONSE_GET) Cannot get a response -> retry in 5 minutes");
                                        setStateAfter(device, 60 * 5 * 1000, Device2.CheckState.IDLE);
                                    }
                                } else if (status == Device2.MediaState.NOT_READY) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_FILE_RESPONSE_GET) Device not ready -> retry");
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_FILE);
                                } else if (status == Device2.MediaState.NO_MEDIA) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_FILE_RESPONSE_GET) Device has no media installed -> do nothing");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else if (status == Device2.MediaState.ERROR) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_FILE_RESPONSE_GET) Device is unable to delete the file -> inform the user to verify the USB key integrity");
                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.DELETE_FILE_ERROR);
                                } else if (status == Device2.MediaState.OK) {
                                    Device2.FileSnapshot snapshot = device.getFileSnapshot();
                                    String name = snapshot.files.get(0);

                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_FILE_RESPONSE_GET) Entry: " + name + " is starting write phase");

                                    // After a successful delete, the head file is written again
                                    // from offset 0.
                                    device.setWriteOffset(0);
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_WR);
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_DELETE_FILE_RESPONSE_GET) Cannot be here");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }
                                break;
                            }
                            // Sends one chunk of the head entry. It reads at most
                            // snapshot.chunkSize bytes from the device's write offset and posts
                            // writeFile to the main looper. count holds the outcome: -1 nothing
                            // could be read, -2 offset beyond the entry, 0 entry complete,
                            // positive the chunk length.
                            case FW_SM_WR: {
                                Device2.FileSnapshot snapshot = device.getFileSnapshot();
                                Device2.FirmwareInfo firmwareInfo = device.getFirmwareInfo();

                                File firmwareFile = new File(firmwareDir + File.separator + firmwareInfo.fileName);

                                byte[] data = null;
                                int count = -1;

                                // A missing archive or a chunk size of 0 ends the cycle for 7
                                // days.
                                if (firmwareFile.exists() && snapshot.chunkSize != 0) {
                                    String name = snapshot.files.get(0);

                                    try (ArchiveFile archiveFile = new ArchiveFile(firmwareFile)) {
                                        ArchiveEntry entry = findEntry(archiveFile, name);
                                        try (InputStream inputStream = archiveFile.getInputStream(entry)) {

                                        if (inputStream != null) {
                                            // Example: an entry of 100,000 bytes, offset 98,304
                                            // and chunk 4096 give count = min(1,696, 4096) =
                                            // 1,696, the last chunk. At offset 100,000, count
                                            // becomes 0.
                                            long skip = device.getWriteOffset();
                                            long size = entry.getSize();

                                            if (skip >= size) {
                                                if (skip == size) {
                                                    // We are done here
                                                    count = 0;
                                                } else {
                                                    // We have written more than we were supposed to??
                                                    count = -2;
                                                }
                                            } else {
                                                // skip() may skip fewer bytes than requested
                                                while (skip > 0) {
                                                    skip -= inputStream.skip(skip);
                                                }

                                                count = (int) Math.min(size - device.getWriteOffset(), snapshot.chunkSize);
                                                data = new byte[count];

                                                int c = count;
                                                int start = 0;
                                                int l;

                                                // read may return fewer bytes than asked for, so the
                                                // loop goes on until count bytes are in or the
                                                // stream ends.
                                                while (c > 0 && (l = inputStream.read(data, start, c)) > 0) {
                                                    c -= l;
                                                    start += l;
                                                }
                                            }
                                        }

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (count == -2) {
                                        // This isn't normal, we delete the destination file and continue from there.
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR) Something very wrong happened: sizes doesn't match -> delete and restart");
                                        device.setFirmwareState(Device2.FirmwareState.FW_SM_DELETE_FILE);
                                        // The 100 ms cap makes the delete step run almost at once.
                                        if(delay > 100) {
                                            delay = 100;
                                        }
                                    } else if (count == -1) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR) Cannot open downloaded file");
                                        System.gc();

                                        setStateAfter(device, 5 * 60 * 1000, Device2.CheckState.IDLE);
                                    } else if (count == 0) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR) Seems we are done -> check");

                                        // Files are all written, do one more security check for complete file.
                                        device.setFirmwareState(Device2.FirmwareState.FW_SM_LIST_CLEAN);
                                        if(delay > 100) {
                                            delay = 100;
                                        }
                                    } else {
                                        // Logs only when the chunk crosses a 64 KiB boundary.
                                        // Offset 65,000 with 1,000 bytes gives 0 and 1 after >>
                                        // 16, so it logs. Offset 1,000 with 1,000 bytes gives 0
                                        // and 0, so it stays quiet.
                                        if(device.getWriteOffset() >> 16 != (device.getWriteOffset()  + data.length) >> 16) {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR) Write " + data.length + " bytes to file: " + name + " @ " + device.getWriteOffset());
                                        }

                                        device.setFirmwareState(Device2.FirmwareState.FW_SM_WR_WAIT);
                                        // data is assigned more than once, so a lambda cannot
                                        // capture it; buffer is the effectively final alias.
                                        byte[] buffer = data;
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            // The offset is read when the main thread runs this.
                                            // The runner does not change it while the device sits
                                            // in FW_SM_WR_WAIT.
                                            device.writeFile(name, device.getWriteOffset(), buffer);

                                            synchronized (device) {
                                                if (device.getFirmwareState() == Device2.FirmwareState.FW_SM_WR_WAIT) {
                                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_WR_DONE);
                                                }
                                            }
                                        });
                                        if(delay > 100) {
                                            delay = 100;
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR) We shouldn't be here");
                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }

                                break;
                            }
                            // Polls every 100 ms while the main thread is writing the chunk.
                            case FW_SM_WR_WAIT:
                                if(delay > 100) {
                                    delay = 100;
                                }
                                break;
                            case FW_SM_WR_DONE:
                                if(delay > 100) {
                                    delay = 100;
                                }
                                // The device has 5000 ms to confirm the chunk, while polling stays
                                // at 100 ms.
                                device.getTimer().schedule(5000);
                                device.setFirmwareState(Device2.FirmwareState.FW_SM_WR_GET_RESPONSE);
                                break;
                            case FW_SM_WR_GET_RESPONSE: {

                                // Holds the reply status and the device's file position after the
                                // write.
                                Device2.DiscInfo discInfo = device.getWriteResult();

                                if (discInfo.status == Device2.MediaState.NO_RESPONSE) {
                                    if (!device.getTimer().isRunning()) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR_GET_RESPONSE) Cannot get a response -> retry in 5 minutes. Size: " + device.getWriteOffset());
                                        setStateAfter(device, 5 * 60 * 1000, Device2.CheckState.IDLE);
                                    } else if(delay > 100) {
                                        delay = 100;
                                    }
                                } else if (discInfo.status == Device2.MediaState.NOT_READY) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR_GET_RESPONSE) Device not ready -> retry");
                                    // The same chunk is sent again, because the write offset was
                                    // not advanced.
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_WR);
                                } else if (discInfo.status == Device2.MediaState.NO_MEDIA) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR_GET_RESPONSE) Device has no media installed -> do nothing");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else if (discInfo.status == Device2.MediaState.ERROR) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR_GET_RESPONSE) Device is unable to open the file in write mode -> inform the user to verify the USB key integrity");
                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.WRITE_FILE_ERROR);
                                } else if (discInfo.status == Device2.MediaState.WRITE_APPEND_ERROR) {
                                    // Ends this cycle with IDLE for 7 days instead of retrying the
                                    // append.
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR_GET_RESPONSE) Cannot append -> Another app instance was faster than us -> do nothing");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else if (discInfo.status == Device2.MediaState.OK) {
                                    // The next offset is the position the device reports, not the
                                    // old offset plus the chunk length. The next chunk therefore
                                    // starts where the device says its file ends.
                                    device.setWriteOffset(discInfo.position);

                                    if(delay > 100) {
                                        delay = 100;
                                    }

                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_WR);
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_WR_GET_RESPONSE) Cannot be here");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }
                                break;
                            }
                            // Once every file is handled, the version is queried again to see
                            // whether the device now reports the latest as its upload version.
                            case FW_SM_VERSION_CHECK_QUERY:
                                Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_CHECK_QUERY) Check device version");

                                device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_CHECK_WAIT);
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    device.queryVersion(true);

                                    synchronized (device) {
                                        if (device.getFirmwareState() == Device2.FirmwareState.FW_SM_VERSION_CHECK_WAIT) {
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_CHECK_DONE);
                                        }
                                    }
                                });
                                break;
                            case FW_SM_VERSION_CHECK_DONE:
                                device.getTimer().schedule(5000);
                                device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_CHECK_GET);
                                break;
                            case FW_SM_VERSION_CHECK_GET: {
                                Device2.FileSnapshot snapshot = device.getFileSnapshot();

                                if (snapshot.status == Device2.MediaState.NO_RESPONSE) {
                                    if (!device.getTimer().isRunning()) {
                                        if (device.getTimer().hasPending()) {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_CHECK_GET) Cannot retrieve device version -> retry");
                                            device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_CHECK_QUERY);
                                        } else {
                                            Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_CHECK_GET) Cannot retrieve device version -> retry in 1 hour");
                                            setStateAfter(device, 60 * 60 * 1000, Device2.CheckState.IDLE);
                                        }
                                    }
                                } else if (snapshot.status == Device2.MediaState.NOT_READY) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_CHECK_GET) Device not ready -> retry without conditions");

                                    device.getTimer().cancel().setPendingCount(3);
                                    device.setFirmwareState(Device2.FirmwareState.FW_SM_VERSION_CHECK_QUERY);
                                } else if (snapshot.status == Device2.MediaState.NO_MEDIA) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_CHECK_GET) Device has no media installed -> do nothing");
                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                } else if (snapshot.status == Device2.MediaState.ERROR) {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_CHECK_GET) Device is unable to read the upload version -> inform the user to verify the USB key integrity");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.UPLOAD_VERSION_ERROR);
                                } else if (snapshot.status == Device2.MediaState.OK) {

                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_CHECK_GET) Device version: '" + snapshot.deviceVersion + "', upload version: '" + snapshot.uploadVersion + "'");

                                    Device2.FirmwareInfo firmwareInfo = device.getFirmwareInfo();

                                    // Equal means the upload on the device matches latest:
                                    // DOWNLOAD_DONE, with the next check in 4 hours. Any other
                                    // version gives up for 7 days.
                                    if (firmwareInfo.version.compare(snapshot.uploadVersion) == 0) {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_CHECK_GET) Same version -> Done");
                                        setStateAfter(device, 4 * 60 * 60 * 1000, Device2.CheckState.DOWNLOAD_DONE);
                                    } else {
                                        Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_CHECK_GET) Different version -> Give up");
                                        setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                    }
                                } else {
                                    Log.i(TAG, "Runner, " + ((device2.Device2) device).getInetAddress() + ", FW_SM_VERSION_CHECK_GET) Cannot be here");

                                    setStateAfter(device, 7 * 24 * 60 * 60 * 1000, Device2.CheckState.IDLE);
                                }

                                break;
                            }
                            default:
                                break;
                        }

                        // The cap tests the state from before this pass's step. A device that left
                        // FW_SM_IDLE during this pass does not lower the delay until the next
                        // pass, while one that just returned to FW_SM_IDLE still lowers it once.
                        if(state != Device2.FirmwareState.FW_SM_IDLE && delay > 1000) {
                            // Delay doesn't affect devices in idle state.
                            delay = 1000;
                        }
                    }

                    // Stored only on passes that had settings, so a change is measured against the
                    // last value actually seen.
                    previousDeviceServiceRoom = deviceServiceRoom;
                }

                // An interrupt from wakeUp or stop ends the sleep early. Throwing
                // InterruptedException clears the thread's interrupt flag, so later sleeps are not
                // cut short.
                try {
                    //noinspection BusyWait
                    Thread.sleep(delay);
                } catch (InterruptedException ignored) {
                }
            }

            // Reached only after a stop request, once the current pass has finished.
            running = false;
            thread = null;
        }

        /**
         * The flag is set before the interrupt, so the woken loop sees it at its next test and
         * exits. stopRequested is never reset.
         */
        public void stop() {
            stopRequested = true;
            interrupt();
        }
    }

    /**
     * Creates the firmwares folder under the provider's files folder and passes the runner to the
     * executor. If the folder cannot be created, stop() runs before execute. run then finds
     * stopRequested already set and returns without a single pass.
     */
    public FirmwareUpdater(Executor executor, NetworkController deviceProvider) {

        this.executor = executor;
        this.deviceProvider = deviceProvider;
        this.runner = new Runner();

        firmwareDir = new File(deviceProvider.getFilesDir().getAbsolutePath(), "firmwares");
        if(!firmwareDir.exists()) {
            if(!firmwareDir.mkdirs()) {
                runner.stop();
            }
        }

        executor.execute(runner);
    }


    /**
     * Deletes the regular files directly inside firmwareDir, leaving any subfolders. Returns -1
     * when the folder is missing or not a folder, and 0 otherwise, even when some deletes fail.
     * run ignores the value.
     */
    public final long clearFiles() {

        if (!firmwareDir.exists() || !firmwareDir.isDirectory()) {
            return -1;
        } else {
            File[] files = firmwareDir.listFiles();
            // listFiles returns null on an I/O error; that counts as nothing to delete.
            if(files == null) {
                return 0;
            } else {
                for(File file: files) {
                    if(file.isFile()) {
                        try {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        } catch (Exception ignored) {
                        }
                    }
                }

                return 0;
            }
        }
    }

    /**
     * Returns a code with the version file tokens. 0 comes with the split list on success; -1
     * means the path is a folder or the file or link cannot be opened; -2 means fewer than three
     * tokens or a file name outside firmwareDir; -3 means any exception. A local copy is
     * preferred. A download is saved to the file and gets 7 days of validity.
     */
    public final Pair<Integer, List<String>> getLatestVersion(Device2 device, File firmwareVersionFile) {

        Pair<Integer, List<String>> latest = new Pair<>(-1, null);

        // A folder at the cache path can neither be read nor replaced, so -1 is returned without
        // touching the network.
        if (firmwareVersionFile.isDirectory()) {
            return latest;
        }

        try {
            InputStream inputStream;

            // An existing copy is used whatever its age. The FW_SM_IDLE expiry branch deletes
            // copies that are 7 days old.
            if(firmwareVersionFile.exists()) {
                inputStream = Files.newInputStream(firmwareVersionFile.toPath());

                if(inputStream == null) {
                    Log.i(TAG, "(getLatestVersion) Cannot open file: " + firmwareVersionFile);

                    return latest;
                }
            } else {
                String link = device.getLatestVersionLink(Device2.ServerKind.NORMAL);
                inputStream = openUrl(link);

                if(inputStream == null) {
                    Log.i(TAG, "(getLatestVersion) Cannot open link: " + link);

                    return latest;
                }
            }

            String version;
            try {
                // Lines are joined with '\n', so line breaks only act as whitespace for the split
                // below.
                version = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                        .lines()
                        .collect(Collectors.joining("\n"));
            } finally {
                inputStream.close();
            }

            // The copy is written before its content is checked, so a bad download is cached;
            // FW_SM_LATEST_GET deletes the file on any negative code.
            if(!firmwareVersionFile.exists()) {
                try (OutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(firmwareVersionFile.toPath()))) {
                    outputStream.write(version.getBytes(StandardCharsets.UTF_8));
                }

                device.setVersionFileValidity(7 * 24 * 60 * 60 * 1000);
            }

            // Example: "fw_2.1.zip 2.1 0x1A2B3C4D" gives three tokens. Leading whitespace gives an
            // empty first token, which isInFirmwareDir rejects because it resolves to firmwareDir
            // itself. Tokens after the third are kept but never read.
            String[] splitValues = version.split("\\s+");
            if (splitValues.length < 3) {
                Log.i(TAG, "(getLatestVersion) Invalid latest file format: " + version);

                return new Pair<>(-2, null);
            } else if (!isInFirmwareDir(splitValues[0])) {
                Log.i(TAG, "(getLatestVersion) Invalid latest firmware file name: " + splitValues[0]);

                return new Pair<>(-2, null);
            } else {
                Log.i(TAG, "(getLatestVersion) Latest firmware file: '" + splitValues[0] + "', version: " + splitValues[1]);

                List<String> values = new ArrayList<>(Arrays.asList(splitValues));
                return new Pair<>(0, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Pair<>(-3, null);
    }

    /**
     * Resolves the name against firmwareDir with getCanonicalFile, which removes '..' and follows
     * symbolic links. The name is accepted only if it lands strictly inside the folder. "fw.zip"
     * and "sub/fw.zip" pass, while "../fw.zip" and "" fail. A failure to canonicalize also gives
     * false.
     */
    private boolean isInFirmwareDir(String fileName) {
        try {
            File base = firmwareDir.getCanonicalFile();
            File target = new File(firmwareDir, fileName).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The link on the firmware server that the setting chcontrol.firmwareUrl names (a base URL,
     * for runs on one machine): its scheme, host and port replace the link's. Unset, the link as
     * the device class gives it.
     */
    public static String firmwareServerLink(String link) throws MalformedURLException {
        // getFile keeps the link's path and query, and they are resolved against the property's
        // URL. With the property unset, a null link comes back as null.
        String server = System.getProperty("chcontrol.firmwareUrl");
        return server == null ? link : new URL(new URL(server), new URL(link).getFile()).toString();
    }

    /**
     * Opens a link for reading and returns a buffered stream, or null on any failure. Any scheme
     * other than http or https fails the HttpURLConnection cast and also gives null, as does a
     * null link, which the URL constructor rejects.
     */
    public static InputStream openUrl(String link) {

        try {
            link = firmwareServerLink(link);
            URL url = new URL(link);

            URLConnection urlConnection;
            if ("https".equalsIgnoreCase(url.getProtocol())) {
                urlConnection = (HttpsURLConnection)(new URL(url.toString())).openConnection();
            } else {
                urlConnection = (HttpURLConnection)(new URL(link)).openConnection();
            }

            // Both timeouts are 15 s, so a stalled server blocks the runner thread for at most
            // about that long per read.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            // getInputStream sends the request. An HTTP error status raises an IOException here,
            // so it also yields null.
            return new BufferedInputStream(urlConnection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Streams the archive link into firmwareFile and returns the byte count. It returns -1 for a
     * null file, -2 when the link cannot be opened, and -3 when reading or writing fails. On -3
     * any partial file is left in place.
     */
    public final long downloadFile(Device2 device, File firmwareFile) {

        if(firmwareFile == null) {
            return -1;
        }

        if(firmwareFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            firmwareFile.delete();
        }

        long fileSizes = 0;

        String link = device.getArchiveLink(Device2.ServerKind.NORMAL);
        InputStream inputStream = openUrl(link);

        if(inputStream == null) {
            Log.i(TAG, "(getFirmwareFile) Cannot open link: " + link);

            return -2;
        } else {
            BufferedOutputStream outputStream = null;

            try {
                outputStream = new BufferedOutputStream(Files.newOutputStream(firmwareFile.toPath()));
                byte[] data = new byte[4096];
                int count;

                // read returns -1 only at the end of the stream; a zero-length read adds nothing
                // and loops again.
                while ((count = inputStream.read(data)) >= 0) {
                    outputStream.write(data, 0, count);
                    fileSizes += count;
                }
            } catch (Exception e) {
                e.printStackTrace();

                // The finally block still closes both streams before -3 is returned.
                return -3;
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }

                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return fileSizes;
    }

    /**
     * Maps each name, taken as a case-insensitive regex matched anywhere in an entry name, to the
     * first unused file entry, following the order of names. Example: names "boot" and "app" with
     * entries fw/BOOT.img, fw/app.bin and notes.txt give fw/BOOT.img and fw/app.bin. A name with
     * no match adds nothing, so the result can be shorter than names.
     */
    public final List<String> findAllMatchingEntries(ArchiveFile archiveFile, List<String> names) {

        List<String> entries = new ArrayList<>();

        Enumeration<? extends ArchiveEntry> enumeration = archiveFile.getEntries();

        while(enumeration.hasMoreElements()) {
            ArchiveEntry archiveEntry = enumeration.nextElement();

            if(!archiveEntry.isDirectory()) {
                String entryName = archiveEntry.getName();

                entries.add(entryName);
            }
        }

        List<String> result = new ArrayList<>();

        for(String name: names) {

            // An invalid pattern throws PatternSyntaxException. The catch in FW_SM_FILES_MAPPER
            // turns that into a 7-day wait.
            Pattern pattern = Pattern.compile(name, Pattern.CASE_INSENSITIVE);
            Iterator<String> iterator = entries.iterator();

            while(iterator.hasNext()) {
                String entry = iterator.next();
                Matcher matcher = pattern.matcher(entry);

                if(matcher.find()) {
                    result.add(entry);
                    // Removing the match means no two names map to the same entry, and break keeps
                    // only the first match for each name.
                    iterator.remove();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the first non-folder entry whose name contains a case-insensitive match of name as a
     * regex, or null when none does. The loop stops at the first hit.
     */
    public final ArchiveEntry findEntry(ArchiveFile archiveFile, String name) {

        Enumeration<? extends ArchiveEntry> enumeration = archiveFile.getEntries();

        Pattern pattern = Pattern.compile(name, Pattern.CASE_INSENSITIVE);

        ArchiveEntry resultEntry = null;

        while(enumeration.hasMoreElements() && resultEntry == null) {

            ArchiveEntry archiveEntry = enumeration.nextElement();

            if(!archiveEntry.isDirectory()) {
                String entryName = archiveEntry.getName();
                Matcher matcher = pattern.matcher(entryName);

                if(matcher.find()) {
                    resultEntry = archiveEntry;
                }
            }
        }

        return resultEntry;
    }

    /**
     * Stops the runner after its current pass. It stays stopped, because stopRequested is never
     * cleared.
     */
    public void stop() {
        runner.stop();
    }

    /**
     * Cuts the runner's current sleep short so that a pass runs at once.
     */
    public void wakeUp() {
        runner.interrupt();
    }
}
