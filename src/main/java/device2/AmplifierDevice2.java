/*
 * Models one networked amplifier as a set of setting items and keeps them in step with the packets
 * it exchanges. Incoming packets enter through parseMessage, which gates them on the connection
 * state and flags. It then routes each command to a parser that updates the settings and returns a
 * change mask, and pairs that mask with a delay. Changes made in the UI come back through
 * onValueChanged, which encodes them and hands them to the registered DataListener through
 * sendCommand. The firmware updater requests (queryVersion, listFile, deleteFile, writeFile) also
 * go out on command 88. Their replies are decoded by parseUpdaterReply into shared fields, which
 * the synchronized snapshot getters read under the same lock. The mode field, learned from
 * command-0 packets, chooses between the status, live, network and payload layouts.
 */
package device2;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import app.image.DelayedAction;
import app.network2.Packet;
import app.setting.ChoiceSetting;
import app.setting.ColorSetting;
import app.setting.FlagsSettingsItem;
import app.setting.FormulaLabeler;
import app.setting.PairLabeler;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.setting.TextSettingsItem;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;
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
import java.util.Random;

/**
 * Registers itself as the listener of every setting item it builds, so each user edit lands in
 * onValueChanged and leaves as a command.
 */
public class AmplifierDevice2 implements DeviceSettings2, Setting.ValueListener, Device2 {

  public static final String DEFAULT_NAME;
  public static String BASE_URL;
  public static String TEST_URL;
  public static String LATEST_FILE;
  public static String EMPTY;
  static {
    DEFAULT_NAME = "";
    // getLatestVersionLink and getArchiveLink append a file name to BASE_URL, or to TEST_URL for
    // the test server kind; TEST_URL is derived from BASE_URL here, so reassigning BASE_URL later
    // does not move it.
    BASE_URL = "https://updates.example/images/firmwares/a15/";
    TEST_URL = BASE_URL + "test/";
    LATEST_FILE = "a15_latest.txt";
    EMPTY = "";
  }

  /**
   * Set from outside through setFirmwareInfo; getArchiveLink builds a download link from its
   * fileName and returns null while it or that name is null.
   */
  public Device2.FirmwareInfo firmwareInfo;
  // Reply to the file info request
  public Version fileVersion;
  /**
   * Filled by both the type 0 and the type 2 updater replies, so whichever arrived last wins;
   * getFileSnapshot reports it as the upload version and getDeleteResult as the version.
   */
  public Version fileName;
  public List<String> fileTags;
  /**
   * Reset to 0 by queryVersion and otherwise only read and written through getTransferredCount and
   * setTransferredCount.
   */
  public int menusStatus;
  // Reply to the name request
  public int nameValue;
  public int nameError;
  public String nameText;
  // Reply to the file write request
  public int writeOffset;
  public int writeError;
  public String writeText;
  // Reply to the name and version request
  public int versionCode;
  public String versionText;
  public String mediaText;
  public String mediaExtra;
  /**
   * Created lazily by getTimer on first use and kept for the life of the object.
   */
  public DelayedAction delayedAction;
  public Parcelable parcelState;
  public Date checkTime;
  public Date updateTime;
  /**
   * Set back to FW_SM_IDLE by resetState; setFirmwareState and getFirmwareState are the only other
   * writers and readers.
   */
  public Device2.FirmwareState firmwareState = Device2.FirmwareState.FW_SM_IDLE;
  public Device2.CheckState checkState;
  /**
   * checkStateMax records the highest CheckState reached so far, because setCheckState only ever
   * raises it; resetState brings both fields back to IDLE.
   */
  public Device2.CheckState checkStateMax = checkState = Device2.CheckState.IDLE;
  public Device2.MediaState fileStatus;
  public Device2.MediaState nameStatus;
  /**
   * Write offset held for the updater; set by setWriteOffset and cleared to 0 by resetState.
   */
  public long counter;
  public long fileSize;
  public Device2.MediaState writeStatus;
  public Device2.MediaState versionStatus;
  public Device2.MediaState mediaStatus;
  public Random random;
  /**
   * Each runnable clears one pending flag; parseMessage posts them 500 ms after an echo so device
   * reports are ignored only for that window.
   */
  public Runnable runnableA;
  public Runnable runnableB;
  public Runnable runnableC;
  public Runnable runnableD;
  public DataListener dataListener;
  public ProductModel productModel;
  /**
   * Layout code from the first two bytes of each command-0 payload, -1 until one arrives; 256 to
   * 259 pick the status parser, 258 and 259 the live parsers, and 258 also selects the second
   * display mode item.
   */
  public int mode;
  /**
   * Sequence number of the last accepted command-0 packet, or -1 before the first one, used to
   * drop out-of-order packets.
   */
  public int lastTarget;
  public boolean powered;
  public boolean marked;
  public Date refreshedAt;
  public int signal;
  /**
   * 0 until the first command-0 packet, 1 after it, and 2 once a status reply has been parsed;
   * isActive accepts 1 and 2, isReady only 2, and clearState drops back to 0.
   */
  public int state;
  /**
   * Integer.MIN_VALUE means no command-0 packet has been seen since the last reset. Otherwise bit
   * value 1 marks that live data was parsed and gates every non-zero command, and bit value 2 is
   * raised whenever a packet's patch is not 32.
   */
  public int flags;
  public Handler handler;
  // Set while a locally sent value is echoed back, so that device reports don't override it
  public boolean pendingA;
  public boolean pendingB;
  /**
   * pendingC is shared by the input command 21 and the channel command 52, so an echo of either
   * holds back both from live data.
   */
  public boolean pendingC;
  public boolean pendingD;
  /**
   * Last display mode reported by the device among the values restoreDisplayMode may send back, or
   * -1 when none has been seen.
   */
  public byte modeByte;
  /**
   * Bit 0x40 of the last mute byte, kept apart from the mute choice so applyMute can report a
   * change of either.
   */
  public boolean muteSent;
  public boolean alert1;
  public boolean alert2;
  /**
   * Live readings from the parseLive methods; each is compared with the new value before it is
   * stored so only real changes set the change mask.
   */
  public int power1;
  public int power2;
  public int level1;
  public int level2;
  public int temperature1;
  public int temperature2;

  // Mute
  public ChoiceSetting muteSetting;
  // Gain
  public SeekBarSettingsItem gainA;
  // Gain 1
  public SeekBarSettingsItem gainB;
  // Gain 2
  public SeekBarSettingsItem gainC;
  public SeekBarSettingsItem feedbackA;
  public SeekBarSettingsItem feedbackB;
  public SeekBarSettingsItem feedbackC;
  public ChoiceSetting inputSetting;
  public ChoiceSetting channelSetting;
  public ChoiceSetting ampModeSetting;
  public ChoiceSetting[] shortcuts;
  public ChoiceSetting displayModeA;
  public ChoiceSetting displayModeB;
  public ToggleSetting toggleSetting;
  public ValueSettingsItem brightnessValue;
  public SeekBarSettingsItem brightnessNormal;
  public SeekBarSettingsItem brightnessDimmed;
  public SeekBarSettingsItem brightnessSetting;
  public ColorSetting colorA;
  public ColorSetting colorB;
  public ValueSettingsItem firmwareVersionSetting;
  public ToggleSetting updaterSetting;
  public ValueSettingsItem slotEthernet;
  public ValueSettingsItem slotAnalog1;
  public ValueSettingsItem slotAnalog2;
  public ValueSettingsItem[] slots;
  public ValueSettingsItem macAddress;
  public ValueSettingsItem ipAddress;
  public ChoiceSetting rolePreset;
  public ChoiceSetting roomSetting;
  public ChoiceSetting poeSetting;
  public ValueSettingsItem ipSettings;
  public TextSettingsItem nicknameSetting;
  public ChoiceSetting powerOffCommand;
  public ValueSettingsItem roomFunctions;
  public ValueSettingsItem groupFunctions;
  public FlagsSettingsItem muteGroups;
  public FlagsSettingsItem powerGroups;

