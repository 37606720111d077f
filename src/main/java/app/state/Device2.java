package app.state;

import app.image.DelayedAction;
import app.text.Version;

import java.util.List;

/**
 * Firmware update contract of a device, driven by FirmwareUpdater: the update state machine, the
 * version file and archive links, and the device's file channel (command 88, sub-commands 0 to 3)
 * with the last reply of each sub-command.
 */
public interface Device2 {

    /**
     * Outcome of a firmware check. Declared from the lowest to the highest: a device remembers the
     * highest state reached since its last reset.
     */
    public enum CheckState {
        IDLE,
        IN_PROGRESS,
        UPLOAD_VERSION_ERROR,
        DELETE_FILE_ERROR,
        LIST_FILE_ERROR,
        WRITE_FILE_ERROR,
        CHECK_DONE,
        DOWNLOAD_DONE
    }

    /**
     * Steps of the FirmwareUpdater state machine.
     */
    public enum FirmwareState {
        FW_SM_OFF,
        FW_SM_IDLE,
        FW_SM_VERSION_QUERY,
        FW_SM_VERSION_WAIT,
        FW_SM_VERSION_DONE,
        FW_SM_VERSION_GET,
        FW_SM_LATEST_GET,
        FW_SM_VERSION_KEY_QUERY,
        FW_SM_VERSION_KEY_WAIT,
        FW_SM_VERSION_KEY_DONE,
        FW_SM_VERSION_KEY_GET,
        FW_SM_ARCHIVE_GET,
        FW_SM_ARCHIVE_DONE,
        FW_SM_DELETE_ALL,
        FW_SM_DELETE_ALL_WAIT,
        FW_SM_DELETE_ALL_DONE,
        FW_SM_DELETE_ALL_RESPONSE_GET,
        FW_SM_FILES_MAPPER,
        FW_SM_FILES,
        FW_SM_LIST_CLEAN,
        FW_SM_LIST,
        FW_SM_LIST_WAIT,
        FW_SM_LIST_DONE,
        FW_SM_LIST_RESPONSE_GET,
        FW_SM_DELETE_LAST_FILE,
        FW_SM_DELETE_LAST_FILE_WAIT,
        FW_SM_DELETE_LAST_FILE_DONE,
        FW_SM_DELETE_LAST_FILE_RESPONSE_GET,
        FW_SM_DELETE_FILE,
        FW_SM_DELETE_FILE_WAIT,
        FW_SM_DELETE_FILE_DONE,
        FW_SM_DELETE_FILE_RESPONSE_GET,
        FW_SM_WR,
        FW_SM_WR_WAIT,
        FW_SM_WR_DONE,
        FW_SM_WR_GET_RESPONSE,
        FW_SM_VERSION_CHECK_QUERY,
        FW_SM_VERSION_CHECK_WAIT,
        FW_SM_VERSION_CHECK_DONE,
        FW_SM_VERSION_CHECK_GET
    }

    /**
     * State of the last reply on the file channel; NO_RESPONSE until a reply comes.
     */
    public enum MediaState {
        NO_RESPONSE,
        NOT_READY,
        NO_MEDIA,
        ERROR,
        OK,
        WRITE_APPEND_ERROR
    }

    /**
     * Which firmware server a link points at.
     */
    public enum ServerKind {
        NORMAL,
        TEST
    }

    /**
     * The firmware archive chosen from the version file: name, version, CRC and size (-1 until known).
     */
    public static class FirmwareInfo {
        public String fileName;
        public Version version;
        public int crc;
        public long size;
    }

    /**
     * Reply to the version query (88/0): the device and upload versions, the chunk size the device
     * accepts and the files it asks for.
     */
    public static class FileSnapshot {
        public MediaState status;
        public long chunkSize;
        public Version deviceVersion;
        public Version uploadVersion;
        public List<String> files;
    }

    /**
     * Reply to a file listing (88/1): size and CRC of the file on the device.
     */
    public static class DeviceTime {
        public MediaState status;
        public long size;
        public int crc;
        public String name;
    }

    /**
     * Reply to a delete (88/2).
     */
    public static class StatusInfo {
        public MediaState status;
        public int code;
        public String text;
        public Version version;
    }

    /**
     * Reply to a write (88/3): the position the device has reached.
     */
    public static class DiscInfo {
        public MediaState status;
        public long position;
        public int code;
        public String text;
    }

    DelayedAction getTimer();

    void setCheckDelay(long delay);

    boolean isCheckDue();

    CheckState getCheckState();

    void setCheckState(CheckState state);

    /** The highest check state reached since the last reset. */
    CheckState getDownloadState();

    FirmwareState getFirmwareState();

    void setFirmwareState(FirmwareState state);

    FirmwareInfo getFirmwareInfo();

    void setFirmwareInfo(FirmwareInfo info);

    void resetProgress();

    boolean isUpgraderEnabled();

    void setUpgraderEnabled(boolean enabled);

    boolean isVersionFileExpired();

    void setVersionFileValidity(long validity);

    String getVersionFileName();

    String getLatestVersionLink(ServerKind kind);

    String getArchiveLink(ServerKind kind);

    String getFirmwareFolder();

    void queryVersion(boolean force);

    FileSnapshot getFileSnapshot();

    void listFile(String path, boolean create);

    DeviceTime getListResult();

    void deleteFile(String path, String version);

    StatusInfo getDeleteResult();

    void writeFile(String path, long offset, byte[] data);

    DiscInfo getWriteResult();

    int getTransferredCount();

    void setTransferredCount(int count);

    long getWriteOffset();

    void setWriteOffset(long offset);

    long getEventTime();

    void setEventTime(long time);

    long getLatestEventTime();

    void setLatestEventTime(long time);
}
