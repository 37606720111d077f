package device2;

import android.graphics.Color;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import app.image.DelayedAction;
import app.network2.Packet;
import app.setting.ChoiceSetting;
import app.setting.FlagsSettingsItem;
import app.setting.FormulaLabeler;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.setting.TextSettingsItem;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;
import app.setting.ColorSetting;
import app.state.Device2;
import app.text.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlayerDevice implements DeviceSettings2, Setting.ValueListener, Device2 {
    public static final String TAG = "";

    public static String FIRMWARE_URL = "https://firmware.example/images/firmwares/d10/";
    public static String TEST_FIRMWARE_URL = FIRMWARE_URL + "test/";
    public static String FIRMWARE_FILE_NAME = "d100_latest.txt";
    public static String DEFAULT_ID = "";

    public int fileOffset;
    public int fileErrorCode;
    public String fileMessage;
    public int trackNumber;
    public String trackText;
    public String infoText;
    public String infoExtra;
    public DelayedAction delayedAction;
    public Parcelable extraParcel;
    public Date updateTime;
    public Date deadline;
    public Device2.FirmwareInfo statusListener;
    public Version currentVersion;
    public Version latestVersion;
    public List featureList;
    public int sequence;
    public int sysValue;
    public int sysCode;
    public String sysMessage;

    public Device2.FirmwareState firmwareState = Device2.FirmwareState.FW_SM_IDLE;
    public Device2.CheckState lastCheckState = Device2.CheckState.IDLE;
    public Device2.CheckState checkState = lastCheckState;

    public Device2.MediaState playStatus, sysStatus, discStatusCode, trackStatusCode, infoStatus;
    public long clockOffset, blockSize;

    public DataListener eventListener = null;
    public ProductModel deviceType = ProductModel.D10;

    public int sysMode = -1;
    public int lastCommand = -1;
    public boolean connected = false;
    public boolean standby = false;
    public Date lastPingTime = new Date();
    public int heartbeat = 0;
    public int connectionState = 0;
    public int statusFlags = Integer.MIN_VALUE;

    public float levelDb;
    public boolean connections, fadeActive, powerOn, stateFlag, stateFlag2, connectionFlag, dsdFlag, extraFlag;
    public int outputTag = 0, flagWord = 0, dsdRate = 0, syncStatus = 0, syncFlag = 0, mixCode = 0;
    public int lockBits = -4194304;
    public boolean autoFlag = false;
    public int routingMode = 0, phaseBits = 0, slotMode = -1, slotCount = 0;
    public int[] slotCodes = new int[]{0, 0, 0, 0};
    public int discState = 0, discSubState = 0;

    public ChoiceSetting muteParam, phaseParam, clockParam;

    public SparseArray slotNames;
    public SparseArray stateNames;

    public ChoiceSetting[] syncParams;

    public ValueSettingsItem digitalOutHd1;
    public ValueSettingsItem digitalOutHd2;
    public ValueSettingsItem clockSyncParam;

    public ChoiceSetting dsdFormatParam1;
    public ChoiceSetting dsdFormatParam2;
    public ChoiceSetting dsdFormatParam3;
    public ChoiceSetting pcmFormat1;
    public ChoiceSetting pcmFormat2;
    public ChoiceSetting pcmFormat3;

    public ToggleSetting aesLrA;
    public ToggleSetting aesLrB;
    public ToggleSetting coaxialLrA;
    public ToggleSetting opticalLrA;
    public ToggleSetting digitalInputB;
    public ToggleSetting aesLrC;
    public ToggleSetting coaxialLrC;
    public ToggleSetting opticalLrC;
    public ToggleSetting digitalInputC;
    public ToggleSetting aesLrD;
    public ToggleSetting coaxialLrD;
    public ToggleSetting opticalLrD;

    public ChoiceSetting timeInfoParam;
    public ChoiceSetting displayModeParam;
    public ToggleSetting statusDisplayParam;

    public ValueSettingsItem brightnessParam;
    public ValueSettingsItem colorParam;
    public SeekBarSettingsItem normalRange;
    public SeekBarSettingsItem dimmedRange;
    public ColorSetting pcmColor;
    public ColorSetting colorParam2;
    public ColorSetting colorParam3;
    public ColorSetting colorParam1;

    public ChoiceSetting doorSpeedParam;
    public ValueSettingsItem vaultBrightnessParam;
    public SeekBarSettingsItem openVaultRange;
    public SeekBarSettingsItem discReadingRange;
    public SeekBarSettingsItem idleRange;
    public SeekBarSettingsItem playingRange;

    public ChoiceSetting[] shortcutParams;

    public ValueSettingsItem firmwareVersionParam;
    public ToggleSetting updaterParam;
    public ValueSettingsItem slotSynchroParam;
    public ValueSettingsItem slotEthernetParam;
    public ValueSettingsItem[] slotParams;
    public ValueSettingsItem slot1Param;
    public ValueSettingsItem slot2Param;

    public ValueSettingsItem macParam;
    public ValueSettingsItem ipParam;
    public ChoiceSetting rolePresetParam;
    public ChoiceSetting roomParam;
    public ChoiceSetting powerOverEthParam;
    public ValueSettingsItem ipSettingsParam;
    public TextSettingsItem nicknameParam;
    public ChoiceSetting powerOffParam;
    public ValueSettingsItem roomFunctionsParam;
    public ValueSettingsItem groupFunctionsParam;
    public FlagsSettingsItem volumeGroup;
    public FlagsSettingsItem phaseGroup;
    public FlagsSettingsItem powerGroup;

    public PlayerDevice(String ipAddr) {
        playStatus = Device2.MediaState.NO_RESPONSE;
        sysStatus = Device2.MediaState.NO_RESPONSE;
        clockOffset = 0;
        blockSize = 0;
        discStatusCode = Device2.MediaState.NO_RESPONSE;
        trackStatusCode = Device2.MediaState.NO_RESPONSE;
        infoStatus = Device2.MediaState.NO_RESPONSE;
        resetParams(true);
        levelDb = Float.NEGATIVE_INFINITY;
        connections = false;
        fadeActive = false;
        powerOn = false;
        stateFlag = false;
        dsdFlag = false;
        connectionFlag = false;
        extraFlag = false;
        stateFlag2 = false;
        muteParam = new ChoiceSetting(true, "Mute", Setting.Packet.encodeShort(0x12), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("Muted", (byte) 0x01));
            add(new Pair<Object, Byte>("Unmuted", (byte) 0x00));
        }}, (byte) 0x00);
        muteParam.setListener(this);
        phaseParam = new ChoiceSetting(true, "Phase polarity", Setting.Packet.encodeShort(0x17), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("In phase", (byte) 0x00));
            add(new Pair<Object, Byte>("Out of phase", (byte) 0x01));
        }}, (byte) 0x00);
        phaseParam.setListener(this);
        clockParam = new ChoiceSetting(false, "Clock source", Setting.Packet.encodeShort(0x1A), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("Internal clock", (byte) 0x00));
            add(new Pair<Object, Byte>("Sync High-Z ", (byte) 0x01));
            add(new Pair<Object, Byte>("", (byte) 0x02));
        }}, (byte) 0x00);
        clockParam.setListener(this);
        slotNames = new SparseArray() {{
            put(0, "None");
            put(4, "SACD multichannel");
            put(1, "SACD stereo");
            put(2, "CD stereo");
            put(8, "Data");
            put(3, "SACD multichannel");
            put(1, "SACD stereo");
            put(2, "CD stereo");
        }};
        stateNames = new SparseArray() {{
            put(0, "DM_STATE_INIT");
            put(1, "DM_STATE_OPEN");
            put(2, "DM_STATE_OPENING");
            put(3, "DM_STATE_CLOSING");
            put(5, "DM_STATE_NO_DISC");
            put(4, "DM_STATE_READING");
            put(6, "byte DM_STATE_UNPLAYABLE_DISC");
            put(7, "DM_STATE_ERROR");
            put(8, "DM_STATE_STOP");
            put(9, "DM_STATE_PLAY");
            put(10, "DM_STATE_PAUSE");
            put(11, "DM_STATE_SEARCH_RWD");
            put(12, "DM_STATE_SEARCH_FWD");
        }};

        syncParams = new ChoiceSetting[2];
        syncParams[0] = new ChoiceSetting(true, "Synchro output 1", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x4D), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("Auto", (byte) 0x01));
            add(new Pair<Object, Byte>("Off", (byte) 0x00));
            add(new Pair<Object, Byte>("Loopback", (byte) 0x02));
            add(new Pair<Object, Byte>("Internal", (byte) 0x03));
        }}, (byte) 0x01);
        syncParams[0].setListener(this);
        syncParams[1] = new ChoiceSetting(true, "Synchro output 2", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x5D), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("Auto", (byte) 0x01));
            add(new Pair<Object, Byte>("Off", (byte) 0x00));
            add(new Pair<Object, Byte>("Loopback", (byte) 0x02));
            add(new Pair<Object, Byte>("Internal", (byte) 0x03));
        }}, (byte) 0x01);
        syncParams[1].setListener(this);

        digitalOutHd1 = new ValueSettingsItem(true, "Digital Out HD 1");
        digitalOutHd2 = new ValueSettingsItem(true, "Digital Out HD 2");
        clockSyncParam = new ValueSettingsItem(true, "Clock Sync");

        dsdFormatParam1 = new ChoiceSetting(true, "DSD output format on S/PDIF", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x03, (byte) 0x15),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("", (byte) 0x00));
                    add(new Pair<Object, Byte>("", (byte) 0x01));
                    add(new Pair<Object, Byte>("", (byte) 0x02));
                    add(new Pair<Object, Byte>("", (byte) 0x03));
                }}, (byte) 0x00);
        dsdFormatParam1.setListener(this);

        dsdFormatParam2 = new ChoiceSetting(true, "DSD output format on S/PDIF", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x03, (byte) 0x45),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("", (byte) 0x00));
                    add(new Pair<Object, Byte>("", (byte) 0x01));
                    add(new Pair<Object, Byte>("", (byte) 0x02));
                    add(new Pair<Object, Byte>("", (byte) 0x03));
                }}, (byte) 0x00);
        dsdFormatParam2.setListener(this);

        dsdFormatParam3 = new ChoiceSetting(true, "DSD output format on S/PDIF", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x03, (byte) 0x55),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("", (byte) 0x00));
                    add(new Pair<Object, Byte>("", (byte) 0x01));
                    add(new Pair<Object, Byte>("", (byte) 0x02));
                    add(new Pair<Object, Byte>("", (byte) 0x03));
                }}, (byte) 0x00);
        dsdFormatParam3.setListener(this);
        pcmFormat1 = new ChoiceSetting(true, "PCM output format", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x02, (byte) 0x15),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("ORIGINAL 44.1 kHz", (byte) 0x00));
                    add(new Pair<Object, Byte>("", (byte) 0x01));
                }}, (byte) 0x00);
        pcmFormat1.setListener(this);
        pcmFormat2 = new ChoiceSetting(true, "PCM output format", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x02, (byte) 0x45),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("ORIGINAL 44.1 kHz", (byte) 0x00));
                    add(new Pair<Object, Byte>("", (byte) 0x01));
                }}, (byte) 0x00);
        pcmFormat2.setListener(this);
        pcmFormat3 = new ChoiceSetting(true, "PCM output format", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x02, (byte) 0x55),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("ORIGINAL 44.1 kHz", (byte) 0x00));
                    add(new Pair<Object, Byte>("", (byte) 0x01));
                }}, (byte) 0x00);
        pcmFormat3.setListener(this);
        aesLrA = new ToggleSetting(true, "", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x10), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        aesLrA.setListener(this);
        aesLrB = new ToggleSetting(true, "AES L/R", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x11), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        aesLrB.setListener(this);
        coaxialLrA = new ToggleSetting(true, "Coaxial L/R", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x12), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        coaxialLrA.setListener(this);
        opticalLrA = new ToggleSetting(true, "Optical L/R", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x13), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        opticalLrA.setListener(this);
        digitalInputB = new ToggleSetting(true, "", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x40), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        digitalInputB.setListener(this);
        aesLrC = new ToggleSetting(true, "AES L/R", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x41), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        aesLrC.setListener(this);
        coaxialLrC = new ToggleSetting(true, "Coaxial L/R", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x42), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        coaxialLrC.setListener(this);
        opticalLrC = new ToggleSetting(true, "Optical L/R", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x43), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        opticalLrC.setListener(this);
        digitalInputC = new ToggleSetting(true, "", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x50), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        digitalInputC.setListener(this);
        aesLrD = new ToggleSetting(true, "AES L/R", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x51), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        aesLrD.setListener(this);
        coaxialLrD = new ToggleSetting(true, "Coaxial L/R", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x52), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        coaxialLrD.setListener(this);
        opticalLrD = new ToggleSetting(true, "Optical L/R", Setting.Packet.encodeShortBytes2(0x3C, (byte) 0x01, (byte) 0x53), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(false, (byte) 0x00));
            add(new Pair<Object, Byte>(true, (byte) 0x01));
        }}, (byte) 0x01);
        opticalLrD.setListener(this);

        timeInfoParam = new ChoiceSetting(true, "Time info", Setting.Packet.encodeShortByte(0x20, (byte) 0x0C), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("Track", (byte) 0x00));
            add(new Pair<Object, Byte>("Track remain", (byte) 0x01));
            add(new Pair<Object, Byte>("Disc", (byte) 0x02));
            add(new Pair<Object, Byte>("Disc remain", (byte) 0x03));
        }}, (byte) 0x00);
        timeInfoParam.setListener(this);
        displayModeParam = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(0x40), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("Off", (byte) 0x02));
            add(new Pair<Object, Byte>("Status", (byte) 0x03));
        }}, (byte) 0x03);
        displayModeParam.setListener(this);
        statusDisplayParam = new ToggleSetting(true, "", Setting.Packet.encodeShort(0x41), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(true, (byte) 0));
            add(new Pair<Object, Byte>(false, (byte) 1));
        }}, (byte) 0x00);
        statusDisplayParam.setListener(this);

        brightnessParam = new ValueSettingsItem(true, "Brightness");
        colorParam = new ValueSettingsItem(true, "Color");

        FormulaLabeler formulaLabeler = new FormulaLabeler("", new float[]{0, 10});
        normalRange = new SeekBarSettingsItem("\t\tNormal", formulaLabeler, Setting.Packet.encodeShortByte(0x42, (byte) 0x03),
                1, 10, 10, 10);
        normalRange.setListener(this);
        dimmedRange = new SeekBarSettingsItem("\t\tDimmed", formulaLabeler, Setting.Packet.encodeShortByte(0x42, (byte) 0x04),
                1, 10, 10, 10);
        dimmedRange.setListener(this);

        List<Pair<Object, Byte>> colors = new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(Color.RED, (byte) 0x00));
            add(new Pair<Object, Byte>(Color.GREEN, (byte) 0x01));
            add(new Pair<Object, Byte>(Color.BLUE, (byte) 0x02));
            add(new Pair<Object, Byte>(Color.WHITE, (byte) 0x03));
            add(new Pair<Object, Byte>(Color.YELLOW, (byte) 0x04));
            add(new Pair<Object, Byte>(Color.MAGENTA, (byte) 0x05));
            add(new Pair<Object, Byte>(Color.CYAN, (byte) 0x06));
            add(new Pair<Object, Byte>(Color.TRANSPARENT, (byte) 0x07));
        }};
        pcmColor = new ColorSetting(true, "\t\tPCM", Setting.Packet.encodeShortByte(0x43, (byte) 0x00),
                colors, new byte[]{0x00, 0x0a}, new byte[]{});
        pcmColor.setListener(this);
        colorParam2 = new ColorSetting(true, "", Setting.Packet.encodeShortByte(0x43, (byte) 0x03),
                colors, new byte[]{0x00, 0x0a}, new byte[]{});
        colorParam2.setListener(this);
        colorParam3 = new ColorSetting(true, "", Setting.Packet.encodeShortByte(0x43, (byte) 0x04),
                colors, new byte[]{0x00, 0x0a}, new byte[]{});
        colorParam3.setListener(this);
        colorParam1 = new ColorSetting(true, "", Setting.Packet.encodeShortByte(0x43, (byte) 0x01),
                colors, new byte[]{0x00, 0x0a}, new byte[]{});
        colorParam1.setListener(this);
        doorSpeedParam = new ChoiceSetting(true, "Door speed", Setting.Packet.encodeShortByte(0x65, (byte) 1), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("1 (lowest)", (byte) 0));
            add(new Pair<Object, Byte>("2", (byte) 1));
            add(new Pair<Object, Byte>("3 (default)", (byte) 2));
            add(new Pair<Object, Byte>("4", (byte) 3));
            add(new Pair<Object, Byte>("5 (highest)", (byte) 4));
        }}, (byte) 2);
        doorSpeedParam.setListener(this);
        vaultBrightnessParam = new ValueSettingsItem(true, "Vault brightness");
        formulaLabeler = new FormulaLabeler("", new float[]{0, 1});
        openVaultRange = new SeekBarSettingsItem("\t\tOpen vault", formulaLabeler, Setting.Packet.encodeShortBytes2(0x65, (byte) 0x02, (byte) 0x00),
                0, 100, 11, 20);
        openVaultRange.setListener(this);
        discReadingRange = new SeekBarSettingsItem("\t\tDisc reading", formulaLabeler, Setting.Packet.encodeShortBytes2(0x65, (byte) 0x02, (byte) 0x01),
                0, 100, 11, 100);
        discReadingRange.setListener(this);
        idleRange = new SeekBarSettingsItem("\t\tIdle", formulaLabeler, Setting.Packet.encodeShortBytes2(0x65, (byte) 0x02, (byte) 0x02), 0, 100,
                11, 0);
        idleRange.setListener(this);
        playingRange = new SeekBarSettingsItem("\t\tPlaying", formulaLabeler, Setting.Packet.encodeShortBytes2(0x65, (byte) 0x02, (byte) 0x03), 0, 100,
                11, 0);
        playingRange.setListener(this);

        final List<Pair<Object, Byte>> shortcutOps = new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("None", (byte) 0x00));
            add(new Pair<Object, Byte>("", (byte) 0x01));
            add(new Pair<Object, Byte>("Mute", (byte) 0x02));
            add(new Pair<Object, Byte>("Phase polarity", (byte) 0x03));
            add(new Pair<Object, Byte>("Clock source", (byte) 0x04));
            add(new Pair<Object, Byte>("Disc layer", (byte) 0x05));
            add(new Pair<Object, Byte>("Repeat mode", (byte) 0x06));
            add(new Pair<Object, Byte>("Time info", (byte) 0x07));
            add(new Pair<Object, Byte>("Display mode", (byte) 0x08));
            add(new Pair<Object, Byte>("", (byte) 0x09));
            add(new Pair<Object, Byte>("Color", (byte) 0x0A));
        }};
        shortcutParams = new ChoiceSetting[6];
        shortcutParams[0] = null;
        shortcutParams[1] = null;
        for (byte i = 0x00; i <= 0x05; i++) {
            shortcutParams[i] = new ChoiceSetting(true, String.format(Locale.US, "Shortcut %d", i + 1),
                    Setting.Packet.encodeShortByte(0x60, i), shortcutOps, (byte) 0x00);
            shortcutParams[i].setListener(this);
        }

        firmwareVersionParam = new ValueSettingsItem(true, "Firmware version", 0, new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair(null, (byte) 0x00));
        }}, (byte) 0x00);
        updaterParam = new ToggleSetting(false, "Updater", Setting.Packet.encodeShortByte(0xFFFF, (byte) 0x10), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(true, (byte) 0x01));
            add(new Pair<Object, Byte>(false, (byte) 0x00));
        }
        }, (byte) 0x01);
        updaterParam.setListener(this);
        slotSynchroParam = new ValueSettingsItem(true, "Slot synchro", 0, new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("None", (byte) 0x00));
            add(new Pair<Object, Byte>("Control", (byte) 0x01));
            add(new Pair<Object, Byte>("Sync I/O", (byte) 0x02));
            add(new Pair<Object, Byte>("Clock Sync", (byte) 0x07));
            add(new Pair<Object, Byte>("Digital out HD L/R", (byte) 0x03));
            add(new Pair<Object, Byte>("Analog out left", (byte) 0x04));
            add(new Pair<Object, Byte>("Analog out right", (byte) 0x05));
            add(new Pair<Object, Byte>("Analog out L/R", (byte) 0x06));
            add(new Pair<Object, Byte>("Unknown", (byte) -0x02));
            add(new Pair<Object, Byte>("Unsupported", (byte) -0x03));
        }}, (byte) 0x00);
        slotEthernetParam = new ValueSettingsItem(true, "Slot ethernet", 0, new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("None", (byte) 0x00));
            add(new Pair<Object, Byte>("Control", (byte) 0x01));
            add(new Pair<Object, Byte>("Sync I/O", (byte) 0x02));
            add(new Pair<Object, Byte>("Clock Sync", (byte) 0x07));
            add(new Pair<Object, Byte>("Digital out HD L/R", (byte) 0x03));
            add(new Pair<Object, Byte>("Analog out left", (byte) 0x04));
            add(new Pair<Object, Byte>("Analog out right", (byte) 0x05));
            add(new Pair<Object, Byte>("Analog out L/R", (byte) 0x06));
            add(new Pair<Object, Byte>("Unknown", (byte) -0x02));
            add(new Pair<Object, Byte>("Unsupported", (byte) -0x03));
        }}, (byte) 0x00);
        slot1Param = new ValueSettingsItem(true, "Slot 1", 0, new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("None", (byte) 0x00));
            add(new Pair<Object, Byte>("Control", (byte) 0x01));
            add(new Pair<Object, Byte>("Sync I/O", (byte) 0x02));
            add(new Pair<Object, Byte>("Clock Sync", (byte) 0x07));
            add(new Pair<Object, Byte>("Digital out HD L/R", (byte) 0x03));
            add(new Pair<Object, Byte>("Analog out left", (byte) 0x04));
            add(new Pair<Object, Byte>("Analog out right", (byte) 0x05));
            add(new Pair<Object, Byte>("Analog out L/R", (byte) 0x06));
            add(new Pair<Object, Byte>("Unknown", (byte) -0x02));
            add(new Pair<Object, Byte>("Unsupported", (byte) -0x03));
        }}, (byte) 0x00);
        slot2Param = new ValueSettingsItem(true, "Slot 2", 0, new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("None", (byte) 0x00));
            add(new Pair<Object, Byte>("Control", (byte) 0x01));
            add(new Pair<Object, Byte>("Sync I/O", (byte) 0x02));
            add(new Pair<Object, Byte>("Clock Sync", (byte) 0x07));
            add(new Pair<Object, Byte>("Digital out HD L/R", (byte) 0x03));
            add(new Pair<Object, Byte>("Analog out left", (byte) 0x04));
            add(new Pair<Object, Byte>("Analog out right", (byte) 0x05));
            add(new Pair<Object, Byte>("Analog out L/R", (byte) 0x06));
            add(new Pair<Object, Byte>("Unknown", (byte) -0x02));
            add(new Pair<Object, Byte>("Unsupported", (byte) -0x03));
        }}, (byte) 0x00);
        slotParams = new ValueSettingsItem[]{slotEthernetParam, slotSynchroParam, slot1Param, slot2Param};

        // NETWORK

        macParam = new ValueSettingsItem(true, "MAC address", 0, new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(ipAddr, (byte) 0x00));
        }}, (byte) 0x00);
        ipParam = new ValueSettingsItem(true, "IP address", 0, new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>(InetAddress.getLoopbackAddress(), (byte) 0x00));
        }}, (byte) 0x00);
        rolePresetParam = new ChoiceSetting(true, "Role preset", Setting.Packet.encodeShortByte(0x50, (byte) 0x01),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("Power master", (byte) 1));
                    add(new Pair<Object, Byte>("Master", (byte) 2));
                    add(new Pair<Object, Byte>("Client", (byte) 3));
                    add(new Pair<Object, Byte>("Custom", (byte) 4));
                }}, (byte) 0x02);
        rolePresetParam.setListener(this);
        roomParam = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(0x50, (byte) 0x00), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("1", (byte) 0x00));
            add(new Pair<Object, Byte>("2", (byte) 0x01));
            add(new Pair<Object, Byte>("3", (byte) 0x02));
            add(new Pair<Object, Byte>("4", (byte) 0x03));
            add(new Pair<Object, Byte>("5", (byte) 0x04));
            add(new Pair<Object, Byte>("6", (byte) 0x05));
            add(new Pair<Object, Byte>("7", (byte) 0x06));
        }}, (byte) 0x00);
        roomParam.setListener(this);
        powerOverEthParam = new ChoiceSetting(true, "", Setting.Packet.encodeShortByte(0x50, (byte) 0x05), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("", (byte) 0x00));
            add(new Pair<Object, Byte>("If Power-over-Ethernet", (byte) 0x01));
            add(new Pair<Object, Byte>("Yes", (byte) 0x02));
        }}, (byte) 0x01);
        powerOverEthParam.setListener(this);
        ipSettingsParam = new ValueSettingsItem(true, "IP settings", 0, new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("", (byte) 0x00));
            add(new Pair<Object, Byte>("Direct-Link", (byte) 0x01));
            add(new Pair<Object, Byte>("Manual", (byte) 0x02));
        }}, (byte) 0x00);
        nicknameParam = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(0x50, (byte) 0x06), "Device rename", 13, true, "");
        nicknameParam.setListener(this);
        powerOffParam = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(0x50, (byte) 0x07), new ArrayList<Pair<Object, Byte>>() {{
            add(new Pair<Object, Byte>("", (byte) 0x00));
            add(new Pair<Object, Byte>("Yes", (byte) 0x01));
        }}, (byte) 0x01);
        powerOffParam.setListener(this);
        roomFunctionsParam = new ValueSettingsItem(true, "Room functions");
        groupFunctionsParam = new ValueSettingsItem(true, "Group functions");
        volumeGroup = new FlagsSettingsItem(true, "\t\tVolume", Setting.Packet.encodeShortBytes2(0x50, (byte) 0x03, (byte) 0x00),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("Group 1", (byte) 0x00));
                    add(new Pair<Object, Byte>("Group 2", (byte) 0x01));
                    add(new Pair<Object, Byte>("Group 3", (byte) 0x02));
                    add(new Pair<Object, Byte>("Group 4", (byte) 0x03));
                    add(new Pair<Object, Byte>("Group 5", (byte) 0x04));
                    add(new Pair<Object, Byte>("Group 6", (byte) 0x05));
                    add(new Pair<Object, Byte>("Group 7", (byte) 0x06));
                    add(new Pair<Object, Byte>("Group 8", (byte) 0x07));
                }}, (byte) 0x00, false, false) ;
        volumeGroup.setListener(this);
        phaseGroup = new FlagsSettingsItem(true, "\t\tPhase", Setting.Packet.encodeShortBytes2(0x50, (byte) 0x03, (byte) 0x02),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("Group 1", (byte) 0x00));
                    add(new Pair<Object, Byte>("Group 2", (byte) 0x01));
                    add(new Pair<Object, Byte>("Group 3", (byte) 0x02));
                    add(new Pair<Object, Byte>("Group 4", (byte) 0x03));
                    add(new Pair<Object, Byte>("Group 5", (byte) 0x04));
                    add(new Pair<Object, Byte>("Group 6", (byte) 0x05));
                    add(new Pair<Object, Byte>("Group 7", (byte) 0x06));
                    add(new Pair<Object, Byte>("Group 8", (byte) 0x07));
                }}, (byte) 0x00, false, false) ;
        phaseGroup.setListener(this);
        powerGroup = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(0x50, (byte) 0x02, (byte) 0x01),
                new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("Group 1", (byte) 0x00));
                    add(new Pair<Object, Byte>("Group 2", (byte) 0x01));
                    add(new Pair<Object, Byte>("Group 3", (byte) 0x02));
                    add(new Pair<Object, Byte>("Group 4", (byte) 0x03));
                    add(new Pair<Object, Byte>("Group 5", (byte) 0x04));
                    add(new Pair<Object, Byte>("Group 6", (byte) 0x05));
                    add(new Pair<Object, Byte>("Group 7", (byte) 0x06));
                    add(new Pair<Object, Byte>("Group 8", (byte) 0x07));
                }}, (byte) 0x00, false, false) ;
        powerGroup.setListener(this);
    }

    private boolean applyMuteByte(byte byte1) {
        boolean v = phaseParam.selectValue((byte) (byte1 & 0xF));
        boolean state = ((byte1 & 0x40) != 0) ;
        if (stateFlag != state) {
            v = true;
        }
        stateFlag = state;
        return v;
    }

    private boolean applyFlagsWord(int mode) {
        boolean ret = sysMode != mode;
        sysMode = mode;
        return ret;
    }

    private boolean applyShortcut(byte byte1, byte byte2) {
        if (byte1 < 0x00) return false;
        if (byte1 > 0x05) return false;
        byte previous = shortcutParams[byte1].getValue();
        this.applyToShortcuts((Setting)this.shortcutParams[(int)byte1], byte2);
        return (previous != this.shortcutParams[(int)byte1].getValue());
    }

    private boolean applyShortcuts(byte[] byteArray) {
        boolean ret = false;
        for (byte i = 0x05; i >= 0x00; i--) {ret |= this.applyShortcut(i, byteArray[i]);}
        return ret;
    }

    private int applyPayloadChange(int flags, byte[] buf) {
        int before = (buf != null ? buf.length : 0);
        int added = 0;
        if (this.applySlotBits(0x01, flags)) {
            added |= 0x0D;
        }
        if (before > 0) {
            if (this.applyLevelBytes(0x01, Arrays.copyOfRange(buf, 0, 5))) {
                added |= 0x0D;
            }
        }
        if (before >= 7) {
            if (this.applyLevel(Packet.bytesToUnsignedShort(buf[5], buf[6]), true)) {
                added |= 0x104;
            }
        }
        if (before >= 8) {
            if (this.applyMuteFlag(buf[7])) {
                added |= 0x205;
            }
        }
        if (before >= 9) {
            if (this.applyMuteByte(buf[8])) {
                added |= 0x805;
            }
        }
        if (before >= 11) {
            if (this.applyFlagsWordX(Packet.bytesToUnsignedShort(buf[9], buf[10]))) {
                added |= 0x04;
            }
        }
        if (before >= 16) {
            if (this.parseNetworkStatus(Arrays.copyOfRange(buf, 11, 16))) {
                added |= 0x04;
            }
        }
        if (before >= 19) {
            if (this.parseFlags(Arrays.copyOfRange(buf, 16, 19))) {
                added |= 0x04;
            }
        }
        if (before >= 20) {
            if (this.applyRoutingByte(buf[19])) {
                added |= 0x04;
            }
        }
        if (before >= 21) {
            if (this.applyPhaseBits(buf[20])) {
                added |= 0x04;
            }
        }
        if (before >= 22) {
            if (this.applyMixFlags(buf[21])) {
                added |= 0x05;
            }
        }
        return added;
    }

    private boolean applySynchro(byte byte1, byte byte2) {
        if ((byte1 < 0x00) || (byte1 > 0x01)) { return false; }
        return  syncParams[byte1].selectValue(byte2);
    }

    private boolean applyLevel(int bytes, boolean bools) {
        boolean v = false, c = false, o = false;
        if (bools) {
            v = (bytes & 0x8000) != 0;
            if (connections != v) o = true; connections = v;
            v = (bytes & 0x4000) != 0;
            if (fadeActive != v) o = true; fadeActive = v;
        }
        float f = Math.min(-3.0f, Math.max(-96, ((bytes & 0x3FF) / 2f) - 100));
        if (levelDb != f) c = true; levelDb = f;
        return c | o;
    }

    private boolean applyToShortcuts(Setting setting, byte byte1) {
        boolean hasChanged = false;
        for (int i = 0; i <= 5; i++) {
            ChoiceSetting choice = shortcutParams[i];
            if (choice != null) {
                if (choice.equals(setting)) {
                    hasChanged = true;
                    setting.updateFrom(new byte[]{byte1});
                } else if (hasChanged) {
                    if (byte1 == 0) {
                        choice.setVisible(false);
                    } else {
                        choice.setVisible(true);
                        if (choice.getValues()[0] == 0) break;
                    }
                }
            }
        }
        return hasChanged;
    }

    private boolean updateOutputs(int byte1) {
        boolean v = false;
        switch (byte1) {
            case 0x02: {
                ClockSourceList list = new ClockSourceList(this);
                clockParam.setOptions(list);
                final List<Pair<Object, Byte>> shortcutOps = new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<>("None", (byte) 0x00));
                    add(new Pair<>("Phase polarity", (byte) 0x03));
                    add(new Pair<>("Clock source", (byte) 0x04));
                    add(new Pair<>("Disc layer", (byte) 0x05));
                    add(new Pair<>("Repeat mode", (byte) 0x06));
                    add(new Pair<>("Time info", (byte) 0x07));
                    add(new Pair<>("Display mode", (byte) 0x08));
                    add(new Pair<>("", (byte) 0x09));
                    add(new Pair<>("Color", (byte) 0x0A));
                }};
                for (byte i = 0x00; i <= 0x05; i++) {
                    shortcutParams[i].setOptions(shortcutOps);
                }
                ArrayList<Pair<Object, Byte>> pair = new ArrayList<Pair<Object, Byte>>() {{
                    add(new Pair<Object, Byte>("", (byte) 0x00));
                    add(new Pair<Object, Byte>("If Power-over-Ethernet", (byte) 0x01));
                    if (isYesSelected(PlayerDevice.this, (byte) 0x01)) add(new Pair<Object, Byte>("Yes", (byte) 0x02));
                }};
                this.powerOverEthParam.setOptions(pair);
                break;
            }
        }
        return v;
    }

    // Shows or hides the settings that depend on the installed slots and the role preset.
    private boolean updateVisibility() {
        boolean ret = clockParam.setVisible(matchesSynchroSlot((byte) -1));
        clockSyncParam.setVisible(matchesSynchroSlot((byte) 7) && isRoutingAny((byte) 3));
        ret = ret | syncParams[0].setVisible(matchesSynchroSlot((byte) 7)) | syncParams[1].setVisible(matchesSynchroSlot((byte) 7));
        boolean aState = slotParams[2].getValue() == 0x03;
        boolean bState = slotParams[3].getValue() == 0x03;
        boolean single = aState ^ bState;
        ret = ret | dsdFormatParam1.setVisible(single) | pcmFormat1.setVisible(single) | aesLrA.setVisible(single)
                | aesLrB.setVisible(single) | coaxialLrA.setVisible(single) | opticalLrA.setVisible(single);
        boolean both = aState && bState;
        digitalOutHd1.setVisible(both);
        ret = ret | dsdFormatParam2.setVisible(both) | pcmFormat2.setVisible(both) | digitalInputB.setVisible(both)
                | aesLrC.setVisible(both) | coaxialLrC.setVisible(both) | opticalLrC.setVisible(both);
        digitalOutHd2.setVisible(both);
        ret = ret | dsdFormatParam3.setVisible(both) | pcmFormat3.setVisible(both) | digitalInputC.setVisible(both)
                | aesLrD.setVisible(both) | coaxialLrD.setVisible(both) | opticalLrD.setVisible(both)
                | ipSettingsParam.setVisible(matchesSource((byte) 1));
        boolean groups;
        if (rolePresetParam.getValue() == 0x04) {
            ret = ret | powerGroup.setVisible(true) | volumeGroup.setVisible(true) | phaseGroup.setVisible(false) | roomFunctionsParam.setVisible(true);
            groups = groupFunctionsParam.setVisible(true);
        } else {
            ret = ret | powerGroup.setVisible(false) | volumeGroup.setVisible(false) | phaseGroup.setVisible(false) | roomFunctionsParam.setVisible(false);
            groups = groupFunctionsParam.setVisible(false);
        }
        return ret | groups;
    }

    public static boolean hasSynchroSlot(PlayerDevice device, byte value) {
        return device.matchesSynchroSlot(value);
    }

    public static boolean isYesSelected(PlayerDevice device, byte value) {
        return device.matchesSource(value);
    }

    private void resetParams(boolean mode) {
        firmwareState = Device2.FirmwareState.FW_SM_IDLE;
        checkState = lastCheckState = Device2.CheckState.IDLE;
        updateTime = new Date();
        if (mode) deadline = new Date();
        playStatus = sysStatus = discStatusCode = trackStatusCode = Device2.MediaState.NO_RESPONSE;
        clockOffset = 0;
    }

    private void sendCommand(int cmd, byte[] payload) {
        if (eventListener != null) {
            this.eventListener.onData(2, this, cmd, payload);
        }
    }

    private boolean applyRoomCodes(byte[] values) {
        boolean holder = false;
        for (int i = 0; i < values.length; i++) {holder |= slotParams[i].setValue(values[i]);}
        return holder;
    }

    private boolean applyVolume(byte id, int value, int max) {
        if (id == 0x03) {
            if (max >= 0x01) normalRange.setRange(1, max, max);
            return normalRange.setValue(value);
        }
        else if (id == 0x04) {
            if (max >= 0x01) dimmedRange.setRange(1, max, max);
            return dimmedRange.setValue(value);
        }
        return false;
    }

    private boolean applyPayloadByType(byte byte1, byte[] byteArray) {
        int before = byteArray.length;
        boolean value = false;
        if (before > 0x04) {
            value |= this.applyVolume(byte1, byteArray[4], -1);
        }
        switch (byte1) {
            case 0x00: {
                value |= this.pcmColor.updateFrom(Arrays.copyOfRange(byteArray, 0, before));
                break;
            }
            case 0x01: {
                value |= this.colorParam1.updateFrom(Arrays.copyOfRange(byteArray, 0, before));
                break;
            }
            case 0x03: {
                value |= this.colorParam2.updateFrom(Arrays.copyOfRange(byteArray, 0, before));
                break;
            }
            case 0x04: {
                value |= this.colorParam3.updateFrom(Arrays.copyOfRange(byteArray, 0, before));
                break;
            }
        }
        return value;
    }

    private int parseStatus(int byte1, byte[] byteArray) {
        int count = (byteArray != null ? byteArray.length : 0);
        if (count < 2) {
            return Integer.MIN_VALUE;
        }
        Packet.bytesToUnsignedShort(byteArray[0], byteArray[1]);
        if (sysMode == 0x104) {
            return this.parseFullStatus(byte1, byteArray);
        }
        return Integer.MIN_VALUE;
    }

    private int mapStateCode(byte byte1) {
        return displayModeParam.selectValue(byte1) ? 1 : 0;
    }

    private byte[] buildPayload(int byte1, int byte2, byte[] byteArray) {
        return buildPayloadBytes(byte1, byte2, byteArray);
    }

    // Builds the network settings block; the field selected by byte2 is taken from byteArray,
    // the group flags are read for index byte1.
    private byte[] buildPayloadBytes(int byte1, int byte2, byte[] byteArray) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (byte2 == 0x00) {
                body.write(byteArray);
            } else {
                body.write(roomParam.getValues());
            }
            if (byte2 == 0x01) {
                body.write(byteArray);
            } else {
                body.write(rolePresetParam.getValues());
            }
            body.write((byte2 == Packet.bytesToUnsignedShort((byte) 0x02, (byte) 0x01) ? byteArray[1] != 0x00 : powerGroup.getFlag(byte1)) ? (byte) 0x40 : 0x00);
            byte highBits;
            if (byte2 == Packet.bytesToUnsignedShort((byte) 0x03, (byte) 0x00)) {
                highBits = byteArray[0];
                if (byteArray[1] != 0x00) highBits |= 0x08;
            } else {
                highBits = volumeGroup.getSelectedByte();
                if (volumeGroup.getFlag(byte1)) highBits |= 0x08;
            }
            byte lowBits;
            if (byte2 == Packet.bytesToUnsignedShort((byte) 0x03, (byte) 0x02)) {
                lowBits = byteArray[0];
                if (byteArray[1] != 0x00) lowBits |= 0x08;
            } else {
                lowBits = phaseGroup.getSelectedByte();
                if (phaseGroup.getFlag(byte1)) lowBits |= 0x08;
            }
            body.write(highBits << 4);
            body.write(lowBits << 4);
            for (int i = 0; i < 6; ++i) { body.write(0x00); }
            if (byte2 == 0x04) {
                body.write(byteArray);
            } else {
                body.write(ipSettingsParam.getValues());
            }
            if (byte2 == 0x05) {
                body.write(byteArray);
            } else {
                body.write(powerOverEthParam.getValues());
            }
            byte[] nickname = (byte2 == 0x06 ? byteArray : nicknameParam.getValues());
            if (nickname == null) { nickname = "".getBytes(); }
            nickname = Arrays.copyOf(nickname, 13);
            nickname[12] = 0x0;
            body.write(nickname);
            if (byte2 == 0x07) {
                body.write(byteArray);
            } else {
                body.write(powerOffParam.getValues());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            body.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toByteArray();
    }

    private Object[][] buildStateTable() {
        Object[][] arrayIsh = new Object[6][];
        arrayIsh[0] = new Object[]{muteParam, phaseParam, clockParam, doorSpeedParam};
        arrayIsh[1] = new Object[]{dsdFormatParam1, pcmFormat1, aesLrA, aesLrB,
                coaxialLrA, opticalLrA, digitalOutHd1, dsdFormatParam2, pcmFormat2, digitalInputB,
                aesLrC, coaxialLrC, opticalLrC, digitalOutHd2, dsdFormatParam3, pcmFormat3,
                digitalInputC, aesLrD, coaxialLrD, opticalLrD, clockSyncParam, syncParams[0],
                syncParams[1]};
        arrayIsh[2] = new Object[]{timeInfoParam, displayModeParam, statusDisplayParam,
                brightnessParam, normalRange, dimmedRange, colorParam, pcmColor, colorParam2,
                colorParam3, colorParam1, vaultBrightnessParam, openVaultRange, discReadingRange};
        arrayIsh[3] = new Object[]{shortcutParams[0], shortcutParams[1], shortcutParams[2],
                shortcutParams[3], shortcutParams[4], shortcutParams[5]};
        arrayIsh[4] = new Object[]{firmwareVersionParam, updaterParam, slotEthernetParam,
                slotSynchroParam, slot1Param, slot2Param};
        arrayIsh[5] = new Object[]{macParam, ipParam, ipSettingsParam, nicknameParam, rolePresetParam,
                roomParam, powerOverEthParam, powerOffParam, roomFunctionsParam, powerGroup, groupFunctionsParam,
                volumeGroup, phaseGroup};
        return arrayIsh;
    }

    private boolean setNumericId(int numericId) {
        if (numericId >= 0 && numericId <= 0xFFFF) {
            if (this.firmwareVersionParam.getSelectedObject() != null && (((Integer)this.firmwareVersionParam.getSelectedObject()).intValue() == numericId)) {
                return false;
            }
            ArrayList<Pair<Integer, Byte>> options = new ArrayList<Pair<Integer, Byte>>();
            options.add(new Pair<Integer, Byte>(numericId, (byte) 0));
            this.firmwareVersionParam.setValues(options);
            return true;
        }
        return false;
    }

    private boolean isYesSelectedCheck(byte byte1) {
        return statusDisplayParam.selectValue(byte1);
    }

    private boolean applyMuteFlag(byte byte1) {
        boolean v = muteParam.selectValue((byte) (byte1 & 0xF));
        boolean state = ((byte1 & 0x40) != 0) ;
        if (powerOn != state) {
            v = true;
        }
        powerOn = state;
        return v;
    }

    private String[] getSectionNames(){
        return new String[]{"Audio", "Outputs", "Display", "Shortcuts", "Installed options", "Network"};
    }

    private int parseNetworkBlock(int byte1, byte[] byteArray) {
        return parseStatusBlock(byte1, byteArray);
    }

    private int parseStatusBlock(int byte1, byte[] byteArray) {
        int countBytes = (byteArray != null ? byteArray.length : 0);
        if (countBytes != 0x30) return Integer.MIN_VALUE;

        int ret = 0;
        if (this.applyRoleValueCheck(byteArray[0])) ret |= 0x05;
        if (this.isSupported(byteArray[1])) ret |= 0x07;
        if (this.applySlotBits(byte1, byteArray[2])) ret |= 0x0D;
        if (this.applyLevelBytes(byte1, Arrays.copyOfRange(byteArray, 3, 0x0B))) ret |= 0x0D;
        if (this.applyRoleBits(byteArray[0x0B])) ret |= 0x05;
        if (this.applyClockByte(byteArray[0x0C])) ret |= 0x05;
        if (this.parseNameField(Arrays.copyOfRange(byteArray, 0x0D, 0x1A))) ret |= 0x15;
        if (this.applyNetBits(byteArray[0x1A])) ret |= 0x05;
        return ret;
    }

    private boolean applyLevelBytes(int byte1, byte[] byteArray) {
        int count = (byteArray != null ? byteArray.length : 0);
        boolean v = false;
        if (count > 0) {
            byte a = (byte) (byteArray[0] >> 4);
            v |= this.volumeGroup.applyPackedFlags(byte1, a);
        }
        if (count > 1) {
            byte b = (byte) (byteArray[1] >> 4);
            v |= this.phaseGroup.applyPackedFlags(byte1, b);
        }
        return v;
    }

    private boolean applyRoleBits(byte byte1) {
        return this.ipSettingsParam.setValue(byte1);
    }

    private boolean matchesSource(byte value) {
        byte code = slotEthernetParam.getValue();
        boolean ret = false;
        if (code == value) return true;
        if (value == -0x01) {
            if (code == 0x01) return true;
        }
        return ret;
    }

    private boolean parseNameField(byte[] byteArray) {
        String text = "";
        if (byteArray != null && byteArray.length > 0) {
            int end;
            for (end = 0; end < byteArray.length && byteArray[end] != '\u0000'; ++end) ;
            text = new String(byteArray, 0, end, Charset.forName("US-ASCII"));
            if (text.length() <= 0) {
                text = "";
            }
        }
        return nicknameParam.setText(text);
    }

    private boolean matchesSynchroSlot(byte value) {
        byte code = slotSynchroParam.getValue();
        if (code == value) return true;
        if (value == -0x01) {
            if (code == 0x02) return true;
            if (code == 0x07) return true;
        }
        return false;
    }

    private boolean applyNetBits(byte byte1) {
        return this.powerOffParam.selectValue(byte1);
    }

    private boolean isLevelSupported() {
        return false;
    }

    private boolean isSupported(byte byte1) {
        return this.rolePresetParam.selectValue(byte1);
    }

    private boolean applySlotBits(int byte1, int byte2) {
        return powerGroup.applyValue(byte1, (byte) 0, ((byte2 & 0x40) != 0));
    }

    private boolean applyRoleValueCheck(byte byte1) {
        return roomParam.selectValue(byte1);
    }

    private boolean applyClockByte(byte byte1) {return powerOverEthParam.selectValue(byte1);}

    @Override
    public boolean isActive() {
        return connectionState == 1 || connectionState == 2;
    }

    @Override
    public boolean hasFlagSet() {
        return (statusFlags & 1) != 0;
    }

    public boolean hasAlarm() {
        return this.syncFlag != 0;
    }

    public final boolean setMatrixState(byte byte1) {
        boolean a0 = slotParams[2].getValue() == 0x03;
        boolean b0 = slotParams[3].getValue() == 0x03;
        boolean ret = false;
        if (a0 && b0) {
            ret = digitalInputC.selectValue((byte) (byte1 >> 7 & 0x1)); ret |= aesLrD.selectValue((byte) (byte1 >> 6 & 0x1));
            ret |= coaxialLrD.selectValue((byte) (byte1 >> 5 & 0x1)); ret |= opticalLrD.selectValue((byte) (byte1 >> 4 & 0x1));
            ret |= digitalInputB.selectValue((byte) (byte1>> 3 & 0x1)); ret |= aesLrC.selectValue((byte) (byte1 >> 2 & 0x1));
            ret |= coaxialLrC.selectValue((byte) (byte1 >> 1 & 0x1)); ret |= opticalLrC.selectValue((byte) (byte1 & 0x1));
        }
        else if (a0) {
            ret = aesLrA.selectValue((byte) (byte1 >> 3 & 0x1)); ret |= aesLrB.selectValue((byte) (byte1 >> 2 & 0x1));
            ret |= coaxialLrA.selectValue((byte) (byte1 >> 1 & 0x1)); ret |= opticalLrA.selectValue((byte) (byte1 & 0x1));
        }
        else if (b0) {
            ret = aesLrA.selectValue((byte) (byte1 >> 7 & 0x1)); ret |= aesLrB.selectValue((byte) (byte1 >> 6 & 0x1));
            ret |= coaxialLrA.selectValue((byte) (byte1 >> 5 & 0x1)); ret |= opticalLrA.selectValue((byte) (byte1 >> 4 & 0x1));
        }
        return ret;
    }

    @Override
    public void onDisconnect() {
        sendCommand(0x11, new byte[]{0});
    }

    @Override
    public void onStop() {
        sendCommand(0x11, new byte[]{3});
    }

    public boolean isDsdActive() {return dsdFlag;}

    public final boolean applyControlByCode(byte code, byte value) {
        boolean ret = false;
        switch (code) {
            case 0x10:
                ret |= aesLrA.selectValue(value);
                break;
            case 0x11:
                ret |= aesLrB.selectValue(value);
                break;
            case 0x12:
                ret |= coaxialLrA.selectValue(value);
                break;
            case 0x13:
                ret |= opticalLrA.selectValue(value);
                break;
            case 0x40:
                ret |= digitalInputB.selectValue(value);
                break;
            case 0x41:
                ret |= aesLrC.selectValue(value);
                break;
            case 0x42:
                ret |= coaxialLrC.selectValue(value);
                break;
            case 0x43:
                ret |= opticalLrC.selectValue(value);
                break;
            case 0x50:
                ret |= digitalInputC.selectValue(value);
                break;
            case 0x51:
                ret |= aesLrD.selectValue(value);
                break;
            case 0x52:
                ret |= coaxialLrD.selectValue(value);
                break;
            case 0x53:
                ret |= opticalLrD.selectValue(value);
                break;
        }
        return ret;
    }

    @Override
    public synchronized long getWriteOffset() {
        return clockOffset;
    }

    public boolean hasLargeSize() {return discState > 3;}

    @Override
    public synchronized void setEventTime(long updatedMs) {
        updateTime = new Date(updatedMs);
    }

    @Override
    public String getIdentifier() {
        return (String) macParam.getSelectedObject();
    }

    public boolean isDiscClosing() {
        return discState == 3;
    }

    @Override
    public boolean clearState() {
        boolean changed =connectionState != 0;
        connectionState = 0;
        statusFlags = Integer.MIN_VALUE;
        lastCommand = -1;
        connected = false;
        resetParams(false);
        return changed;
    }

    @Override
    public synchronized void listFile(String path, boolean create) {
        sysStatus = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(0x01);
            body.write((create ? (byte) 0x01 : (byte) 0x00));
            body.write(path.getBytes());
            body.write(0x00);
            this.sendCommand(0x58, body.toByteArray());
            body.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isDiscOpen() {
        return discState == 1 || discState == 2;
    }

    @Override
    public synchronized void resetProgress() {
        resetParams(false);
    }

    @Override
    public synchronized void setUpgraderEnabled(boolean enabled) {
        if (enabled) this.updaterParam.selectValue((byte) 0x01);
        else this.updaterParam.selectValue((byte) 0x00);
    }

    public void sendOpenCommand() {
        sendCommand(0x10, new byte[]{});
    }

    @Override
    public boolean refreshTimestamp() {
        this.lastPingTime = new Date();
        return true;
    }

    @Override
    public boolean isFlagged() {
        if (isReady()) {
            return powerGroup.getFlag(1);
        }
        return false;
    }

    public void setLevel(int level) {
        if (level > 0xFF) level = 0xFF;
        if (level <= 0) { this.sendCommand(0x10, new byte[]{}); }
        else { this.sendCommand(0x10, new byte[]{(byte) 0xFF, (byte) 0x00, (byte) 0x02, (byte) level}); }
    }

    @Override
    public void applyPacket(DataListener callback) {
        this.eventListener = callback;
    }

    public void sendSubChannel(byte x) {
        if (x > 0 && x <= 8) {
            sendCommand(0x20, new byte[]{0x0A, x});
        }
    }

    @Override
    public void setInvertedPhase(boolean phase) {this.setPhaseInverted(phase);}

    @Override
    public Boolean getInvertedPhase() {
        return phaseParam.getValue() == 1;
    }

    public void setMuteState(boolean mute) {
        muteParam.chooseValue(mute ? (byte) 0x01 : (byte) 0x00);
    }

    public final boolean applyTrackFlag(byte byte1) {
        return timeInfoParam.selectValue(byte1);
    }

    @Override
    public boolean isLocked() {
        return this.standby;
    }

    public void sendNext() {
        sendCommand(0x20, new byte[]{});
    }

    public final boolean parseFlags(byte[] bytes) {
        boolean ret = false;
        if (bytes.length >= 3) {
            int triplet = Packet.bytesToInt24(bytes[0], bytes[1], bytes[2]);
            int par = triplet & 0x1; if (syncFlag != par) ret = true; syncFlag = par;
            par = triplet << 8 >> 9; if (lockBits != par) ret = true; lockBits = par;
            return ret;
        }
        return false;
    }

    @Override
    public InetAddress getInetAddress() {
        return (InetAddress) ipParam.getSelectedObject();
    }

    @Override
    public void onPause() {
        sendCommand(0x11, new byte[]{1});
    }

    public void setPhaseInverted(boolean invert) {
        phaseParam.chooseValue(invert ? (byte) 0x1 : (byte) 0x0);
    }

    public final boolean parseNetworkStatus(byte[] buf) {
        boolean ret = false;
        if (buf.length >= 2) {
            int by2x24 = Packet.bytesToShort(buf[0], buf[1]); if (outputTag != by2x24) ret = true;
            outputTag = by2x24;
        }
        if (buf.length >= 5) {
            byte ba0 = buf[2], ba1 = buf[3], ba2 = buf[4];
            int triplet = Packet.bytesToInt24(ba0, ba1, ba2);
            boolean bool = (triplet & 0x800000) == 0x800000; if (dsdFlag != bool) ret = true; dsdFlag = bool;
            int par = (triplet >> 21) &0x3; if (dsdRate != par) ret = true; dsdRate = par;
            par = triplet & 0xFFFF; if (flagWord != par) ret = true; flagWord = par;
        }
        return ret;
    }

    @Override
    public synchronized String getLatestVersionLink(Device2.ServerKind u) {
        return (u == Device2.ServerKind.TEST ? TEST_FIRMWARE_URL : FIRMWARE_URL).concat(this.getVersionFileName());
    }

    @Override
    public void setPowered(boolean standby) {
        this.standby = standby;
    }

    public void sendPrevious() {
        sendCommand(0x20, new byte[]{});
    }

    @Override
    public Pair parseMessage(Packet packet, int oldFlags) {
        if (packet == null) return null;
        int command = packet.getCmd();
        byte[] payload = packet.getPayload();
        int length = payload != null ? payload.length : 0;
        byte b1 = length > 0 ? payload[0] : 0;
        byte b2 = length > 1 ? payload[1] : 0;
        byte b3 = length > 2 ? payload[2] : 0;
        if (command != 0) {
            if (!isActive()) return null;
            if ((statusFlags & 1) == 0) return null;
        } else if (statusFlags == Integer.MIN_VALUE) {
            statusFlags = 0;
        }
        boolean fromOwn = oldFlags == 1;
        int timeout = -1;
        int newFlags = 0x20;
        switch (command) {
            case 0x00: {
                if (lastCommand != -1 && ((packet.getTarget() - lastCommand) & 0xFF) > 127) return null;
                lastCommand = packet.getTarget();
                int changes = setAddress(packet.getAddress()) ? 1 : 0;
                this.roomParam.selectValue((byte) packet.getSequence());
                if (applyFlagsWord(length >= 2 ? Packet.bytesToUnsignedShort(payload[0], payload[1]) : -1)) {
                    updateOutputs(0x01);
                }
                if (sysMode != 0x100 && sysMode != 0x101 && sysMode != 0x102) {
                    if (sysMode <= 0x104) {
                        if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                        if (length > 2) {
                            byte[] body = Arrays.copyOfRange(payload, 2, length);
                            changes |= applyPayloadChange(packet.getFlags(), body);
                            statusFlags |= 1;
                        }
                    } else {
                        statusFlags &= ~1;
                    }
                }
                if (connectionState == 0) {
                    connectionState = 1;
                    if ((statusFlags & 1) != 0) newFlags = 0x60;
                    timeout = 500;
                } else if (connectionState == 1 && ((statusFlags & 1) != 0)) {
                    newFlags = 0x40;
                } else {
                    newFlags = changes;
                }
                break;
            }
            case 0x11:
                if (packet.getPatch() != 0x20) {
                    statusFlags |= 2;
                    newFlags = 0;
                } else if (!(length > 0 && (b1 != 0x01 || !fromOwn) && (b1 == 0x02 || b1 == 0x01) && this.clearState())) {
                    newFlags = 0;
                }
                break;
            case 0x13:
                newFlags = 0;
                if (!fromOwn) {
                    if (packet.getPatch() == 0x20) {
                        Integer level;
                        if (length > 1) {
                            level = Packet.bytesToUnsignedShort(b1, b2);
                        } else if (length > 0) {
                            level = Packet.unsignedByte(b1);
                        } else {
                            level = null;
                        }
                        if (level != null && this.applyLevel(level, false)) {
                            newFlags = 0x104;
                        }
                    } else {
                        statusFlags |= 2;
                    }
                }
                break;
            case 0x1A:
                newFlags = 0;
                if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                else if (length > 0 && applyClockSource(b1)) { newFlags = 0x1; }
                break;
            case 0x20:
                newFlags = 0;
                if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                else if (length > 0 && b1 == 0x0C && length > 1 && applyTrackFlag(b2)) { newFlags = 0x1; }
                break;
            case 0x3C:
                newFlags = 0;
                if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                else if (length > 0 && (b1 != 0x01
                        ? b1 != 0x02
                        ? b1 == 0x03 && length > 2 && (b2 == 0x15 ? applyDsdFormat((byte) 4, b3)
                        : b2 == 0x45 ? applyDsdFormat((byte) 2, b3) : b2 == 0x55 && applyDsdFormat((byte) 3, b3))
                        : length > 2 && (b2 == 0x15 ? applyPcmFormat((byte) 4, b3)
                        : b2 == 0x45 ? applyPcmFormat((byte) 2, b3) : b2 == 0x55 && applyPcmFormat((byte) 3, b3))
                        : length > 2 && (b2 == 0x4D ? applySynchro((byte) 0x00, payload[2])
                        : b2 == 0x5D ? applySynchro((byte) 0x01, payload[2]) : b2 == 0x1E ? setMatrixState(b3) : applyControlByCode(b2, b3)))) {
                    newFlags = 0x1;
                }
                break;
            case 0x50:
                newFlags = 0;
                if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                else if (length > 0) {
                    newFlags = parseNetworkBlock(0, Arrays.copyOfRange(payload, 0, length));
                }
                break;
            case 0x58:
                newFlags = 0;
                if (!fromOwn) {
                    if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                    else if (length > 0) {
                        synchronized (this) {
                        int size = length - 1;
                        switch (b1) {
                            case 0x00: {
                                playStatus = MediaState.NO_RESPONSE;
                                blockSize = 0L;
                                currentVersion = null;
                                latestVersion = null;
                                featureList = null;
                                if (size > 5) {
                                    ByteBuffer buf = ByteBuffer.wrap(payload, 1, size);
                                    buf.order(ByteOrder.LITTLE_ENDIAN);
                                    byte status = buf.get();
                                    if (status == 0x00) playStatus = MediaState.NOT_READY;
                                    else if (status == 0x01) playStatus = MediaState.OK;
                                    else if (status == 0x02) playStatus = MediaState.NO_MEDIA;
                                    else playStatus = MediaState.ERROR;
                                    blockSize = (Packet.unsignedByte(buf.get()) + 1) << 4;
                                    StringBuilder s = new StringBuilder();
                                    while (buf.hasRemaining()) {
                                        char ch = (char) buf.get();
                                        if (ch == '\0') break;
                                        s.append(ch);
                                    }
                                    currentVersion = new Version(s.length() > 0 ? s.toString() : "0");
                                    s.setLength(0);
                                    while (buf.hasRemaining()) {
                                        char ch = (char) buf.get();
                                        if (ch == '\0') break;
                                        s.append(ch);
                                    }
                                    latestVersion = new Version(s.length() > 0 ? s.toString() : "0");
                                    s.setLength(0);
                                    while (buf.hasRemaining()) {
                                        char ch = (char) buf.get();
                                        if (ch == '\0') break;
                                        s.append(ch);
                                    }
                                    featureList = new ArrayList<String>();
                                    if (s.length() > 0) {
                                        featureList.addAll(Arrays.asList(s.toString().split(",+")));
                                    }
                                }
                                break;
                            }
                            case 0x01: {
                                sysStatus = MediaState.NO_RESPONSE;
                                sysValue = 0; sysCode = 0; sysMessage = null;
                                if (size > 7) {
                                    ByteBuffer buf = ByteBuffer.wrap(payload, 1, size);
                                    buf.order(ByteOrder.LITTLE_ENDIAN);
                                    sysValue = buf.getInt();
                                    sysCode = Short.toUnsignedInt(buf.getShort());
                                    sysMessage = null;
                                    while (buf.hasRemaining()) {
                                        if (sysMessage == null) sysMessage = "";
                                        char ch = (char) buf.get();
                                        if (ch == '\0') break;
                                        sysMessage += ch;
                                    }
                                    if (sysValue < 0) {
                                        if (sysCode == 0x00) {
                                            sysStatus = MediaState.NOT_READY;
                                        } else if (sysCode == 0x02) {
                                            sysStatus = MediaState.NO_MEDIA;
                                        } else {
                                            sysStatus = MediaState.ERROR;
                                        }
                                        sysValue = 0; sysCode = 0;
                                    } else { sysStatus = MediaState.OK; }
                                } else { sysStatus = MediaState.NOT_READY; }
                                break;
                            }
                            case 0x02: {
                                trackStatusCode = MediaState.NO_RESPONSE;
                                trackNumber = -1; trackText = null;
                                if (size > 5) {
                                    ByteBuffer buf = ByteBuffer.wrap(payload, 1, size);
                                    buf.order(ByteOrder.LITTLE_ENDIAN);
                                    byte status = buf.get();
                                    if (status == 0x00) {
                                        trackStatusCode = MediaState.NOT_READY;
                                    } else if (status == 0x01) {
                                        trackStatusCode = MediaState.OK;
                                    } else if (status == 0x02) {
                                        trackStatusCode = MediaState.NO_MEDIA;
                                    } else {
                                        trackStatusCode = MediaState.ERROR;
                                    }
                                    trackNumber = Short.toUnsignedInt(buf.getShort());
                                    trackText = null;
                                    while (buf.hasRemaining()) {
                                        if (trackText == null) trackText = "";
                                        char ch = (char) buf.get();
                                        if (ch == '\0') break;
                                        trackText += ch;
                                    }
                                    String ver = null;
                                    while (buf.hasRemaining()) {
                                        if (ver == null) ver = "";
                                        char ch = (char) buf.get();
                                        if (ch == '\0') break;
                                        ver += ch;
                                    }
                                    latestVersion = new Version(ver != null && !ver.isEmpty() ? ver : "0");
                                }
                                break;
                            }
                            case 0x03: {
                                discStatusCode = MediaState.NO_RESPONSE;
                                fileOffset = 0; fileErrorCode = 0; fileMessage = null;
                                if (size > 7) {
                                    ByteBuffer buf = ByteBuffer.wrap(payload, 1, size);
                                    buf.order(ByteOrder.LITTLE_ENDIAN);
                                    fileOffset = buf.getInt();
                                    fileErrorCode = Short.toUnsignedInt(buf.getShort());
                                    fileMessage = null;
                                    while (buf.hasRemaining()) {
                                        if (fileMessage == null) fileMessage = "";
                                        char ch = (char) buf.get();
                                        if (ch == '\0') break;
                                        fileMessage += ch;
                                    }
                                    if (fileOffset < 0) {
                                        if (fileErrorCode == 0x00) {
                                            discStatusCode = MediaState.NOT_READY;
                                            fileOffset = 0;
                                        } else if (fileErrorCode == 0x02) {
                                            discStatusCode = MediaState.NO_MEDIA;
                                            fileOffset = 0;
                                        } else if (fileErrorCode == 0x04) {
                                            discStatusCode = MediaState.WRITE_APPEND_ERROR;
                                            fileOffset = -fileOffset - 1;
                                        } else {
                                            discStatusCode = MediaState.ERROR;
                                            fileOffset = 0;
                                        }
                                        fileErrorCode = 0;
                                    } else { discStatusCode = MediaState.OK; }
                                } else { discStatusCode = MediaState.NOT_READY; }
                                break;
                            }
                            case 0x04: {
                                infoStatus = MediaState.NO_RESPONSE;
                                infoText = null; infoExtra = null;
                                if (size > 5) {
                                    ByteBuffer buf = ByteBuffer.wrap(payload, 1, size);
                                    buf.order(ByteOrder.LITTLE_ENDIAN);
                                    byte status = buf.get();
                                    if (status == 0x00) { infoStatus = MediaState.NOT_READY; }
                                    else if (status == 0x01) { infoStatus = MediaState.OK; }
                                    else if (status == 0x02) { infoStatus = MediaState.NO_MEDIA; }
                                    else { infoStatus = MediaState.ERROR; }
                                    infoText = null;
                                    while (buf.hasRemaining()) {
                                        if (infoText == null) infoText = "";
                                        char ch = (char) buf.get();
                                        if (ch == '\0') break;
                                        infoText += ch;
                                    }
                                }
                                break;
                            }
                        }
                        }
                    }
                }
                break;
            case 0x60:
                newFlags = 0;
                if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                else if (length > 1 && applyShortcut(b1, b2)) { newFlags = 0x3; }
                break;
            case 0x65:
                newFlags = 0;
                if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                else if (length > 0) {
                    if (b1 == 0x01) {
                        if (length > 1 && applyClockSync(b2)) newFlags = 0x1;
                    } else if (b1 == 0x02) {
                        if (length > 2 && applyZoneStatus(b2, b3)) newFlags = 0x1;
                    }
                }
                break;
            case 0x02:
            case 0x03:
                if (!fromOwn) {
                    if (packet.getPatch() > 0x20) { statusFlags |= 2; }
                    newFlags = parseStatus(packet.getPatch(), payload);
                    if (newFlags == Integer.MIN_VALUE) {
                        Log.i(TAG, Arrays.toString(payload));
                        newFlags = 0;
                    } else if (connectionState == 1) {
                        connectionState = 2;
                        newFlags |= 0x1 | 0x2 | 0x20;
                    }
                } else {
                    newFlags = 0;
                }
                break;
            case 0x40:
                newFlags = 0;
                if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                else if (length > 0) { newFlags = mapStateCode(b1); }
                break;
            case 0x41:
                newFlags = 0;
                if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                else if (length > 0 && isYesSelectedCheck(b1)) { newFlags = 0x1; }
                break;
            case 0x42:
                newFlags = 0;
                if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                else if (length > 0 && applyVolume(b1, length <= 1 ? 0x0A : (int) b2, -1)) { newFlags = 0x1; }
                break;
            case 0x43:
                newFlags = 0;
                if (packet.getPatch() != 0x20) { statusFlags |= 2; }
                else if (length > 1 && applyPayloadByType(b1, Arrays.copyOfRange(payload, 1, length))) { newFlags = 0x1; }
                break;
            default: return null;
        }
        if (((newFlags & (0x1 | 0x2)) == (0x1 | 0x2)) && (connectionState == 2)) {
            updateVisibility();
        }
        return new Pair<>(newFlags, timeout);
    }

    @Override
    public Float getBalance() {
        return null;
    }

    public void sendOutputMode(byte mode) {
        sendCommand(0x20, new byte[]{(byte) 0x0B, mode});
    }

    @Override
    public synchronized boolean isVersionFileExpired() {
        if (!isReady()) return false;
        if ((this.firmwareVersionParam.getSelectedObject() != null ? ((Integer)this.firmwareVersionParam.getSelectedObject()).intValue() : 0) <= 8) {
            return false;
        }
        Date key = new Date();
        return deadline.getTime() <= key.getTime();
    }

    @Override
    public synchronized void setFirmwareState(Device2.FirmwareState state) {
        this.firmwareState = state;
    }

    public void setSyncMode() {
        int i = syncStatus;
        sendOutputMode(i != 0 ? (i != 1 ? (byte) 0x00 : (byte) 0x02) : (byte) 0x01);
    }

    @Override
    public synchronized long getLatestEventTime() {
        return deadline.getTime();
    }

    @Override
    public synchronized void queryVersion(boolean force) {
        currentVersion = null;
        latestVersion = null;
        playStatus = Device2.MediaState.NO_RESPONSE;
        blockSize = 0L;
        featureList = null;
        sequence = 0;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(0x00);
            body.write(force ? (byte) 0x01 : (byte) 0x00);
            this.sendCommand(0x58, body.toByteArray());
            body.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendStop() {
        sendCommand(0x20, new byte[]{});
    }

    @Override
    public Float getMasterVolume() {
        return null;
    }

    @Override
    public int getLastCode() {
        return sysMode;
    }

    public void refreshTimeInfo() {
        timeInfoParam.chooseValue(timeInfoParam.nextValue());
    }

    @Override
    public void onSignal(int signal) {
        this.heartbeat = signal;
    }

    public void sendPause() {
        sendCommand(0x20, new byte[]{});
    }

    @Override
    public String getDisplayName() {
        return getIdentifier();
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    public void sendResume() {
        sendCommand(0x20, new byte[]{});
    }

    public void setDisplayLevel(int level) {
        if (level > 0 && level < 99)
            sendCommand(0x20, new byte[]{(byte) 0x05, (byte) level});
    }

    @Override
    public void onStart() {
        sendOpenCommand();
    }

    public void sendPlay() {
        sendCommand(0x20, new byte[]{});
    }

    @Override
    public boolean isPowered() {
        if (isReady()) {
            return (volumeGroup.getFlag(1)) || !fadeActive;
        }
        return false;
    }

    public void sendEject() {
        sendCommand(0x20, new byte[]{});
    }

    @Override
    public synchronized boolean isUpgraderEnabled() {
        return updaterParam.getValue() == 1;
    }

    public int getMixCode() {
        return mixCode;
    }

    @Override
    public synchronized void setWriteOffset(long e) {
        clockOffset = e;
    }

    public int getRoutingMode() {
        return routingMode;
    }

    @Override
    public synchronized Device2.StatusInfo getDeleteResult() {
        Device2.StatusInfo status = new Device2.StatusInfo();
        status.status = trackStatusCode;
        status.code = trackNumber;
        status.text = trackText;
        status.version = latestVersion;
        return status;
    }

    public int getSlotMode() {
        return slotMode;
    }

    @Override
    public synchronized void setLatestEventTime(long deadlineMs) {
        deadline = new Date(deadlineMs);
    }

    public int getPhaseBits() {
        return phaseBits;
    }

    public final boolean applyMixFlags(byte value) {
        boolean ret = false;
        int v = value & 0x1F; if (mixCode != v) {ret = true;} mixCode = v;
        ret |= applyClockSource((byte) ((value >> 5) & 0x3));
        boolean bool = (value & 0x80) != 0; if (autoFlag != bool) {ret = true;} autoFlag = bool;
        return ret;
    }

    @Override
    public synchronized String getFirmwareFolder() {
        return DEFAULT_ID;
    }

    public int getFlagWord() {
        return flagWord;
    }

    public final boolean applyClockSource(byte byte1) {
        return clockParam.selectValue(byte1);
    }

    @Override
    public void setMarked(boolean mark) {
        this.connected = mark;
    }

    @Override
    public synchronized void deleteFile(String path, String version) {
        if (version != null) latestVersion = null;
        trackNumber = -1;
        trackText = null;
        trackStatusCode = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(2);
            body.write(path.getBytes());
            body.write(0);
            if (version != null) {
                body.write(version.getBytes());
            }
            body.write(0);
            this.sendCommand(0x58, body.toByteArray());
            body.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getDiscState() {
        return discState;
    }

    @Override
    public synchronized boolean isCheckDue() {
        if (!isReady()) return false;
        if ((this.firmwareVersionParam.getSelectedObject() != null ? ((Integer)this.firmwareVersionParam.getSelectedObject()).intValue() : 0) <= 8) {
            return false;
        }
        Date key = new Date();
        return updateTime.getTime() <= key.getTime();
    }

    @Override
    public void setVolume(float volume) {
    }

    public String getModeName() {
        return (String) stateNames.get(discState, "Unknown");
    }

    @Override
    public Parcelable createParcel() {
        return extraParcel;
    }

    public int[] getSlotArray() {
        return slotCodes;
    }

    public final int parseFullStatus(int byte1, byte[] byteArray) {
        int count = (byteArray != null ? byteArray.length : 0);
        if (byte1 > 0x20) {
            if (count < 0x57) return Integer.MIN_VALUE;
        }
        else {
            if (count != 0x57) return Integer.MIN_VALUE;
        }
        int word = Packet.bytesToUnsignedShort(byteArray[0], byteArray[1]);
        int result = 0;
        if (setNumericId(word)) {
            result |= 0x01;
        }
        if (this.applyRoomCodes(Arrays.copyOfRange(byteArray, 6, 10))) {
            this.updateOutputs(2);
            result |= 0x687;
        }
        if (this.applyZoneFlags(Arrays.copyOfRange(byteArray, 11, 13))) result |= 0x01;
        if (this.applyFlagsBytes(Arrays.copyOfRange(byteArray, 15, 17))) result |= 0x01;
        if (this.setMatrixState(byteArray[17])) result |= 0x01;
        if (this.applyTrackFlag(byteArray[19])) result |= 0x01;
        if (this.applySynchro((byte) 0x00, (byte) (byteArray[22] & 0x0F))) result |= 0x01;
        if (this.applySynchro((byte) 0x01, (byte) (byteArray[22] >> 4 & 0x0F))) result |= 0x01;
        if (this.applyClockSync(byteArray[23])) result |= 0x01;
        result |= this.mapStateCode(byteArray[24]);
        if (this.isYesSelectedCheck(byteArray[25])) result |= 0x01;
        if (this.applyPayloadByType((byte) 0x00, Arrays.copyOfRange(byteArray, 27, 0x20))) result |= 0x01;
        if (this.applyPayloadByType((byte) 0x01, Arrays.copyOfRange(byteArray, 0x20, 0x25))) result |= 0x01;
        if (this.applyPayloadByType((byte) 0x03, Arrays.copyOfRange(byteArray, 0x25, 0x2A))) result |= 0x01;
        if (this.applyPayloadByType((byte) 0x04, Arrays.copyOfRange(byteArray, 0x2A, 0x2F))) result |= 0x01;
        if (this.applyVolume((byte) 0x03, byteArray[0x30], byteArray[0x2F])) result |= 0x01;
        if (this. applyVolume((byte) 0x04, byteArray[0x32], byteArray[0x31])) result |= 0x01;
        if (this.applyZoneStatus((byte) 0x00, byteArray[0x33])) result |= 0x01;
        if (this.applyZoneStatus((byte) 0x01, byteArray[0x34])) result |= 0x01;
        if (this.applyZoneStatus((byte) 0x02, byteArray[0x35])) result |= 0x01;
        if (this.applyZoneStatus((byte) 0x03, byteArray[0x36])) result |= 0x01;
        if (this.applyShortcuts(Arrays.copyOfRange(byteArray, 55, 61))) result |= 0x01 | 0x02;
        if (this.isSupported(byteArray[61])) result |= 0x01 | 0x04;
        if (this.applyRoleBits(byteArray[62])) result |= 0x01 | 0x04;
        if (this.applyClockByte(byteArray[63])) result |= 0x01 | 0x04;
        if (this.applyNetBits(byteArray[64])) result |= 0x01 | 0x04;
        if (this.parseNameField(Arrays.copyOfRange(byteArray, 65, 78))) result |= 0x01 | 0x04 | 0x10;
        if (this.applySlotBits(0, byteArray[78])) result |= 0x01 | 0x04 | 0x08;
        if (this.applyLevelBytes(0, Arrays.copyOfRange(byteArray, 79, 87))) result |= 0x01 | 0x4 | 0x8;
        return result;
    }

    @Override
    public void onResume() {
        sendCommand(0x11, new byte[]{2});
    }

    public int getSubCount() {
        return this.slotCount;
    }

    public final boolean applyFlagsWordX(int flags) {
        boolean ret = false;
        boolean v;
        int s = flags & 0x3F; if (discState != s) ret = true; discState = s;
        s = (flags >> 6) & 0x7; if (discSubState != s) ret = true; discSubState = s;
        v = (flags & 0x200) != 0; if (stateFlag2 != v) ret = true; stateFlag2 = v;
        v = (flags & 0x800) != 0; if (extraFlag != v) ret = true; extraFlag = v;
        s = (flags >> 13) & 0x3; if (syncStatus != s) ret = true; syncStatus = s;
        v = (flags & 0x8000) != 0; if (connectionFlag != v) ret = true; connectionFlag = v;
        return ret;
    }

    @Override
    public synchronized Device2.FirmwareState getFirmwareState() {
        return this.firmwareState;
    }

    @Override
    public boolean isStale() {
        Date key = new Date();
        return (this.lastPingTime.getTime() + 21000L < key.getTime());
    }

    public String[] getSlotNames() {
        int s = slotCount;
        if (s > 0) {
            String[] array = new String[s];
            for (int i = 0; i < slotCount; i++) {
                array[i] = (String)slotNames.get(slotCodes[i]);
            }
            return array;
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof device2.Device2)) {
            return false;
        }
        device2.Device2 device = (device2.Device2) other;
        String id = (String) macParam.getSelectedObject();
        if (id == null) {
            if (device.getIdentifier() != null) {
                return false;
            }
        } else if (!id.equals(device.getIdentifier())) {
            return false;
        }
        return deviceType == device.getType();
    }

    @Override
    public synchronized void setFirmwareInfo(Device2.FirmwareInfo listener) {
        this.statusListener = listener;
    }

    @Override
    public Device2.CheckState getCheckState() {
        return this.lastCheckState;
    }

    @Override
    public synchronized Device2.CheckState getDownloadState() {
        return this.checkState;
    }

    public final boolean applyZoneStatus(byte byte1, byte byte2) {
        switch (byte1) {
            case 0x00: {
                return this.openVaultRange.setValue(byte2);
            }
            case 0x01: {
                return this.discReadingRange.setValue(byte2);
            }
            case 0x02: {
                return this.idleRange.setValue(byte2);
            }
            case 0x03: {
                return this.playingRange.setValue(byte2);
            }
        }
        return false;
    }

    @Override
    public void setMonitor(boolean flag) {setMuteState(flag);}

    @Override
    public synchronized void setVersionFileValidity(long delay) {
        Date now = new Date();
        deadline = new Date(now.getTime() + delay);
    }

    public final boolean applyClockSync(byte byte1) {
        return doorSpeedParam.selectValue(byte1);
    }

    @Override
    public String getName() {
        return nicknameParam.getText();
    }

    @Override
    public ProductModel getType() {
        return this.deviceType;
    }

    @Override
    public synchronized int getTransferredCount() {
        return sequence;
    }

    @Override
    public synchronized void setTransferredCount(int count) {
        sequence = count;
    }

    @Override
    public int hashCode() {
        String id = (String) macParam.getSelectedObject();
        int result = ((id == null ? 0 : id.hashCode()) + 31) * 31;
        ProductModel type = deviceType;
        return result + (type != null ? type.hashCode() : 0);
    }

    @Override
    public synchronized long getEventTime() {
        return updateTime.getTime();
    }

    public Pair buildPage(int index) {
        String[] names = this.getSectionNames();
        Object[][] arrayIsh = buildStateTable();
        List parameters = new ArrayList();
        int i = 0;
        while(i < arrayIsh[index].length) {
            Object obj = arrayIsh[index][i];
            if (obj instanceof Setting) {
                Setting settings = (Setting)obj;
                if (settings.isVisible()) {
                    parameters.add(settings);
                }
            } else if (obj instanceof Setting[]) {
                Setting[] arr = (Setting[])obj;
                for (Setting settings : arr) {
                    if (settings != null && settings.isVisible()) {
                       parameters.add(settings);
                    }
                }
            }
            ++i;
        }
        return new Pair(names[index], parameters);
    }

    // Routing mode from bits 5..7, the slot codes from the masked bits.
    public final boolean applyRoutingByte(byte byte1) {
        int newState = 0;
        boolean changed = false;
        int mode = byte1 >> 5 & 0x7;
        switch (mode) {
            default: {
                newState = 0x00;
                break;
            }
            case 0x01: {
                newState = 0x01;
                break;
            }
            case 0x02: {
                newState = 0x02;
                break;
            }
            case 0x03: {
                newState = 0x04;
                break;
            }
            case 0x04: {
                newState = 0x08;
                break;
            }
        }
        slotMode = -1;
        slotCount = 0;
        if (newState != 0) {
            int[] subset = new int[]{0x01, 0x02, 0x04, 0x08};
            for (int index = 0; index < 4; ++index) {
                int value = subset[index] & byte1;
                int count = slotCount;
                changed |= (slotCodes[count] != value);
                slotCodes[count] = value;
                if (value != 0) {
                    if (value == newState) {
                        slotMode = count;
                    }
                    slotCount = count + 1;
                }
            }
            if (slotMode == -1 || slotCount == 0) {
                slotMode = -1;
                slotCount = 0;
                newState = 0x00;
                changed = true;
            }
        }
        for (int index2 = slotCount; index2 < slotCodes.length; ++index2) {
            changed |= (slotCodes[index2] != 0);
            slotCodes[index2] = 0;
        }
        changed |= (routingMode != newState);
        routingMode = newState;
        return changed;
    }

    @Override
    public boolean isReady() {
        return connectionState == 2;
    }

    @Override
    public void onClose() {
        setLevel(20);
    }

    @Override
    public synchronized Device2.DeviceTime getListResult() {
        Device2.DeviceTime times = new Device2.DeviceTime();
        times.status = sysStatus;
        times.size = sysValue;
        times.crc = sysCode;
        times.name = sysMessage;
        return times;
    }

    public int getSyncCode() {
        return this.syncStatus;
    }

    @Override
    public synchronized void setCheckDelay(long updatedMs) {
        Date key = new Date();
        updateTime = new Date(key.getTime() + updatedMs);
    }

    @Override
    public int getFlags() {
        return roomParam.getValue() & 0xff;
    }

    public int getPageCount() {
        return getSectionNames().length;
    }

    public final boolean applyPhaseBits(byte value) {
        boolean ret  = false;
        int s = value & 0x7;
        if (phaseBits != s) ret = true;
        phaseBits = s;
        return ret;
    }

    @Override
    public void restoreState(Parcelable parcel) {
        extraParcel = parcel;
    }

    @Override
    public boolean setAddress(InetAddress address) {
        if (!this.getInetAddress().equals(address)) {
            ArrayList<Pair<InetAddress, Byte>> list = new ArrayList<Pair<InetAddress, Byte>>();
            list.add(new Pair<InetAddress, Byte>(address, (byte) 0x00));
            this.ipParam.setValues(list);
            return true;
        }
        return false;
    }

    public int getRate() {return lockBits;}

    @Override
    public synchronized Device2.DiscInfo getWriteResult() {
        Device2.DiscInfo stat = new Device2.DiscInfo();
        stat.status = discStatusCode;
        stat.position = fileOffset;
        stat.code = fileErrorCode;
        stat.text = fileMessage;
        return stat;
    }

    @Override
    public void onReset() {
    }

    @Override
    public synchronized String getVersionFileName() {
        return FIRMWARE_FILE_NAME;
    }

    @Override
    public int getIndex() {
        return this.heartbeat;
    }

    public int getDsdRate() {
        return this.dsdRate;
    }

    @Override
    public Float getPeakLevel() {
        return null;
    }

    @Override
    public List getChildren() {
        ArrayList<Object> arrayList = new ArrayList<Object>();
        for (int i = 0; i < this.getPageCount(); ++i) {
            arrayList.add(this.buildPage(i));
        }
        return arrayList;
    }

    public int getOutputTag() {
        return outputTag;
    }

    @Override
    public boolean matchesScope(device2.Device2.AccessScope scope) {
        boolean check1 = firmwareVersionParam.getSelectedObject() != null && (((Integer)firmwareVersionParam.getSelectedObject()).intValue() < 256);
        boolean check2 = this.checkState == Device2.CheckState.CHECK_DONE;
        boolean check3 = this.checkState == Device2.CheckState.DOWNLOAD_DONE;
        if (scope == device2.Device2.AccessScope.APP) {
            return check1;
        }
        if (scope == device2.Device2.AccessScope.WEB) {
            return check2;
        }
        if (scope == device2.Device2.AccessScope.KEY) {
            return check3;
        }
        return check3 | (check1 | check2);
    }

    @Override
    public synchronized Device2.FirmwareInfo getFirmwareInfo() {
        return this.statusListener;
    }

    public final boolean isRoutingAny(byte value) {
        boolean ret = false;
        for (byte i = 0x02; i <= 0x03; i++) {
            byte code = this.slotParams[i].getValue();
            if (code == value) {
                return true;
            }
            if ((value == -1) && (code == 0x03)) {
                return true;
            }
        }
        return ret;
    }

    @Override
    public List getServices() {
        return null;
    }

    @Override
    public Boolean getDim() {
        return muteParam.getValue() == 1;
    }

    @Override
    public synchronized void writeFile(String path, long offset, byte[] data) {
        discStatusCode = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write((byte) 0x03);
            body.write(path.getBytes());
            body.write(0x00);
            body.write(ByteBuffer.allocate(0x04).putInt((int) offset).array());
            body.write(data);
            this.sendCommand(0x58, body.toByteArray());
            body.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFlags(int f) {
        roomParam.selectValue((byte) f);
    }

    @Override
    public synchronized void setCheckState(Device2.CheckState state) {
        if ((this.checkState.compareTo(state) < 0)) {
            this.checkState = state;
        }
        lastCheckState = state;
    }

    @Override
    public void setName(String title) {
        nicknameParam.setText(title);
    }

    @Override
    public boolean isOnlineNow() {
        int i = this.connectionState;
        if (i == 2) {
            return (powerOffParam.getValue() == 1);
        }
        return (i == 1);
    }

    @Override
    public int getInputIndex() {
        return 20;
    }

    public Boolean getAutoFlag() {
        return this.autoFlag;
    }

    @Override
    public void onUpdate() {
        sendCommand(0x03, null);
    }

    @Override
    public synchronized String getArchiveLink(Device2.ServerKind serverKind) {
        Device2.FirmwareInfo info = this.statusListener;
        if (info != null) {
            String name = info.fileName;
            if (name != null) {
                return (serverKind == Device2.ServerKind.TEST ? TEST_FIRMWARE_URL : FIRMWARE_URL).concat(name);
            }
        }
        return null;
    }

    public boolean isStateSet() {return this.clockParam.getValue() == 0x00;}

    @Override
    public synchronized Device2.FileSnapshot getFileSnapshot() {
        Device2.FileSnapshot statusInfo = new Device2.FileSnapshot();
        statusInfo.status = playStatus;
        statusInfo.chunkSize = blockSize;
        statusInfo.deviceVersion = currentVersion;
        statusInfo.uploadVersion = latestVersion;
        statusInfo.files = featureList;
        return statusInfo;
    }

    @Override
    public boolean isMarked() {
        return this.connected;
    }

    public boolean isRoutingFlag() {return this.stateFlag2;}

    public boolean isPowerOn() {
        return this.powerOn;
    }

    public final boolean applyDsdFormat(byte byte1, byte byte2) {
        boolean aState = slotParams[2].getValue() == 0x03;
        boolean bState = slotParams[3].getValue() == 0x03;
        if (byte1 == 0x02) {
            if (aState) return dsdFormatParam2.selectValue(byte2);
        } else if (byte1 == 0x03) {
            if (bState) return dsdFormatParam3.selectValue(byte2);
        } else if (byte1 == 0x04) {
            if (aState) return dsdFormatParam1.selectValue(byte2);
            if (bState) return dsdFormatParam1.selectValue(byte2);
        }
        return false;
    }

    @Override
    public int getState() {
        return this.connectionState;
    }

    public boolean isTimeFlag() {
        return this.stateFlag;
    }

    public final boolean applyFlagsBytes(byte[] bytes) {
        boolean aState = slotParams[2].getValue() == 0x03;
        boolean bState = slotParams[3].getValue() == 0x03;
        boolean ret = false;
        if (aState && bState) {
            ret = dsdFormatParam2.selectValue(bytes[0]); ret |= dsdFormatParam3.selectValue(bytes[1]);
            return ret;
        }
        if (aState) { ret = dsdFormatParam1.selectValue(bytes[0]); }
        else if (bState) { ret = dsdFormatParam1.selectValue(bytes[1]); }
        return ret;
    }

    @Override
    public synchronized DelayedAction getTimer() {
        if (delayedAction == null) {
            delayedAction = new DelayedAction();
        }
        return delayedAction;
    }

    @Override
    public void onValueChanged(Setting setting, byte[] payload, byte[] data) {
        if (setting == null || payload == null) return;
        int cmdId = Packet.bytesToUnsignedShort(payload[0], payload[1]);
        ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        try {
            switch (cmdId) {
                case 0x50:
                    int source = (payload.length > 3 ? Packet.bytesToUnsignedShort(payload[2], payload[3]) : payload.length > 2 ? Packet.unsignedByte(payload[2]) : -1);
                    ostr.write(buildPayload(0, source, data));
                    sendCommand(cmdId, ostr.toByteArray());
                    break;
                default:
                    ostr.write(Arrays.copyOfRange(payload, 2,  payload.length));
                    if (data != null) ostr.write(data);
                    sendCommand(cmdId, ostr.toByteArray());
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            ostr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean hasExtraFlag() {
        return this.extraFlag;
    }

    public final boolean applyPcmFormat(byte byte1, byte byte2) {
        boolean aState = slotParams[2].getValue() == 0x03;
        boolean bState = slotParams[3].getValue() == 0x03;
        if (byte1 == 0x02) {
            if (aState) return pcmFormat2.selectValue(byte2);
        } else if (byte1 == 0x03) {
            if (bState) return pcmFormat3.selectValue(byte2);
        } else if (byte1 == 0x04) {
            if (aState) return pcmFormat1.selectValue(byte2);
            if (bState) return pcmFormat1.selectValue(byte2);
        }
        return false;
    }

    @Override
    public Float getGain() {
        if (isLevelSupported()) {
            return levelDb;
        }
        return null;
    }

    public boolean isSyncedFlag() {
        return (statusFlags & 2) != 0;
    }

    public final boolean applyZoneFlags(byte[] byteArray) {
        boolean aState = slotParams[2].getValue() == 0x03;
        boolean bState = slotParams[3].getValue() == 0x03;
        boolean ret = false;
        if (aState && bState) {
            ret = pcmFormat2.selectValue(byteArray[0]); ret |= pcmFormat3.selectValue(byteArray[1]);
            return ret;
        }
        if (aState) { ret = pcmFormat1.selectValue(byteArray[0]); }
        else if (bState) { ret = pcmFormat1.selectValue(byteArray[1]); }
        return ret;
    }
}