  /**
   * The address becomes the sole MAC option and thus the identifier used by equals, hashCode and
   * getDisplayName. resetState(true) stamps the check and update times before any setting exists.
   * The handler runs on the main looper, so the pending-flag runnables execute on the UI thread.
   */
  public AmplifierDevice2(String address) {
    Device2.MediaState none = Device2.MediaState.NO_RESPONSE;
    fileStatus = none;
    nameStatus = none;
    counter = 0L;
    fileSize = 0L;
    writeStatus = none;
    versionStatus = none;
    mediaStatus = none;
    random = new Random();
    runnableA = new Runnable() {
      @Override
      public void run() {
        pendingA = false;
      }
    };
    runnableB = new Runnable() {
      @Override
      public void run() {
        pendingB = false;
      }
    };
    runnableC = new Runnable() {
      @Override
      public void run() {
        pendingC = false;
      }
    };
    runnableD = new Runnable() {
      @Override
      public void run() {
        pendingD = false;
      }
    };

    dataListener = null;
    productModel = ProductModel.A15;
    mode = -1;
    lastTarget = -1;
    powered = false;
    marked = false;
    refreshedAt = new Date();
    signal = 0;
    state = 0;
    flags = Integer.MIN_VALUE;
    resetState(true);
    handler = new Handler(Looper.getMainLooper());
    pendingA = false;
    pendingB = false;
    pendingC = false;
    pendingD = false;
    modeByte = -1;
    muteSent = false;
    alert1 = false;
    alert2 = false;
    power1 = 0;
    power2 = 0;
    level1 = 0;
    level2 = 0;
    temperature1 = 0;
    temperature2 = 0;

    // Section 1: mute, gains, feedback, input, channel, amp mode
    muteSetting = new ChoiceSetting(true, "Mute", Setting.Packet.encodeShort(18),
        new ArrayList<Pair<String, Byte>>(){{
          add(new Pair<>("Muted", (byte)1));
          add(new Pair<>("Unmuted", (byte)0));
        }}, (byte)0);
    muteSetting.setListener(this);

    // One labeler is shared by all three gain items, so changing it affects every gain label at
    // once.
    FormulaLabeler gainLabeler = new FormulaLabeler("", "", "", new float[] { 0f, 0.5f }, 2f, 2.0f);
    // Command 30 with channel byte 2 for the combined gain, 0 and 1 for the split gains. The range
    // -36 to 36 with 73 steps gives one step per whole value (36 - (-36) + 1 = 73), until
    // refreshSettings narrows it.
    gainA = new SeekBarSettingsItem(false, "Gain", gainLabeler, 1, Setting.Packet.encodeShortByte(30, (byte)2), -36, 36, 73, 0);
    gainA.setListener(this);
    gainB = new SeekBarSettingsItem(false, "Gain 1", gainLabeler, 1, Setting.Packet.encodeShortByte(30, (byte)0), -36, 36, 73, 0);
    gainB.setListener(this);
    gainC = new SeekBarSettingsItem(false, "Gain 2", gainLabeler, 1, Setting.Packet.encodeShortByte(30, (byte)1), -36, 36, 73, 0);
    gainC.setListener(this);

    // Six positions 0 to 5, matching the 0..5 range of the feedback sliders below, each shown as a
    // percentage label.
    PairLabeler feedbackLabeler = new PairLabeler(new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("0%", (byte)0));
      add(new Pair<>("10%", (byte)1));
      add(new Pair<>("20%", (byte)2));
      add(new Pair<>("40%", (byte)3));
      add(new Pair<>("70%", (byte)4));
      add(new Pair<>("100%", (byte)5));
    }});
    // Command 49 uses the same channel bytes as the gains: 2 for the combined item and 0 and 1 for
    // the split pair that applyFeedbackGroup fills.
    feedbackA = new SeekBarSettingsItem(false, "Global feedback", feedbackLabeler, 1, Setting.Packet.encodeShortByte(49, (byte)2), 0, 5, 6, 0);
    feedbackA.setListener(this);
    feedbackB = new SeekBarSettingsItem(false, "Global feedback 1", feedbackLabeler, 1, Setting.Packet.encodeShortByte(49, (byte)0), 0, 5, 6, 0);
    feedbackB.setListener(this);
    feedbackC = new SeekBarSettingsItem(false, "Global feedback 2", feedbackLabeler, 1, Setting.Packet.encodeShortByte(49, (byte)1), 0, 5, 6, 0);
    feedbackC.setListener(this);

    // Input values run 1 to 5 with empty labels; getSelectedOption returns the selected value and
    // label, and refreshSettings widens the gain range when input 1 is chosen.
    inputSetting = new ChoiceSetting(true, "Input", Setting.Packet.encodeShort(21), new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("", (byte)1));
      add(new Pair<>("", (byte)2));
      add(new Pair<>("", (byte)3));
      add(new Pair<>("", (byte)4));
      add(new Pair<>("", (byte)5));
    }}, (byte)0x01);
    inputSetting.setListener(this);

    channelSetting = new ChoiceSetting(true, "Channel", Setting.Packet.encodeShort(52), new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("Left", (byte)0));
      add(new Pair<>("Right", (byte)1));
    }}, (byte)0);
    channelSetting.setListener(this);

    // Options here are the full list; updateOptions replaces them with a shorter list when only
    // one analog slot holds a left or right input.
    ampModeSetting = new ChoiceSetting(true, "Amplifier mode", Setting.Packet.encodeShort(50), new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("Stereo", (byte)0));
      add(new Pair<>("Mono active bi-amp", (byte)1));
      add(new Pair<>("Mono passive bi-amp", (byte)2));
      add(new Pair<>("Bridge", (byte)3));
      add(new Pair<>("Monaural 1", (byte)4));
      add(new Pair<>("Monaural 2", (byte)5));
    }}, (byte)0);
    ampModeSetting.setListener(this);

    // Section 2: shortcuts, display mode, toggle, brightness, color
    ArrayList<Pair<String, Byte>> shortcutOptions = new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("None", (byte)0));
      add(new Pair<>("Global feedback", (byte)1));
      add(new Pair<>("Input", (byte)2));
      add(new Pair<>("Amplifier mode", (byte)3));
      add(new Pair<>("Gain", (byte)4));
      add(new Pair<>("Channel", (byte)5));
      add(new Pair<>("Display mode", (byte)6));
      add(new Pair<>("", (byte)7));
      add(new Pair<>("Color", (byte)9));
    }};
    // Six shortcuts on command 96, each keyed by its index byte 0 to 5, which is the only range
    // applyShortcut accepts.
    shortcuts = new ChoiceSetting[6];
    for (int i = 0; i <= 5; i++) {
      String label = String.format(Locale.US, "Shortcut %d", Integer.valueOf(i + 1));
      shortcuts[i] = new ChoiceSetting(true, label, Setting.Packet.encodeShortByte(96, (byte)i), shortcutOptions, (byte)0);
      shortcuts[i].setListener(this);
    }
    // Both display mode items share command 64; mode 258 uses displayModeB, which adds value 4 and
    // defaults to it, while every other mode uses displayModeA.
    displayModeA = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("Off", (byte)0x00));
      add(new Pair<>("Status", (byte)0x01));
      add(new Pair<>("Power", (byte)0x02));
      add(new Pair<>("Temperature", (byte)0x03));
    }}, (byte)0x01
    );
    displayModeA.setListener(this);
    displayModeB = new ChoiceSetting(true, "Display mode", Setting.Packet.encodeShort(64), new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("Off", (byte)0x00));
      add(new Pair<>("", (byte)0x04));
      add(new Pair<>("Status", (byte)0x01));
      add(new Pair<>("Power", (byte)0x02));
      add(new Pair<>("Temperature", (byte)0x03));
    }}, (byte)0x04
    );
    displayModeB.setListener(this);
    // The true choice is stored as byte 0 and false as byte 1, so the wire value is the inverse of
    // the flag.
    toggleSetting = new ToggleSetting(true, "", Setting.Packet.encodeShort(65), new ArrayList<Pair<Boolean, Byte>>(){{
      add(new Pair<>(Boolean.TRUE, (byte)0));
      add(new Pair<>(Boolean.FALSE, (byte)1));
    }}, (byte)0);
    toggleSetting.setListener(this);
    //Brightness:
    FormulaLabeler brightnessLabeler = new FormulaLabeler("", new float[] { 0f, 10.0f });
    brightnessValue = new ValueSettingsItem(true, "Brightness");
    brightnessNormal = new SeekBarSettingsItem("\t\tNormal", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte)0x03), 1, 10, 10, 10);
    brightnessNormal.setListener(this);
    brightnessDimmed = new SeekBarSettingsItem("\t\tDimmed", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte)0x04), 1, 10, 10, 10);
    brightnessDimmed.setListener(this);
    brightnessSetting = new SeekBarSettingsItem("Brightness", brightnessLabeler, Setting.Packet.encodeShortByte(66, (byte)0x02), 1, 10, 10, 10);
    brightnessSetting.setListener(this);

    // Colors are ARGB ints keyed by byte; 0xFFFF0000 is opaque red at byte 0, and byte 7 maps to
    // the int 0.
    ArrayList<Pair<Integer, Byte>> colors = new ArrayList<Pair<Integer, Byte>>(){{
      add(new Pair<>(0xFFFF0000, (byte)0));
      add(new Pair<>(0xFF00FF00, (byte)1));
      add(new Pair<>(0xFF0000FF, (byte)2));
      add(new Pair<>(0xFFFFFFFF, (byte)3));
      add(new Pair<>(0xFFFFFF00, (byte)4));
      add(new Pair<>(0xFFFF00FF, (byte)5));
      add(new Pair<>(0xFF00FFFF, (byte)6));
      add(new Pair<>(0, (byte)7));
    }};
    // Target bytes 0 and 2 of command 67 match the two branches of applyColor; which item is shown
    // depends on mode in buildSettingsTable.
    colorA = new ColorSetting(true, "Color", Setting.Packet.encodeShortByte(67, (byte)0x00), colors, new byte[] { 0, 10 }, new byte[] { });
    colorA.setListener(this);
    colorB = new ColorSetting(true, "Color", Setting.Packet.encodeShortByte(67, (byte)0x02), colors, new byte[] { 0, 10 }, new byte[] { });
    colorB.setListener(this);
    //Firmware version:
    firmwareVersionSetting = new ValueSettingsItem(true, "Firmware version", 0, new ArrayList<Pair<Integer, Byte>>(){{
      add(new Pair<>(null, (byte)0));}}, (byte)0);

    // setUpgraderEnabled selects byte 1 or 0 here and isUpgraderEnabled tests for 1.
    updaterSetting = new ToggleSetting(false, "Updater", Setting.Packet.encodeShortByte(65535, (byte)0x10), new ArrayList<Pair<Boolean, Byte>>(){{
      add(new Pair<>(Boolean.TRUE, (byte)1));
      add(new Pair<>(Boolean.FALSE, (byte)0));}}, (byte)0x01);
    updaterSetting.setListener(this);

    // matchSlot always writes 0x40 into this item, so after a status reply hasEthernetSlot(64) is
    // true.
    slotEthernet = new ValueSettingsItem(true, "Slot ethernet", 0, new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("None", (byte)0));
      add(new Pair<>("Control", (byte)0x40));
    }}, (byte)0);
    // countAnalogSlots and hasAnalogSlot(-128) count only bytes 1 and 2 (left and right analog
    // inputs); byte 3 and 0xff do not count.
    ArrayList<Pair<String, Byte>> slotTypes = new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("Unknown", (byte)0xff));
      add(new Pair<>("None", (byte)0x00));
      add(new Pair<>("Analog in left", (byte)0x01));
      add(new Pair<>("Analog in right", (byte)0x02));
      add(new Pair<>("Digital in", (byte)0x03));
    }};
    slotAnalog1 = new ValueSettingsItem(true, "Slot analog 1", 0, slotTypes, (byte)0);
    slotAnalog2 = new ValueSettingsItem(true, "Slot analog 2", 0, slotTypes, (byte)0);
    // Order matters: the slot scans read indexes 1 and 2 only, so the ethernet slot must stay at
    // index 0.
    slots = new ValueSettingsItem[] { slotEthernet, slotAnalog1, slotAnalog2 };

    //MAC address:
    macAddress = new ValueSettingsItem(true, "MAC address", 0, new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>(address, (byte)0));
    }}, (byte)0);

    //IP address:
    ipAddress = new ValueSettingsItem(true, "IP address", 0, new ArrayList<Pair<InetAddress, Byte>>(){{
      InetAddress loopbackAddress = InetAddress.getLoopbackAddress();
      add(new Pair<>(loopbackAddress, (byte)0));
    }}, (byte)0);
    //Role preset:
    rolePreset = new ChoiceSetting(true, "Role preset", Setting.Packet.encodeShortByte(80, (byte)1), new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("Power master", (byte)0x01));
      add(new Pair<>("Master", (byte)0x02));
      add(new Pair<>("Client", (byte)0x03));
      add(new Pair<>("Custom", (byte)0x04));
    }}, (byte)0x02);
    rolePreset.setListener(this);

    //Room:
    roomSetting = new ChoiceSetting(true, "Room", Setting.Packet.encodeShortByte(80, (byte)0), new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("1", (byte)0));
      add(new Pair<>("2", (byte)1));
      add(new Pair<>("3", (byte)2));
      add(new Pair<>("4", (byte)3));
      add(new Pair<>("5", (byte)4));
      add(new Pair<>("6", (byte)5));
      add(new Pair<>("7", (byte)6));
    }}, (byte)0);
    roomSetting.setListener(this);
    // Sub-key 5 of the network block; updateOptions drops the third option unless the ethernet
    // slot reports 64.
    poeSetting = new ChoiceSetting(true, "", Setting.Packet.encodeShortByte(80, (byte)0x05), new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("", (byte)0));
      add(new Pair<>("If Power-over-Ethernet", (byte)1));
      add(new Pair<>("Yes", (byte)2));
    }}, (byte)0x01);
    poeSetting.setListener(this);
    //IP settings:
    ipSettings = new ValueSettingsItem(true, "IP settings", 0, new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("", (byte)0));
      add(new Pair<>("Direct-Link", (byte)1));
      add(new Pair<>("Manual", (byte)2));
    }}, (byte)0x00);

    //Nickname:
    nicknameSetting = new TextSettingsItem(true, "Nickname", Setting.Packet.encodeShortByte(80, (byte)6), "Device rename", 13, true, "");
    nicknameSetting.setListener(this);
    //Power off command:
    powerOffCommand = new ChoiceSetting(true, "Power off command", Setting.Packet.encodeShortByte(80, (byte)0x07), new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("", (byte)0));
      add(new Pair<>("Yes", (byte)1));
    }}, (byte)0x01);
    powerOffCommand.setListener(this);
    roomFunctions = new ValueSettingsItem(true, "Room functions");
    groupFunctions = new ValueSettingsItem(true, "Group functions");
    // Eight group names keyed 0 to 7 shared by the mute and power flag items.
    ArrayList<Pair<String, Byte>> groupNames = new ArrayList<Pair<String, Byte>>(){{
      add(new Pair<>("Group 1", (byte)0));
      add(new Pair<>("Group 2", (byte)1));
      add(new Pair<>("Group 3", (byte)2));
      add(new Pair<>("Group 4", (byte)3));
      add(new Pair<>("Group 5", (byte)4));
      add(new Pair<>("Group 6", (byte)5));
      add(new Pair<>("Group 7", (byte)6));
      add(new Pair<>("Group 8", (byte)7));
    }};
    // Its key encodes to bytesToUnsignedShort(3, 0), which buildPayload compares to decide that
    // the new value replaces the mute-group byte.
    muteGroups = new FlagsSettingsItem(true, "\t\tMute", Setting.Packet.encodeShortBytes2(80, (byte)0x03, (byte)0), groupNames, (byte)0, false, false);
    muteGroups.setListener(this);
    // Its key encodes to bytesToUnsignedShort(2, 1), which buildPayload compares to take the power
    // flag from value[1].
    powerGroups = new FlagsSettingsItem(true, "\t\tPower", 2, Setting.Packet.encodeShortBytes2(80, (byte)0x02, (byte)0x01), groupNames, (byte)0, false, false);
    powerGroups.setListener(this);
  }

  @Override
  public boolean isActive() {
    int current = state;
    return current == 1 || current == 2;
  }

  @Override
  public boolean hasFlagSet() {
    return (flags & 1) != 0;
  }

  /**
   * With no remembered mode the fallback depends on mode: for example mode 258 sends 4, any other
   * mode sends 1.
   */
  public void restoreDisplayMode() {
    byte value = modeByte;
    if (value == -1) {
      if (mode == 258) {
        value = 4;
      } else {
        value = 1;
      }
    }
    setDisplayMode(value);
  }

  @Override
  public void onPause() {
    // Command 17 carries a one-byte code: 0 on disconnect, 1 on pause, 2 on resume and 3 on stop.
    // parseMessage clears the state when a command 17 reply carries 2, or carries 1 and is not an
    // echo.
    sendCommand(17, new byte[] {1});
  }

  @Override
  public void onResume() {
    sendCommand(17, new byte[] {2});
  }

  /**
   * Outgoing packets are tagged with direction 2; with no listener attached through applyPacket
   * the command is silently dropped.
   */
  public final void sendCommand(int cmd, byte[] data) {
    DataListener listener = dataListener;
    if (listener != null) {
      listener.onData(2, this, cmd, data);
    }
  }

  @Override
  public synchronized long getWriteOffset() {
    return counter;
  }

  /**
   * The result of selectValue is returned as is and callers treat true as a change to report.
   */
  public final boolean isModeAllowed(byte channelModeId) {
    return ampModeSetting.selectValue(channelModeId);
  }

  @Override
  public synchronized void setEventTime(long millis) {
    checkTime = new Date(millis);
  }

  @Override
  public String getIdentifier() {
    return (String) macAddress.getSelectedObject();
  }

  /**
   * Channel 0 or 2 updates the combined gain and gain 1, channel 1 updates the combined gain and
   * gain 2, and any other byte is ignored. Only the second setter's result is returned, so a value
   * of 6 on channel 1 reports whether gain 2 changed.
   */
  public final boolean applyGainGroup(byte channel, int value) {
    if (channel != 0 && channel != 2) {
      if (channel == 1) {
        gainA.setValue(value);
        return gainC.setValue(value);
      }
      return false;
    }
    gainA.setValue(value);
    return gainB.setValue(value);
  }

  @Override
  public boolean clearState() {
    boolean changed = state != 0;
    state = 0;
    flags = Integer.MIN_VALUE;
    lastTarget = -1;
    powered = false;
    resetState(false);
    return changed;
  }

  @Override
  public synchronized void listFile(String path, boolean create) {
    nameStatus = Device2.MediaState.NO_RESPONSE;
    ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
    try {
      dataOut.write(1);
      dataOut.write(create ? 1 : 0);
      dataOut.write(path.getBytes());
      dataOut.write(0);
      sendCommand(88, dataOut.toByteArray());
      dataOut.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The bitwise OR makes every slot setter run even after an earlier one reported a change. A
   * one-byte array updates only the first analog slot.
   */
  public final boolean matchSlot(byte[] b) {
    int size = b.length;
    boolean updated = slotEthernet.setValue((byte) 0x40);
    if (size > 0) {
      updated |= slotAnalog1.setValue(b[0]);
    }
    if (size > 1) {
      return slotAnalog2.setValue(b[1]) | updated;
    }
    return updated;
  }

  @Override
  public synchronized void resetProgress() {
    resetState(false);
  }

  @Override
  public synchronized void setUpgraderEnabled(boolean enabled) {
    updaterSetting.selectValue(enabled ? (byte) 1 : (byte) 0);
  }

  /**
   * Targets 0 and 2 go to the single brightness slider and ignore max. Target 3 or 4 first resizes
   * its slider to 1..max when max is at least 1; for example max 8 and value 5 give a 1..8 range
   * set to 5. Any other target returns false.
   */
  public final boolean applyBrightness(byte target, int value, int max) {
    if (target != 0 && target != 2) {
      if (target != 3) {
        if (target != 4) {
          return false;
        }
        if (max >= 1) {
          brightnessDimmed.setRange(1, max, max);
        }
        return brightnessDimmed.setValue(value);
      }
      if (max >= 1) {
        brightnessNormal.setRange(1, max, max);
      }
      return brightnessNormal.setValue(value);
    }
    return brightnessSetting.setValue(value);
  }

  @Override
  public boolean refreshTimestamp() {
    refreshedAt = new Date();
    return true;
  }

  @Override
  public boolean isFlagged() {
    // Before the status reply arrives (state below 2) this is false whatever the group flags hold.
    if (isReady()) {
      return powerGroups.getFlag(1);
    }
    return false;
  }

  public final boolean isChannelAllowed(byte channel) {
    return channelSetting.selectValue(channel);
  }

  @Override
  public void applyPacket(DataListener adapter) {
    dataListener = adapter;
  }

  /**
   * The fifth byte, when present, is a brightness for the same target, so target 0 also updates
   * the single brightness slider. Target 0 feeds colorA and target 2 feeds colorB. Other targets
   * report only the brightness result. The copy spans the whole array, brightness byte included.
   */
  public final boolean applyColor(byte target, byte[] data) {
    int length = data.length;
    boolean changed;
    if (length > 4) {
      changed = applyBrightness(target, data[4], -1);
    } else {
      changed = false;
    }
    boolean colorChanged;
    if (target != 0) {
      if (target != 2) {
        return changed;
      }
      colorChanged = colorB.updateFrom(Arrays.copyOfRange(data, 0, length));
    } else {
      colorChanged = colorA.updateFrom(Arrays.copyOfRange(data, 0, length));
    }
    return colorChanged | changed;
  }

  @Override
  public void setInvertedPhase(boolean invert) {
  }

  @Override
  public Boolean getInvertedPhase() {
    return null;
  }

  /**
   * Payloads under two bytes, or an unknown mode, yield Integer.MIN_VALUE, which parseMessage logs
   * instead of applying; otherwise mode picks the layout, whose parser checks its exact length.
   */
  public final int parseStatus(byte[] data) {
    if ((data != null ? data.length : 0) < 2) {
      return Integer.MIN_VALUE;
    }
    Packet.bytesToUnsignedShort(data[0], data[1]);
    int model = mode;
    if (model == 256) {
      return parseStatusV1(data);
    }
    if (model == 257) {
      return parseStatusV2(data);
    }
    if (model == 258) {
      return parseStatusV3(data);
    }
    if (model == 259) {
      return parseStatusV4(data);
    }
    return Integer.MIN_VALUE;
  }

  @Override
  public boolean isMarked() {
    return marked;
  }

  /**
   * Takes exactly 22 bytes: slots at 6 to 8, display mode at 9, toggle at 10, color at 11 to 15
   * and shortcuts at 16 to 21. A slot change rebuilds the option lists and sets the mask to 1671.
   * Since 1671 and the shortcut value 3 both have the two low bits set, parseMessage then calls
   * refreshSettings once the state is 2.
   */
  public final int parseStatusV1(byte[] data) {
    if ((data != null ? data.length : 0) != 22) {
      return Integer.MIN_VALUE;
    }
    Packet.bytesToUnsignedShort(data[0], data[1]);
    int result;
    if (matchSlot(Arrays.copyOfRange(data, 6, 9))) {
      updateOptions(2);
      result = 1671;
    } else {
      result = 0;
    }
    result |= applyDisplayMode(data[9]);
    if (isToggleAllowed(data[10])) {
      result |= 1;
    }
    if (applyColor((byte) 0, Arrays.copyOfRange(data, 11, 16))) {
      result |= 1;
    }
    if (applyShortcuts(Arrays.copyOfRange(data, 16, 22))) {
      return result | 3;
    }
    return result;
  }

  @Override
  public InetAddress getInetAddress() {
    return (InetAddress) ipAddress.getSelectedObject();
  }

  @Override
  public void onDisconnect() {
    sendCommand(17, new byte[] {0});
  }

  /**
   * Takes exactly 38 bytes: the V1 fields plus the version code in bytes 0 and 1, role at 22, IP
   * mode at 23, the choice read by isGroupAllowed at 24 and a 13-byte nickname at 25 to 37. A slot
   * change assigns 1671 over the version bit, which 1671 already contains.
   */
  public final int parseStatusV2(byte[] data) {
    if ((data != null ? data.length : 0) != 38) {
      return Integer.MIN_VALUE;
    }
    // bytesToUnsignedShort of the first two bytes feeds setVersionCode, which ignores out-of-range
    // or unchanged codes.
    int result = setVersionCode(Packet.bytesToUnsignedShort(data[0], data[1])) ? 1 : 0;
    if (matchSlot(Arrays.copyOfRange(data, 6, 9))) {
      updateOptions(2);
      result = 1671;
    }
    result |= applyDisplayMode(data[9]);
    if (isToggleAllowed(data[10])) {
      result |= 1;
    }
    if (applyColor((byte) 0, Arrays.copyOfRange(data, 11, 16))) {
      result |= 1;
    }
    if (applyShortcuts(Arrays.copyOfRange(data, 16, 22))) {
      result |= 3;
    }
    if (isRoleAllowed(data[22])) {
      result |= 5;
    }
    if (isIpModeAllowed(data[23])) {
      result |= 5;
    }
    if (isGroupAllowed(data[24])) {
      result |= 5;
    }
    if (applyNickname(Arrays.copyOfRange(data, 25, 38))) {
      return result | 0x15;
    }
    return result;
  }

  @Override
  public synchronized String getLatestVersionLink(Device2.ServerKind type) {
    return (type == Device2.ServerKind.TEST ? TEST_URL : BASE_URL).concat(getVersionFileName());
  }

  @Override
  public void setMarked(boolean marked) {
    this.marked = marked;
  }

  /**
   * Takes exactly 47 bytes: the V2 fields, then the power-group byte at 38 (bit 0x40) and eight
   * mute-group bytes at 39 to 46, of which applyMuteGroupFlags reads only the first.
   */
  public final int parseStatusV3(byte[] data) {
    if ((data != null ? data.length : 0) != 47) {
      return Integer.MIN_VALUE;
    }
    int result = setVersionCode(Packet.bytesToUnsignedShort(data[0], data[1])) ? 1 : 0;
    if (matchSlot(Arrays.copyOfRange(data, 6, 9))) {
      updateOptions(2);
      result = 1671;
    }
    result |= applyDisplayMode(data[9]);
    if (isToggleAllowed(data[10])) {
      result |= 1;
    }
    if (applyColor((byte) 0, Arrays.copyOfRange(data, 11, 16))) {
      result |= 1;
    }
    if (applyShortcuts(Arrays.copyOfRange(data, 16, 22))) {
      result |= 3;
    }
    if (isRoleAllowed(data[22])) {
      result |= 5;
    }
    if (isIpModeAllowed(data[23])) {
      result |= 5;
    }
    if (isGroupAllowed(data[24])) {
      result |= 5;
    }
    if (applyNickname(Arrays.copyOfRange(data, 25, 38))) {
      result |= 0x15;
    }
    if (applyPowerGroupFlag(0, data[38])) {
      result |= 0xd;
    }
    if (applyMuteGroupFlags(0, Arrays.copyOfRange(data, 39, 47))) {
      return result | 0xd;
    }
    return result;
  }

  @Override
  public Pair parseMessage(Packet packet, int direction) {
    if (packet == null) {
      return null;
    }
    int command = packet.getCmd();
    byte[] data = packet.getPayload();
    int length = data != null ? data.length : 0;
    byte first = length > 0 ? data[0] : 0;
    byte second = length > 1 ? data[1] : 0;
    if (length > 2) {
      byte third = data[2];
    }
    // A non-zero command is accepted only while the state is 1 or 2 and bit value 1 of flags is
    // set; that bit comes from live data in a command-0 packet.
    if (command != 0) {
      if (!isActive()) {
        return null;
      }
      if ((flags & 1) == 0) {
        return null;
      }
      if (packet.getPatch() != 32) {
        flags |= 2;
      }
    } else if (flags == Integer.MIN_VALUE) {
      flags = 0;
      if (packet.getPatch() != 32) {
        flags |= 2;
      }
    }
    // Direction 1 is the echo of a value this app sent
    boolean echo = direction == 1;
    // Stays -1 unless this packet moves the state from 0 to 1, when 500 is returned with the mask.
    int delay = -1;
    int result;
    if (command != 0) {
      result = 0;
      switch (command) {
        // Echoes are ignored here. The first parsed status while the state is 1 promotes it to 2
        // and adds 0x23 to the mask; a layout or length mismatch is only logged.
        case 2:
        case 3:
          if (!echo) {
            int changes = parseStatus(data);
            if (changes != Integer.MIN_VALUE) {
              if (state == 1) {
                state = 2;
                result = changes | 0x23;
              } else {
                result = changes;
              }
            } else {
              Log.i(DEFAULT_NAME, Arrays.toString(data));
            }
          }
          break;
        case 17:
          // Requires a first byte of 2, or of 1 that is not an echo; clearState then returns true
          // only if the state was not already 0, giving mask 32.
          if (length > 0 && (first != 1 || !echo) && (first == 2 || first == 1) && clearState()) {
            result = 32;
          }
          break;
        case 18:
          // An echo marks the mute as pending for 500 ms and is still applied. A device report
          // that arrives while pending is dropped, as is the mute byte in live data, so a stale
          // report cannot undo the user's choice.
          if (echo) {
            pendingA = true;
            handler.postDelayed(runnableA, 500L);
          } else if (pendingA) {
            break;
          }
          if (length > 0 && applyMute(first)) {
            result = 517;
          }
          break;
        case 21:
          if (echo) {
            pendingC = true;
            handler.postDelayed(runnableC, 500L);
          } else if (pendingC) {
            break;
          }
          if (length > 0 && isInputAllowed(first)) {
            result = 1031;
          }
          break;
        case 30:
          // Gains carry no pending check here, though the live parsers skip them while pendingD is
          // set.
          if (length > 1 && applyGainGroup(first, second)) {
            result = 1;
          }
          break;
        case 49:
          if (echo) {
            pendingD = true;
            handler.postDelayed(runnableD, 500L);
          } else if (pendingD) {
            break;
          }
          if (length > 1 && applyFeedbackGroup(first, second)) {
            result = 5;
          }
          break;
        case 50:
          if (echo) {
            pendingB = true;
            handler.postDelayed(runnableB, 500L);
          } else if (pendingB) {
            break;
          }
          if (length > 0 && isModeAllowed(first)) {
            result = 7;
          }
          break;
        case 52:
          if (echo) {
            pendingC = true;
            handler.postDelayed(runnableC, 500L);
          } else if (pendingC) {
            break;
          }
          if (length > 0 && isChannelAllowed(first)) {
            result = 5;
          }
          break;
        case 64:
          if (length > 0) {
            result = applyDisplayMode(first);
          }
          break;
        case 65:
          if (length > 0 && isToggleAllowed(first)) {
            result = 1;
          }
          break;
        case 66:
          // The first byte is the target; a one-byte payload sets that slider to 10.
          if (length > 0 && applyBrightness(first, length <= 1 ? 10 : (int) second, -1)) {
            result = 1;
          }
          break;
        case 67:
          // The target byte is dropped and the rest handed to applyColor, so the brightness byte
          // of a command 67 reply sits at offset 5 of the payload.
          if (length > 1 && applyColor(first, Arrays.copyOfRange(data, 1, length))) {
            result = 1;
          }
          break;
        case 80:
          if (length > 0) {
            result = parseNetwork(0, Arrays.copyOfRange(data, 0, length));
          }
          break;
        case 88:
          // Updater replies count only from the device; when the patch is not 32 the packet sets
          // bit value 2 instead of being decoded.
          if (!echo) {
            if (packet.getPatch() != 32) {
              flags |= 2;
            } else if (length > 0) {
              parseUpdaterReply(first, data, length);
            }
          }
          break;
        case 96:
          if (length > 1 && applyShortcut(first, second)) {
            result = 3;
          }
          break;
        // Unknown commands return null, so the caller sees them as ignored rather than as a zero
        // change.
        default:
          return null;
      }
    } else {
      // Command-0 packets always report at least 32.
      result = 32;
      // Drop packets older than the last one seen
      if (lastTarget != -1 && (packet.getSequence() - lastTarget & 0xff) > 127) {
        return null;
      }
      lastTarget = packet.getSequence();
      int changes = setAddress(packet.getAddress()) ? 1 : 0;
      roomSetting.selectValue((byte) packet.getSequence());
      // A changed layout code calls updateOptions(1), which in the code shown acts only on kind 2.
      if (changeMode(length >= 2 ? Packet.bytesToUnsignedShort(data[0], data[1]) : -1)) {
        updateOptions(1);
      }
      int model = mode;
      // Models 256 and 257 leave bit value 1 as it is. Models 258 and 259 parse the live block
      // after the two mode bytes and set that bit. Any other code clears it, which blocks all
      // non-zero commands.
      if (model != 256 && model != 257) {
        if (model == 258) {
          if (length > 2) {
            byte[] live = Arrays.copyOfRange(data, 2, length);
            changes |= parseLiveV1(packet.getFlags(), live);
            flags |= 1;
          }
        } else if (model == 259) {
          if (length > 2) {
            byte[] live = Arrays.copyOfRange(data, 2, length);
            changes |= parseLiveV2(packet.getFlags(), live);
            flags |= 1;
          }
        } else {
          flags &= ~1;
        }
      }
      // The first packet moves the state from 0 to 1 and returns 96 when live data was seen, else
      // 32, along with the 500 ms delay. While the state is still 1 with live data it returns 64.
      // Afterwards it returns the live change bits.
      int current = state;
      if (current == 0) {
        state = 1;
        if ((flags & 1) != 0) {
          result = 96;
        }
        delay = 500;
      } else if (current == 1 && (flags & 1) != 0) {
        result = 64;
      } else {
        result = changes;
      }
    }
    // Any mask with both low bits set means visibility may have changed, so settings are
    // re-evaluated, but only once the state is 2.
    if ((result & 3) == 3 && state == 2) {
      refreshSettings();
    }
    return new Pair<>(result, delay);
  }

  // Parses the replies to the updater requests (command 88)
  private synchronized void parseUpdaterReply(byte type, byte[] data, int length) {
    String fallback = "0";
    // Every reply starts with a type byte; the buffers wrap data from index 1, so reads start just
    // past it and remaining excludes it.
    int remaining = length - 1;
    // Type 0 is file info: a status byte, a size byte and three zero-terminated strings. Every
    // field is cleared first, so a short reply leaves NO_RESPONSE and empty values.
    if (type == 0) {
      fileStatus = Device2.MediaState.NO_RESPONSE;
      fileSize = 0L;
      fileVersion = null;
      fileName = null;
      fileTags = null;
      if (remaining > 5) {
        ByteBuffer buf = ByteBuffer.wrap(data, 1, remaining);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        fileStatus = toMediaState(buf.get());
        // Addition binds before the shift, so a size byte of 3 gives (3 + 1) << 4 = 64 and 255
        // gives 4096.
        fileSize = Packet.unsignedByte(buf.get()) + 1 << 4;
        String token = readString(buf);
        fileVersion = new Version(token != null && !token.isEmpty() ? token : "0");
        String name = readString(buf);
        fileName = new Version(name != null && !name.isEmpty() ? name : fallback);
        // Comma-separated list of tags
        String tags = readString(buf);
        fileTags = new ArrayList<>();
        if (tags != null && !tags.isEmpty()) {
          // The ",+" pattern treats runs of commas as one separator, so "a,,b" gives [a, b], while
          // a leading comma still yields an empty first tag.
          fileTags.addAll(Arrays.asList(tags.split(",+")));
        }
      }
    } else if (type == 1) {
      nameStatus = Device2.MediaState.NO_RESPONSE;
      nameValue = 0;
      nameError = 0;
      nameText = null;
      // Type 1 needs more than seven bytes after the type: a little-endian int, an unsigned short
      // error and a string. A negative int is turned into a status by its error code (0 not ready,
      // 2 no media, others error) and the numbers are zeroed. Shorter replies mean not ready.
      if (remaining > 7) {
        ByteBuffer buf = ByteBuffer.wrap(data, 1, remaining);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        nameValue = buf.getInt();
        nameError = Short.toUnsignedInt(buf.getShort());
        nameText = readString(buf);
        if (nameValue < 0) {
          int error = nameError;
          if (error == 0) {
            nameStatus = Device2.MediaState.NOT_READY;
          } else if (error == 2) {
            nameStatus = Device2.MediaState.NO_MEDIA;
          } else {
            nameStatus = Device2.MediaState.ERROR;
          }
          nameValue = 0;
          nameError = 0;
        } else {
          nameStatus = Device2.MediaState.OK;
        }
      } else {
        nameStatus = Device2.MediaState.NOT_READY;
      }
    } else if (type == 2) {
      versionStatus = Device2.MediaState.NO_RESPONSE;
      versionCode = -1;
      versionText = null;
      // Type 2 carries a status, an unsigned short code, a text and a version string; the version
      // overwrites fileName, which the type 0 reply also sets.
      if (remaining > 5) {
        ByteBuffer buf = ByteBuffer.wrap(data, 1, remaining);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        versionStatus = toMediaState(buf.get());
        versionCode = Short.toUnsignedInt(buf.getShort());
        versionText = readString(buf);
        String version = readString(buf);
        fileName = new Version(version != null && !version.isEmpty() ? version : fallback);
      }
    } else if (type == 3) {
      writeStatus = Device2.MediaState.NO_RESPONSE;
      writeOffset = 0;
      writeError = 0;
      writeText = null;
      // Type 3 has the same layout as type 1. A negative offset with error 4 becomes
      // WRITE_APPEND_ERROR with the offset restored as -offset - 1, so -101 gives 100; other
      // errors zero the offset.
      if (remaining > 7) {
        ByteBuffer buf = ByteBuffer.wrap(data, 1, remaining);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        writeOffset = buf.getInt();
        writeError = Short.toUnsignedInt(buf.getShort());
        writeText = readString(buf);
        int offset = writeOffset;
        if (offset < 0) {
          int error = writeError;
          if (error == 0) {
            writeStatus = Device2.MediaState.NOT_READY;
            writeOffset = 0;
          } else if (error == 2) {
            writeStatus = Device2.MediaState.NO_MEDIA;
            writeOffset = 0;
          } else if (error == 4) {
            writeStatus = Device2.MediaState.WRITE_APPEND_ERROR;
            writeOffset = -offset - 1;
          } else {
            writeStatus = Device2.MediaState.ERROR;
            writeOffset = 0;
          }
          writeError = 0;
        } else {
          writeStatus = Device2.MediaState.OK;
        }
      } else {
        writeStatus = Device2.MediaState.NOT_READY;
      }
    } else if (type == 4) {
      mediaStatus = Device2.MediaState.NO_RESPONSE;
      mediaText = null;
      mediaExtra = null;
      // Type 4 reads only the status byte and one string; mediaExtra stays null.
      if (remaining > 5) {
        ByteBuffer buf = ByteBuffer.wrap(data, 1, remaining);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        mediaStatus = toMediaState(buf.get());
        mediaText = readString(buf);
      }
    }
  }

  /**
   * Any byte other than 0, 1 or 2, negatives included, maps to ERROR.
   */
  private static Device2.MediaState toMediaState(byte status) {
    if (status == 0) {
      return Device2.MediaState.NOT_READY;
    } else if (status == 1) {
      return Device2.MediaState.OK;
    } else if (status == 2) {
      return Device2.MediaState.NO_MEDIA;
    }
    return Device2.MediaState.ERROR;
  }

  // Reads a zero-terminated string; null when the buffer is exhausted
  private static String readString(ByteBuffer buf) {
    // An immediate zero byte yields an empty string rather than null. Each byte is cast to char on
    // its own, so bytes above 0x7f become sign-extended characters rather than decoded text.
    String text = null;
    while (buf.hasRemaining()) {
      if (text == null) {
        text = "";
      }
      char c = (char) buf.get();
      if (c == '\0') {
        break;
      }
      text = text + c;
    }
    return text;
  }

  @Override
  public Float getMasterVolume() {
    return null;
  }

  /**
   * Takes exactly 52 bytes: the V3 layout with normal and dimmed brightness (max then value)
   * inserted at 16 to 19. That pushes shortcuts to 20 to 25 and the later fields along by four. It
   * also adds the power-off command at 29.
   */
  public final int parseStatusV4(byte[] data) {
    if ((data != null ? data.length : 0) != 52) {
      return Integer.MIN_VALUE;
    }
    int result = setVersionCode(Packet.bytesToUnsignedShort(data[0], data[1])) ? 1 : 0;
    if (matchSlot(Arrays.copyOfRange(data, 6, 9))) {
      updateOptions(2);
      result = 1671;
    }
    result |= applyDisplayMode(data[9]);
    if (isToggleAllowed(data[10])) {
      result |= 1;
    }
    if (applyColor((byte) 0, Arrays.copyOfRange(data, 11, 16))) {
      result |= 1;
    }
    if (applyBrightness((byte) 3, data[17], data[16])) {
      result |= 1;
    }
    if (applyBrightness((byte) 4, data[19], data[18])) {
      result |= 1;
    }
    if (applyShortcuts(Arrays.copyOfRange(data, 20, 26))) {
      result |= 3;
    }
    if (isRoleAllowed(data[26])) {
      result |= 5;
    }
    if (isIpModeAllowed(data[27])) {
      result |= 5;
    }
    if (isGroupAllowed(data[28])) {
      result |= 5;
    }
    if (isPowerCommandAllowed(data[29])) {
      result |= 5;
    }
    if (applyNickname(Arrays.copyOfRange(data, 30, 43))) {
      result |= 0x15;
    }
    if (applyPowerGroupFlag(0, data[43])) {
      result |= 0xd;
    }
    if (applyMuteGroupFlags(0, Arrays.copyOfRange(data, 44, 52))) {
      return result | 0xd;
    }
    return result;
  }

  @Override
  public synchronized boolean isVersionFileExpired() {
    if (!isReady()) {
      return false;
    }
    if ((firmwareVersionSetting.getSelectedObject() != null ? ((Integer) firmwareVersionSetting.getSelectedObject()).intValue() : 0) <= 262) {
      return false;
    }
    Date now = new Date();
    return updateTime.getTime() <= now.getTime();
  }

  @Override
  public synchronized void setFirmwareState(Device2.FirmwareState firmwareState) {
    this.firmwareState = firmwareState;
  }

  /**
   * Returns an int so parsers can OR it into their masks. Only the values restoreDisplayMode can
   * send back are remembered: 0, 1 or 4 for mode 258, and 0 or 1 otherwise.
   */
  public final int applyDisplayMode(byte value) {
    if (mode == 258) {
      if (displayModeB.selectValue(value)) {
        if (value == 0 || value == 4 || value == 1) {
          modeByte = value;
        }
        return 1;
      }
    } else if (displayModeA.selectValue(value)) {
      if (value == 0 || value == 1) {
        modeByte = value;
      }
      return 1;
    }
    return 0;
  }

  @Override
  public synchronized long getLatestEventTime() {
    return updateTime.getTime();
  }

  @Override
  public synchronized void queryVersion(boolean force) {
    fileVersion = null;
    fileName = null;
    fileStatus = Device2.MediaState.NO_RESPONSE;
    fileSize = 0L;
    fileTags = null;
    menusStatus = 0;
    ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
    try {
      dataOut.write(0);
      dataOut.write(force ? 1 : 0);
      sendCommand(88, dataOut.toByteArray());
      dataOut.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same channel routing as applyGainGroup: 0 or 2 update the combined item and feedback 1, 1
   * updates the combined item and feedback 2, and only the second result is returned.
   */
  public final boolean applyFeedbackGroup(byte channel, int value) {
    if (channel != 0 && channel != 2) {
      if (channel == 1) {
        feedbackA.setValue(value);
        return feedbackC.setValue(value);
      }
      return false;
    }
    feedbackA.setValue(value);
    return feedbackB.setValue(value);
  }

  @Override
  public Float getBalance() {
    return null;
  }

  @Override
  public int getLastCode() {
    return mode;
  }

  /**
   * Codes outside 0 to 0xffff or equal to the current one return false; otherwise the option list
   * is replaced with a single Integer option.
   */
  public final boolean setVersionCode(int code) {
    if (code >= 0 && code <= 0xffff) {
      if (firmwareVersionSetting.getSelectedObject() != null && ((Integer) firmwareVersionSetting.getSelectedObject()).intValue() == code) {
        return false;
      }
      List<Pair<Integer, Byte>> options = new ArrayList<>();
      options.add(new Pair<>(Integer.valueOf(code), Byte.valueOf((byte) 0)));
      firmwareVersionSetting.setValues(options);
      return true;
    }
    return false;
  }

  @Override
  public void onSignal(int index) {
    signal = index;
  }

  public final boolean isInputAllowed(byte selectedIndex) {
    return inputSetting.selectValue(selectedIndex);
  }

  @Override
  public String getDisplayName() {
    return getIdentifier();
  }

  @Override
  public String getDeviceName() {
    return null;
  }

  public final boolean isToggleAllowed(byte displayToggle) {
    return toggleSetting.selectValue(displayToggle);
  }

  /**
   * The low nibble selects the mute choice and bit 0x40 is kept in muteSent. For example 0x41
   * mutes and sets muteSent, and a change in either part reports true.
   */
  public final boolean applyMute(byte value) {
    boolean wasMuted = muteSetting.getValue() == 1;
    muteSetting.selectValue((byte) (value & 0xf));
    boolean changed = wasMuted != (muteSetting.getValue() == 1);
    boolean sent = (value & 0x40) != 0;
    changed |= muteSent != sent;
    muteSent = sent;
    return changed;
  }

  @Override
  public void onStart() {
  }

  /**
   * Mode 258 and below, including -1 before any layout is known, use the 26-byte layout; 259 uses
   * the 48-byte one; other codes report 0.
   */
  public final int parseNetwork(int index, byte[] data) {
    int model = mode;
    if (model <= 258) {
      return parseNetworkV1(index, data);
    }
    if (model == 259) {
      return parseNetworkV2(index, data);
    }
    return 0;
  }

  @Override
  public boolean isPowered() {
    // Reads flag 1 of muteGroups, and only once the state is 2.
    if (isReady()) {
      return muteGroups.getFlag(1);
    }
    return false;
  }

  /**
   * Layout: room at 0, role at 1, power-group bit at 2, mute groups at 3 to 10, IP mode at 11, the
   * isGroupAllowed choice at 12 and the nickname at 13 to 25. Room and role assign rather than OR,
   * and a role change gives 7, which triggers refreshSettings for the group items.
   */
  public final int parseNetworkV1(int index, byte[] data) {
    int result = 0;
    if ((data != null ? data.length : 0) != 26) {
      return Integer.MIN_VALUE;
    }
    if (isRoomAllowed(data[0])) {
      result = 5;
    }
    if (isRoleAllowed(data[1])) {
      result = 7;
    }
    if (applyPowerGroupFlag(index, data[2])) {
      result |= 0xd;
    }
    if (applyMuteGroupFlags(index, Arrays.copyOfRange(data, 3, 11))) {
      result |= 0xd;
    }
    if (isIpModeAllowed(data[11])) {
      result |= 5;
    }
    if (isGroupAllowed(data[12])) {
      result |= 5;
    }
    if (applyNickname(Arrays.copyOfRange(data, 13, 26))) {
      return result | 0x15;
    }
    return result;
  }

  @Override
  public synchronized boolean isUpgraderEnabled() {
    return updaterSetting.getValue() == 1;
  }

  /**
   * Same as the 26-byte layout plus the power-off command at 26; the remaining bytes up to 48 are
   * not read.
   */
  public final int parseNetworkV2(int index, byte[] data) {
    int result = 0;
    if ((data != null ? data.length : 0) != 48) {
      return Integer.MIN_VALUE;
    }
    if (isRoomAllowed(data[0])) {
      result = 5;
    }
    if (isRoleAllowed(data[1])) {
      result = 7;
    }
    if (applyPowerGroupFlag(index, data[2])) {
      result |= 0xd;
    }
    if (applyMuteGroupFlags(index, Arrays.copyOfRange(data, 3, 11))) {
      result |= 0xd;
    }
    if (isIpModeAllowed(data[11])) {
      result |= 5;
    }
    if (isGroupAllowed(data[12])) {
      result |= 5;
    }
    if (applyNickname(Arrays.copyOfRange(data, 13, 26))) {
      result |= 0x15;
    }
    if (isPowerCommandAllowed(data[26])) {
      return result | 5;
    }
    return result;
  }

  @Override
  public synchronized void setWriteOffset(long counter) {
    this.counter = counter;
  }

  /**
   * Only the upper nibble of the first byte is passed on. The shift on a signed byte copies the
   * sign bit, so 0xA0 becomes 0xFA.
   */
  public final boolean applyMuteGroupFlags(int index, byte[] data) {
    if ((data != null ? data.length : 0) > 0) {
      return muteGroups.applyPackedFlags(index, (byte) (data[0] >> 4));
    }
    return false;
  }

  @Override
  public synchronized Device2.StatusInfo getDeleteResult() {
    Device2.StatusInfo result = new Device2.StatusInfo();
    result.status = versionStatus;
    result.code = versionCode;
    result.text = versionText;
    result.version = fileName;
    return result;
  }

  public final boolean isIpModeAllowed(byte selectedIndex) {
    return ipSettings.setValue(selectedIndex);
  }

  @Override
  public synchronized void setLatestEventTime(long millis) {
    updateTime = new Date(millis);
  }

  /**
   * updateTime is kept unless the flag asks for it, so clearState and resetProgress keep the
   * version-file expiry; mediaStatus is not touched.
   */
  public final void resetState(boolean resetUpdateTime) {
    firmwareState = Device2.FirmwareState.FW_SM_IDLE;
    checkStateMax = checkState = Device2.CheckState.IDLE;
    checkTime = new Date();
    if (resetUpdateTime) {
      updateTime = new Date();
    }
    Device2.MediaState none = Device2.MediaState.NO_RESPONSE;
    fileStatus = none;
    nameStatus = none;
    writeStatus = none;
    versionStatus = none;
    counter = 0L;
  }

  /**
   * Stops at the first zero byte or the end of the array and decodes as US-ASCII; null or empty
   * input sets an empty nickname.
   */
  public final boolean applyNickname(byte[] data) {
    String name;
    if (data != null && data.length > 0) {
      int end;
      for (end = 0; end < data.length && data[end] != 0; end++) {}
      name = new String(data, 0, end, Charset.forName("US-ASCII"));
      if (name.length() <= 0) {
        name = "";
      }
    } else {
      name = "";
    }
    return nicknameSetting.setText(name);
  }

  @Override
  public synchronized String getFirmwareFolder() {
    return EMPTY;
  }

  // Number of analog slots holding a left or right analog input
  public final int countAnalogSlots() {
    int count = 0;
    for (int i = 1; i <= 2; i++) {
      byte slot = slots[i].getValue();
      if (slot == 2 || slot == 1) {
        count++;
      }
    }
    return count;
  }

  public final boolean isPowerCommandAllowed(byte selectedIndex) {
    return powerOffCommand.selectValue(selectedIndex);
  }

  @Override
  public void setPowered(boolean locked) {
    this.powered = locked;
  }

  @Override
  public synchronized void deleteFile(String path, String version) {
    if (version != null) {
      fileName = null;
    }
    versionCode = -1;
    versionText = null;
    versionStatus = Device2.MediaState.NO_RESPONSE;
    ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
    try {
      dataOut.write(2);
      dataOut.write(path.getBytes());
      dataOut.write(0);
      if (version != null) {
        dataOut.write(version.getBytes());
      }
      dataOut.write(0);
      sendCommand(88, dataOut.toByteArray());
      dataOut.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public byte getModeByte() {
    if (mode == 258) {
      return displayModeB.getValue();
    }
    return displayModeA.getValue();
  }

  public final boolean isRoleAllowed(byte selectedIndex) {
    return rolePreset.selectValue(selectedIndex);
  }

  @Override
  public synchronized boolean isCheckDue() {
    if (!isReady()) {
      return false;
    }
    if ((firmwareVersionSetting.getSelectedObject() != null ? ((Integer) firmwareVersionSetting.getSelectedObject()).intValue() : 0) <= 262) {
      return false;
    }
    Date now = new Date();
    return checkTime.getTime() <= now.getTime();
  }

  @Override
  public void setVolume(float level) {
  }

  public final boolean isAlertBit(int value) {
    return (value & 0x80) != 0;
  }

  /**
   * Only bit 0x40 of the value matters, so 0x40 sets the flag and 0x3F clears it.
   */
  public final boolean applyPowerGroupFlag(int index, int value) {
    return powerGroups.applyValue(index, (byte) 0, (value & 0x40) != 0);
  }

  @Override
  public Parcelable createParcel() {
    return parcelState;
  }

  /**
   * The short layout is the one parseNetworkV1 reads; above mode 258 the extended one adds the
   * power-off byte at the end.
   */
  public final byte[] buildPayload(int index, int key, byte[] value) {
    if (mode <= 258) {
      return buildPayload0(index, key, value);
    }
    return buildPayloadExtended(index, key, value);
  }

  public final boolean isRoomAllowed(byte selectedIndex) {
    return roomSetting.selectValue(selectedIndex);
  }

  @Override
  public void onStop() {
    sendCommand(17, new byte[] {3});
  }

  /**
   * Builds the whole network block, with the current setting values everywhere except the one
   * field named by key. The field positions mirror parseNetworkV1: with one byte per choice field
   * it comes to 26 bytes.
   */
  public final byte[] buildPayload0(int index, int key, byte[] value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      if (key == 0) {
        out.write(value);
      } else {
        out.write(roomSetting.getValues());
      }
      if (key == 1) {
        out.write(value);
      } else {
        out.write(rolePreset.getValues());
      }
      // For the power-group key the flag comes from value[1], otherwise from powerGroups, and it
      // is written as bit 0x40 to match applyPowerGroupFlag.
      out.write((key == Packet.bytesToUnsignedShort((byte) 2, (byte) 1) ? value[1] != 0 : powerGroups.getFlag(index)) ? 64 : 0);
      byte groups;
      if (key == Packet.bytesToUnsignedShort((byte) 3, (byte) 0)) {
        groups = value[0];
        if (value[1] != 0) {
          groups = (byte) (groups | 8);
        }
      } else {
        groups = muteGroups.getSelectedByte();
        if (muteGroups.getFlag(index)) {
          groups = (byte) (groups | 8);
        }
      }
      // write keeps only the low eight bits, so the group nibble lands in the upper half: groups
      // 0x0B plus nothing else becomes 0xB0, the position applyMuteGroupFlags reads.
      out.write(groups << 4);
      // Seven zero bytes fill out the mute-group range that the parser reads as eight bytes.
      for (int i = 0; i < 7; i++) {
        out.write(0);
      }
      if (key == 4) {
        out.write(value);
      } else {
        out.write(ipSettings.getValues());
      }
      if (key == 5) {
        out.write(value);
      } else {
        out.write(poeSetting.getValues());
      }
      byte[] nicknameValue = key != 6 ? nicknameSetting.getValues() : value;
      // The nickname is padded with zeros or cut to 13 bytes, and the last byte is forced to 0 so
      // the device always finds a terminator.
      byte[] nickname = Arrays.copyOf(nicknameValue == null ? "".getBytes() : nicknameValue, 13);
      nickname[12] = 0;
      out.write(nickname);
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return out.toByteArray();
  }

  /**
   * Selects on poeSetting despite its name, so the status byte it parses is the same field as the
   * network payload's fifth choice.
   */
  public final boolean isGroupAllowed(byte selectedIndex) {
    return poeSetting.selectValue(selectedIndex);
  }

  @Override
  public synchronized Device2.FirmwareState getFirmwareState() {
    return firmwareState;
  }

  @Override
  public boolean isStale() {
    Date now = new Date();
    // True once more than 21 seconds have passed since refreshTimestamp; for example a refresh 22
    // seconds ago is stale.
    return refreshedAt.getTime() + 21000L < now.getTime();
  }

  /**
   * Same field order as buildPayload0, with key 7 or the current power-off choice appended last.
   */
  public final byte[] buildPayloadExtended(int index, int key, byte[] value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      if (key == 0) {
        out.write(value);
      } else {
        out.write(roomSetting.getValues());
      }
      if (key == 1) {
        out.write(value);
      } else {
        out.write(rolePreset.getValues());
      }
      out.write((key == Packet.bytesToUnsignedShort((byte) 2, (byte) 1) ? value[1] != 0 : powerGroups.getFlag(index)) ? 64 : 0);
      byte groups;
      if (key == Packet.bytesToUnsignedShort((byte) 3, (byte) 0)) {
        groups = value[0];
        if (value[1] != 0) {
          groups = (byte) (groups | 8);
        }
      } else {
        groups = muteGroups.getSelectedByte();
        if (muteGroups.getFlag(index)) {
          groups = (byte) (groups | 8);
        }
      }
      out.write(groups << 4);
      for (int i = 0; i < 7; i++) {
        out.write(0);
      }
      if (key == 4) {
        out.write(value);
      } else {
        out.write(ipSettings.getValues());
      }
      if (key == 5) {
        out.write(value);
      } else {
        out.write(poeSetting.getValues());
      }
      byte[] nicknameValue;
      if (key == 6) {
        nicknameValue = value;
      } else {
        nicknameValue = nicknameSetting.getValues();
      }
      byte[] nickname = Arrays.copyOf(nicknameValue == null ? "".getBytes() : nicknameValue, 13);
      nickname[12] = 0;
      out.write(nickname);
      if (key == 7) {
        out.write(value);
      } else {
        out.write(powerOffCommand.getValues());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return out.toByteArray();
  }

  /**
   * Bytes 0 to 3 are two raw powers decoded by decodePower and bytes 4 and 5 two levels. Every
   * field is compared before it is stored, and a level 2 change returns true right after storing
   * it.
   */
  public final boolean applyPowerLevels(byte[] data) {
    boolean changed = false;
    int raw1 = Packet.bytesToUnsignedShort(data[0], data[1]);
    int raw2 = Packet.bytesToUnsignedShort(data[2], data[3]);
    int newLevel1 = Packet.unsignedByte(data[4]);
    int newLevel2 = Packet.unsignedByte(data[5]);
    int newPower1 = decodePower(raw1);
    int newPower2 = decodePower(raw2);
    if (power1 != newPower1) {
      power1 = newPower1;
      changed = true;
    }
    if (power2 != newPower2) {
      power2 = newPower2;
      changed = true;
    }
    if (level1 != newLevel1) {
      level1 = newLevel1;
      changed = true;
    }
    if (level2 != newLevel2) {
      level2 = newLevel2;
      return true;
    }
    return changed;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof device2.Device2)) {
      return false;
    }
    device2.Device2 other = (device2.Device2) obj;
    String identifier = (String) macAddress.getSelectedObject();
    if (identifier == null) {
      if (other.getIdentifier() != null) {
        return false;
      }
    } else if (!identifier.equals(other.getIdentifier())) {
      return false;
    }
    return productModel == other.getType();
  }

  @Override
  public synchronized void setFirmwareInfo(Device2.FirmwareInfo firmwareInfo) {
    this.firmwareInfo = firmwareInfo;
  }

  @Override
  public Device2.CheckState getCheckState() {
    return checkState;
  }

  /**
   * Five rows in the order of getSectionNames. Mode 258 uses the second display mode and color
   * items and a single brightness slider, and omits the updater and power-off items; other modes
   * show the normal and dimmed brightness sliders.
   */
  public final Object[][] buildSettingsTable() {
    Object[] audio = new Object[] {
        muteSetting, inputSetting, channelSetting, ampModeSetting,
        gainA, gainB, gainC, feedbackA, feedbackB, feedbackC
    };
    Object[] shortcutItems = new Object[] {
        shortcuts[0], shortcuts[1], shortcuts[2], shortcuts[3], shortcuts[4], shortcuts[5]
    };
    if (mode == 258) {
      return new Object[][] {
          audio,
          new Object[] { displayModeB, toggleSetting, colorB, brightnessSetting },
          shortcutItems,
          new Object[] { firmwareVersionSetting, slotEthernet, slotAnalog1, slotAnalog2 },
          new Object[] {
              macAddress, ipAddress, ipSettings, nicknameSetting, rolePreset, roomSetting, poeSetting,
              roomFunctions, powerGroups, groupFunctions, muteGroups
          }
      };
    }
    return new Object[][] {
        audio,
        new Object[] { displayModeA, toggleSetting, brightnessValue, brightnessNormal, brightnessDimmed, colorA },
        shortcutItems,
        new Object[] { firmwareVersionSetting, updaterSetting, slotEthernet, slotAnalog1, slotAnalog2 },
        new Object[] {
            macAddress, ipAddress, ipSettings, nicknameSetting, rolePreset, roomSetting, poeSetting,
            powerOffCommand, roomFunctions, powerGroups, groupFunctions, muteGroups
        }
    };
  }

  /**
   * Returns whether the code differed, which parseMessage uses to rebuild options.
   */
  public final boolean changeMode(int mode) {
    boolean changed = this.mode != mode;
    this.mode = mode;
    return changed;
  }

  @Override
  public void setMonitor(boolean monitor) {
    muteSetting.chooseValue(monitor ? (byte) 1 : (byte) 0);
  }

  @Override
  public synchronized void setVersionFileValidity(long millis) {
    // Sets the version-file expiry to now plus the given milliseconds, which isVersionFileExpired
    // later checks.
    Date now = new Date();
    updateTime = new Date(now.getTime() + millis);
  }

  /**
   * The index must lie within the five sections; only visible items are kept, and arrays of
   * settings are flattened with null entries skipped.
   */
  public Pair buildSection(int index) {
    String[] labels = getSectionNames();
    Object[][] structure = buildSettingsTable();
    List<Setting> output = new ArrayList<>();
    for (int i = 0; i < structure[index].length; i++) {
      Object setting = structure[index][i];
      if (setting instanceof Setting) {
        Setting castSetting = (Setting) setting;
        if (castSetting.isVisible()) {
          output.add(castSetting);
        }
      } else if (setting instanceof Setting[]) {
        for (Setting subSetting : (Setting[]) setting) {
          if (subSetting != null && subSetting.isVisible()) {
            output.add(subSetting);
          }
        }
      }
    }
    return new Pair<>(labels[index], output);
  }

  /**
   * Indexes outside 0 to 5 return false. The change is judged by comparing the byte before and
   * after selectShortcut, so an unchanged value reports false.
   */
  public final boolean applyShortcut(byte index, byte value) {
    if (index >= 0 && index <= 5) {
      byte old = shortcuts[index].getValue();
      selectShortcut(shortcuts[index], value);
      if (old != shortcuts[index].getValue()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getName() {
    return nicknameSetting.getText();
  }

  @Override
  public ProductModel getType() {
    return productModel;
  }

  @Override
  public synchronized int getTransferredCount() {
    return menusStatus;
  }

  @Override
  public synchronized void setTransferredCount(int count) {
    menusStatus = count;
  }

  // Values above 0x2000 are coarse-scaled by ten
  public final int decodePower(int raw) {
    // The mask drops the top two bits. Above 0x2000 the remainder is scaled by ten with a random 0
    // to 7 added, so 0x2005 gives 50 to 57, while 0x1FFF is returned as 8191.
    int value = raw & 0x3fff;
    return value > 0x2000 ? (value - 0x2000) * 10 + random.nextInt(8) : value;
  }

  public final boolean applyShortcuts(byte[] values) {
    boolean changed = false;
    // Shortcuts are applied from the last to the first, so when selectShortcut updates visibility
    // after an earlier shortcut, the later values it inspects are already current.
    for (int i = 5; i >= 0; i--) {
      changed |= applyShortcut((byte) i, values[i]);
    }
    return changed;
  }

  @Override
  public int hashCode() {
    String identifier = (String) macAddress.getSelectedObject();
    // Uses the same MAC string and product model as equals.
    int result = ((identifier == null ? 0 : identifier.hashCode()) + 31) * 31;
    ProductModel model = productModel;
    return result + (model != null ? model.hashCode() : 0);
  }

  @Override
  public synchronized long getEventTime() {
    return checkTime.getTime();
  }

  public int getSectionCount() {
    return getSectionNames().length;
  }

  /**
   * Live block: mute groups from byte 0, mute at 5, amp mode at 6, then channel and input packed
   * in 7, feedback nibbles in 8, gains at 9 and 10, and powers, levels and temperatures at 11 to
   * 18. Fields echoed within the last 500 ms are skipped through the pending flags, and gains
   * share pendingD with feedback.
   */
  public final int parseLiveV1(int groupFlags, byte[] data) {
    boolean newAlert2 = false;
    int length;
    if (data != null) {
      length = data.length;
    } else {
      length = 0;
    }
    int result;
    if (applyPowerGroupFlag(1, groupFlags)) {
      result = 13;
    } else {
      result = 0;
    }
    if (length > 0 && applyMuteGroupFlags(1, Arrays.copyOfRange(data, 0, 5))) {
      result = 13;
    }
    if (length > 5 && !pendingA && applyMute(data[5])) {
      result |= 0x205;
    }
    if (length > 6 && !pendingB && isModeAllowed(data[6])) {
      result |= 7;
    }
    if (length > 7 && !pendingC) {
      // The top three bits give the channel and the low five the input, so 0x23 selects channel 1
      // and input 3.
      if (isChannelAllowed((byte) (data[7] >> 5 & 7))) {
        result |= 5;
      }
      if (isInputAllowed((byte) (data[7] & 0x1f))) {
        result |= 0x407;
      }
    }
    if (length > 8 && !pendingD) {
      // The high nibble goes to channel 0 and the low nibble to channel 1, so 0x52 sets 5 then 2,
      // and the combined item ends on the second value.
      if (applyFeedbackGroup((byte) 0, (byte) (data[8] >> 4 & 0xf))) {
        result |= 5;
      }
      if (applyFeedbackGroup((byte) 1, (byte) (data[8] & 0xf))) {
        result |= 5;
      }
    }
    if (length > 10 && !pendingD) {
      if (applyGainGroup((byte) 0, data[9])) {
        result |= 1;
      }
      if (applyGainGroup((byte) 1, data[10])) {
        result |= 1;
      }
    }
    // The readings need 19 bytes; a shorter block reports only the setting changes above.
    if (length < 19) {
      return result;
    }
    int raw1 = Packet.bytesToUnsignedShort(data[11], data[12]);
    int raw2 = Packet.bytesToUnsignedShort(data[13], data[14]);
    int newLevel1 = Packet.unsignedByte(data[15]);
    int newLevel2 = Packet.unsignedByte(data[16]);
    int newTemperature1 = Packet.unsignedByte(data[17]);
    int newTemperature2 = Packet.unsignedByte(data[18]);
    boolean newAlert1;
    // Bit 0x8000 of each raw power is its alert flag and the low 15 bits the power, so 0x8123
    // gives an alert and 291.
    if ((raw1 & 0x8000) != 0) {
      newAlert1 = true;
    } else {
      newAlert1 = false;
    }
    if ((0x8000 & raw2) != 0) {
      newAlert2 = true;
    }
    int newPower1 = raw1 & 0x7fff;
    int newPower2 = raw2 & 0x7fff;
    if (power1 != newPower1) {
      result |= 4;
    }
    if (power2 != newPower2) {
      result |= 4;
    }
    if (alert1 != newAlert1) {
      result |= 4;
    }
    if (alert2 != newAlert2) {
      result |= 4;
    }
    if (level1 != newLevel1) {
      result |= 4;
    }
    if (level2 != newLevel2) {
      result |= 4;
    }
    if (temperature1 != newTemperature1) {
      result |= 4;
    }
    // All new readings are compared before any is stored, and any difference adds bit value 4.
    int finalResult = temperature2 != newTemperature2 ? result | 4 : result;
    alert1 = newAlert1;
    alert2 = newAlert2;
    power1 = newPower1;
    power2 = newPower2;
    level1 = newLevel1;
    level2 = newLevel2;
    temperature1 = newTemperature1;
    temperature2 = newTemperature2;
    return finalResult;
  }

  @Override
  public boolean isReady() {
    return state == 2;
  }

  @Override
  public void onClose() {
    // Closing sends the level 20 through sendLevel.
    sendLevel(20);
  }

  @Override
  public synchronized Device2.DeviceTime getListResult() {
    // Copies the type 1 reply fields under the lock so callers get a consistent set.
    Device2.DeviceTime result = new Device2.DeviceTime();
    result.status = nameStatus;
    result.size = nameValue;
    result.crc = nameError;
    result.name = nameText;
    return result;
  }

  public Option getSelectedOption() {
    // Returns null while the input item is hidden, which refreshSettings does when no slot holds a
    // left or right analog input.
    if (inputSetting.isVisible()) {
      byte activeInput = inputSetting.getValue();
      String inputText = inputSetting.getSelectedLabel();
      return new Option(activeInput, inputText, true);
    }
    return null;
  }

  /**
   * The same fields as parseLiveV1 up to byte 10. Powers and levels at 11 to 16 then go through
   * applyPowerLevels and decodePower, and temperatures with their alert bits at 17 and 18 through
   * applyTemperatures; each group needs its full bytes.
   */
  public final int parseLiveV2(int groupFlags, byte[] data) {
    int length;
    if (data != null) {
      length = data.length;
    } else {
      length = 0;
    }
    int result = applyPowerGroupFlag(1, groupFlags) ? 13 : 0;
    if (length > 0 && applyMuteGroupFlags(1, Arrays.copyOfRange(data, 0, 5))) {
      result = 13;
    }
    if (length > 5 && !pendingA && applyMute(data[5])) {
      result |= 0x205;
    }
    if (length > 6 && !pendingB && isModeAllowed(data[6])) {
      result |= 7;
    }
    if (length > 7 && !pendingC) {
      if (isChannelAllowed((byte) (data[7] >> 5 & 7))) {
        result |= 5;
      }
      if (isInputAllowed((byte) (data[7] & 0x1f))) {
        result |= 0x407;
      }
    }
    if (length > 8 && !pendingD) {
      if (applyFeedbackGroup((byte) 0, (byte) (data[8] >> 4 & 0xf))) {
        result |= 5;
      }
      if (applyFeedbackGroup((byte) 1, (byte) (data[8] & 0xf))) {
        result |= 5;
      }
    }
    if (length > 10 && !pendingD) {
      if (applyGainGroup((byte) 0, data[9])) {
        result |= 1;
      }
      if (applyGainGroup((byte) 1, data[10])) {
        result |= 1;
      }
    }
    if (length >= 17 && applyPowerLevels(Arrays.copyOfRange(data, 11, 17))) {
      result |= 4;
    }
    if (length >= 19 && applyTemperatures(Arrays.copyOfRange(data, 17, 19))) {
      return result | 4;
    }
    return result;
  }

  @Override
  public synchronized void setCheckDelay(long millis) {
    Date now = new Date();
    checkTime = new Date(now.getTime() + millis);
  }

  @Override
  public int getFlags() {
    // The room choice doubles as the flags value; setFlags writes it back.
    return roomSetting.getValue() & 0xff;
  }

  public int getAmpModelIndex() {
    if (ampModeSetting.isVisible()) {
      return ampModeSetting.getValue();
    }
    return -1;
  }

  /**
   * Bit 0x80 is the alert flag and the low seven bits the temperature, so 0x85 gives 5 with the
   * alert set; the alert 2 change returns true right after storing it.
   */
  public final boolean applyTemperatures(byte[] data) {
    boolean changed = false;
    int raw1 = Packet.unsignedByte(data[0]);
    int raw2 = Packet.unsignedByte(data[1]);
    int newTemperature1 = maskTemperature(raw1);
    int newTemperature2 = maskTemperature(raw2);
    boolean newAlert1 = isAlertBit(raw1);
    boolean newAlert2 = isAlertBit(raw2);
    if (temperature1 != newTemperature1) {
      temperature1 = newTemperature1;
      changed = true;
    }
    if (temperature2 != newTemperature2) {
      temperature2 = newTemperature2;
      changed = true;
    }
    if (alert1 != newAlert1) {
      alert1 = newAlert1;
      changed = true;
    }
    if (alert2 != newAlert2) {
      alert2 = newAlert2;
      return true;
    }
    return changed;
  }

  @Override
  public void restoreState(Parcelable state) {
    parcelState = state;
  }

  @Override
  public boolean setAddress(InetAddress inetAddress) {
    // Replaces the single IP option when the sender differs and reports whether it did.
    if (!getInetAddress().equals(inetAddress)) {
      List<Pair<InetAddress, Byte>> options = new ArrayList<>();
      options.add(new Pair<>(inetAddress, Byte.valueOf((byte) 0)));
      ipAddress.setValues(options);
      return true;
    }
    return false;
  }

  public String getFeedbackLabel() {
    // Modes 1 and 2 split the feedback into two labels; other modes show the combined value, and a
    // hidden amp mode gives an empty label.
    if (ampModeSetting.isVisible()) {
      byte ampMode = ampModeSetting.getValue();
      if (ampMode != 2 && ampMode != 1) {
        return String.format(Locale.US, "Global feedback %s", feedbackA.getDisplayText());
      }
      return String.format(Locale.US, "Global feedback %s / %s", feedbackB.getDisplayText(), feedbackC.getDisplayText());
    }
    return "";
  }

  // Selects the value of one shortcut and shows the following shortcuts up to the first unused one
  public final boolean selectShortcut(Setting setting, byte value) {
    // Every shortcut after the one set is hidden when the value is 0. Otherwise they are shown up
    // to and including the first one still at 0, and the scan stops there. For example, setting
    // shortcut 2 to 5 while shortcut 3 is 0 shows shortcut 3 and leaves 4 to 6 untouched.
    boolean found = false;
    for (int i = 0; i <= 5; i++) {
      ChoiceSetting shortcut = shortcuts[i];
      if (shortcut != null) {
        if (shortcut.equals(setting)) {
          setting.updateFrom(new byte[] { value });
          found = true;
        } else if (found) {
          if (value == 0) {
            shortcut.setVisible(false);
          } else {
            shortcut.setVisible(true);
            if (shortcut.getValues()[0] == 0) {
              return found;
            }
          }
        }
      }
    }
    return found;
  }

  @Override
  public synchronized Device2.DiscInfo getWriteResult() {
    Device2.DiscInfo snapshot = new Device2.DiscInfo();
    snapshot.status = writeStatus;
    snapshot.position = writeOffset;
    snapshot.code = writeError;
    snapshot.text = writeText;
    return snapshot;
  }

  @Override
  public void onReset() {
  }

  public String getSelectionLabel() {
    Option selectedOption = getSelectedOption();
    if (selectedOption != null) {
      return selectedOption.getText();
    }
    return "";
  }

  /**
   * Only kind 2 changes anything, and the method always returns false. One analog input slot drops
   * the stereo and active bi-amp modes, two restore the full list, and none leaves the list as it
   * is.
   */
  public final boolean updateOptions(int kind) {
    if (kind == 2) {
      int analogSlots = countAnalogSlots();
      if (analogSlots == 1) {
        ampModeSetting.setOptions(new ArrayList<Pair<String, Byte>>(){{
          add(new Pair<>("Mono passive bi-amp", (byte)2));
          add(new Pair<>("Bridge", (byte)3));
          add(new Pair<>("Monaural 1", (byte)4));
          add(new Pair<>("Monaural 2", (byte)5));
        }});
      } else if (analogSlots == 2) {
        ampModeSetting.setOptions(new ArrayList<Pair<String, Byte>>(){{
          add(new Pair<>("Stereo", (byte)0));
          add(new Pair<>("Mono active bi-amp", (byte)1));
          add(new Pair<>("Mono passive bi-amp", (byte)2));
          add(new Pair<>("Bridge", (byte)3));
          add(new Pair<>("Monaural 1", (byte)4));
          add(new Pair<>("Monaural 2", (byte)5));
        }});
      }
      ArrayList<Pair<String, Byte>> shortcutOptions = new ArrayList<Pair<String, Byte>>(){{
        add(new Pair<>("None", (byte)0));
        add(new Pair<>("Global feedback", (byte)1));
        add(new Pair<>("Input", (byte)2));
        add(new Pair<>("Amplifier mode", (byte)3));
        add(new Pair<>("Gain", (byte)4));
        add(new Pair<>("Channel", (byte)5));
        add(new Pair<>("Display mode", (byte)6));
        add(new Pair<>("", (byte)7));
        // Brightness is offered only for mode 258 and below, which includes -1 before a layout is
        // known.
        if (mode <= 258) {
          add(new Pair<>("Brightness", (byte)8));
        }
        add(new Pair<>("Color", (byte)9));
      }};
      for (int i = 0; i <= 5; i++) {
        shortcuts[i].setOptions(shortcutOptions);
      }
      poeSetting.setOptions(new ArrayList<Pair<String, Byte>>(){{
        add(new Pair<>("", (byte)0));
        add(new Pair<>("If Power-over-Ethernet", (byte)1));
        // matchSlot always stores 0x40 in the ethernet slot, so after a status reply the third
        // choice is offered.
        if (hasEthernetSlot((byte)64)) {
          add(new Pair<>("Yes", (byte)2));
        }
      }});
    }
    return false;
  }

  @Override
  public synchronized String getVersionFileName() {
    return LATEST_FILE;
  }

  @Override
  public int getIndex() {
    return signal;
  }

  /**
   * Firmware 257 and below uses the larger power, or power 1 in bridge mode. Up to 260 it uses
   * power 1 for modes 3 and 4, power 2 for mode 5 and the sum otherwise; later firmware uses power
   * 1. The result is divided by ten, so 120 plus 80 in stereo on version 259 gives 20.0.
   */
  public String getVolumeLabel() {
    Integer version = (Integer) firmwareVersionSetting.getSelectedObject();
    if (version == null) {
      version = 0;
    }
    float value;
    int power;
    if (version.intValue() <= 257) {
      value = Math.max(power1, power2);
      if (ampModeSetting.getValue() == 3) {
        power = power1;
        value = power;
      }
    } else {
      if (version.intValue() <= 260) {
        byte ampMode = ampModeSetting.getValue();
        power = ampMode != 3 && ampMode != 4 ? ampMode != 5 ? power1 + power2 : power2 : power1;
      } else {
        power = power1;
      }
      value = power;
    }
    return String.format(Locale.US, "", Float.valueOf(value / 10.0F));
  }

  public final boolean refreshSettings() {
    byte ampMode = ampModeSetting.getValue();
    // Non-short-circuit ORs make every setVisible call run even after one has reported a change.
    boolean changed = ampModeSetting.setVisible(hasAnalogSlot((byte) -128))
        | channelSetting.setVisible(countAnalogSlots() == 2 && ampMode != 0 && ampMode != 1)
        | inputSetting.setVisible(hasAnalogSlot((byte) -128));
    boolean audioChanged;
    boolean lastChanged;
    if (hasAnalogSlot((byte) -128)) {
      Option option = getSelectedOption();
      int input;
      if (option != null) {
        input = option.getId();
      } else {
        input = -1;
      }
      // Bridge mode with input 1 gives -12 to 36, neither condition gives -36 to 12, and either
      // one alone gives -24 to 24; each spans 49 whole steps.
      if (ampMode == 3 && input == 1) {
        gainA.setRange(-12, 36, 49);
        gainB.setRange(-12, 36, 49);
        gainC.setRange(-12, 36, 49);
      } else if (ampMode != 3 && input != 1) {
        gainA.setRange(-36, 12, 49);
        gainB.setRange(-36, 12, 49);
        gainC.setRange(-36, 12, 49);
      } else {
        gainA.setRange(-24, 24, 49);
        gainB.setRange(-24, 24, 49);
        gainC.setRange(-24, 24, 49);
      }
      // Modes 1 and 2 show the split gain and feedback pairs, every other mode the combined items;
      // without an analog input all of them are hidden.
      if (ampMode != 2 && ampMode != 1) {
        audioChanged = gainA.setVisible(true) | changed | gainB.setVisible(false) | gainC.setVisible(false) | feedbackA.setVisible(true) | feedbackB.setVisible(false);
        lastChanged = feedbackC.setVisible(false);
      } else {
        audioChanged = gainA.setVisible(false) | changed | gainB.setVisible(true) | gainC.setVisible(true) | feedbackA.setVisible(false) | feedbackB.setVisible(true);
        lastChanged = feedbackC.setVisible(true);
      }
    } else {
      audioChanged = gainA.setVisible(false) | changed | gainB.setVisible(false) | gainC.setVisible(false) | feedbackA.setVisible(false) | feedbackB.setVisible(false);
      lastChanged = feedbackC.setVisible(false);
    }
    boolean networkChanged = audioChanged | lastChanged | ipSettings.setVisible(hasEthernetSlot((byte) 64));
    boolean groupsChanged;
    boolean lastGroupChanged;
    // Group and function items are shown only for role preset 4.
    if (rolePreset.getValue() == 4) {
      groupsChanged = networkChanged | powerGroups.setVisible(true) | muteGroups.setVisible(true) | roomFunctions.setVisible(true);
      lastGroupChanged = groupFunctions.setVisible(true);
    } else {
      groupsChanged = networkChanged | powerGroups.setVisible(false) | muteGroups.setVisible(false) | roomFunctions.setVisible(false);
      lastGroupChanged = groupFunctions.setVisible(false);
    }
    return groupsChanged | lastGroupChanged;
  }

  @Override
  public Float getGain() {
    return null;
  }

  @Override
  public List getChildren() {
    List<Pair> sections = new ArrayList<>();
    // One section pair per name from getSectionNames, rebuilt on every call so visibility is
    // always current.
    for (int i = 0; i < getSectionCount(); i++) {
      sections.add(buildSection(i));
    }
    return sections;
  }

  public float getBrightnessLevel() {
    float lower = Math.min(level1, level2);
    // The lower level is used unless in bridge mode, when level 1 is used; values are capped at
    // 255. Levels 51 and 102 outside bridge mode give 1 - 51/255 = 0.8.
    return 1.0F - Math.min(ampModeSetting.getValue() == 3 ? level1 : lower, 255.0F) / 255.0F;
  }

  @Override
  public boolean matchesScope(device2.Device2.AccessScope scopeType) {
    // APP scope requires a known firmware version below 263, WEB requires the highest check state
    // to be CHECK_DONE, KEY requires DOWNLOAD_DONE, and any other scope accepts any of the three.
    boolean client = firmwareVersionSetting.getSelectedObject() != null && ((Integer) firmwareVersionSetting.getSelectedObject()).intValue() < 263;
    Device2.CheckState maxState = checkStateMax;
    boolean server = maxState == Device2.CheckState.CHECK_DONE;
    boolean cloud = maxState == Device2.CheckState.DOWNLOAD_DONE;
    if (scopeType == device2.Device2.AccessScope.APP) {
      return client;
    }
    if (scopeType == device2.Device2.AccessScope.WEB) {
      return server;
    }
    if (scopeType == device2.Device2.AccessScope.KEY) {
      return cloud;
    }
    return cloud | client | server;
  }

  @Override
  public synchronized Device2.FirmwareInfo getFirmwareInfo() {
    return firmwareInfo;
  }

  public String getAverageLevel() {
    // The shift halves the sum, rounding down, so 70 and 73 give 71.
    int average = temperature1 + temperature2 >> 1;
    return String.format(Locale.US, "", average);
  }

  @Override
  public List getServices() {
    return null;
  }

  public final int maskTemperature(int value) {
    return value & 0x7f;
  }

  @Override
  public Boolean getDim() {
    return muteSetting.getValue() == 1;
  }

  @Override
  public synchronized void writeFile(String path, long offset, byte[] data) {
    writeStatus = Device2.MediaState.NO_RESPONSE;
    ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
    try {
      dataOut.write(3);
      dataOut.write(path.getBytes());
      dataOut.write(0);
      dataOut.write(ByteBuffer.allocate(4).putInt((int) offset).array());
      dataOut.write(data);
      sendCommand(88, dataOut.toByteArray());
      dataOut.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final String[] getSectionNames() {
    return new String[] { "Audio", "Display", "Shortcuts", "Installed options", "Network" };
  }

  @Override
  public void setFlags(int flags) {
    roomSetting.selectValue((byte) flags);
  }

  @Override
  public synchronized Device2.CheckState getDownloadState() {
    return checkStateMax;
  }

  @Override
  public synchronized void setCheckState(Device2.CheckState newState) {
    if (checkStateMax.compareTo(newState) < 0) {
      checkStateMax = newState;
    }
    checkState = newState;
  }

  // Type -128 matches any slot holding a left or right analog input
  public final boolean hasAnalogSlot(byte type) {
    for (int i = 1; i <= 2; i++) {
      byte slot = slots[i].getValue();
      if (slot == type) {
        return true;
      }
      if (type == -128 && (slot == 2 || slot == 1)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void setName(String name) {
    nicknameSetting.setText(name);
  }

  @Override
  public boolean isOnlineNow() {
    int current = state;
    if (current == 2) {
      return powerOffCommand.getValue() == 1;
    }
    return current == 1;
  }

  @Override
  public int getInputIndex() {
    return 10;
  }

  // Type -128 matches the control slot
  public final boolean hasEthernetSlot(byte type) {
    byte slot = slotEthernet.getValue();
    if (slot == type) {
      return true;
    }
    return type == -128 && slot == 64;
  }

  @Override
  public void onUpdate() {
    // Command 3 with no payload; the device's status reply on commands 2 or 3 is parsed by
    // parseMessage unless it is an echo.
    sendCommand(3, null);
  }

  @Override
  public synchronized String getArchiveLink(Device2.ServerKind type) {
    Device2.FirmwareInfo info = firmwareInfo;
    if (info != null) {
      String path = info.fileName;
      if (path != null) {
        return (type == Device2.ServerKind.TEST ? TEST_URL : BASE_URL).concat(path);
      }
    }
    return null;
  }

  public Boolean hasAlert() {
    return alert1 || alert2;
  }

  @Override
  public synchronized Device2.FileSnapshot getFileSnapshot() {
    Device2.FileSnapshot snapshot = new Device2.FileSnapshot();
    snapshot.status = fileStatus;
    snapshot.chunkSize = fileSize;
    snapshot.deviceVersion = fileVersion;
    snapshot.uploadVersion = fileName;
    snapshot.files = fileTags;
    return snapshot;
  }

  @Override
  public boolean isLocked() {
    return powered;
  }

  public boolean isModeEquals(byte mode) {
    return getModeByte() == mode;
  }

  public boolean isMuteSent() {
    return muteSent;
  }

  @Override
  public int getState() {
    return state;
  }

  public boolean hasFlagTwo() {
    return (flags & 2) != 0;
  }

  @Override
  public synchronized DelayedAction getTimer() {
    // Created on first request and reused afterwards.
    if (delayedAction == null) {
      delayedAction = new DelayedAction();
    }
    return delayedAction;
  }

  @Override
  public void onValueChanged(Setting setting, byte[] first, byte[] second) {
    if (setting != null && first != null) {
      int cmd = Packet.bytesToUnsignedShort(first[0], first[1]);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        if (cmd != 80) {
          out.write(Arrays.copyOfRange(first, 2, first.length));
          out.write(second);
          sendCommand(cmd, out.toByteArray());
        } else {
          out.write(buildPayload(0, first.length > 3 ? Packet.bytesToUnsignedShort(first[2], first[3]) : first.length > 2 ? Packet.unsignedByte(first[2]) : -1, second));
          sendCommand(cmd, out.toByteArray());
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Levels above 255 are clamped, so 300 is sent as 255, and zero or negative levels send an empty
   * payload; otherwise the level is the last of four bytes on command 16.
   */
  public void sendLevel(int level) {
    if (level > 255) {
      level = 255;
    }
    sendCommand(16, level <= 0 ? new byte[] {} : new byte[] { -1, 0, 2, (byte) level });
  }

  @Override
  public Float getPeakLevel() {
    return null;
  }

  /**
   * Routes to the display item that matches mode, as applyDisplayMode and getModeByte do.
   */
  public void setDisplayMode(byte value) {
    if (mode == 258) {
      displayModeB.chooseValue(value);
      return;
    }
    displayModeA.chooseValue(value);
  }
}
