package device2;

import android.os.Parcelable;
import app.image.DelayedAction;
import app.setting.ChoiceSetting;
import app.setting.ColorSetting;
import app.setting.FlagsSettingsItem;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.setting.TextSettingsItem;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;
import app.state.Device2;
import app.text.Version;
import com.zalvavex.android.chcontrol.upnp.UpnpManager;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ContentStream
        implements DeviceSettings2, ExtendedDevice, RoutingSettings, Setting.ValueListener, Device2
{
    public static final String TAG = "n.o";
    // Firmware update server locations
    public static String FIRMWARE_BASE_URL = "https://firmware.service.example/images/firmwares/i1/";
    /**
     * Built once when the class loads, so assigning FIRMWARE_BASE_URL later does not change it. It
     * stays the original base path with test/ appended, and must be assigned separately if the
     * base changes.
     */
    public static String FIRMWARE_TEST_URL = FIRMWARE_BASE_URL + "test/";
    /**
     * These static strings are not final, so any code can replace them at run time. Readers see
     * whatever value was assigned last.
     */
    public static String LATEST_VERSION_FILE = "i1_latest.txt";
    public static String FIRMWARE_FILE_PATTERN = "i1_*.*";
    public int count;
    public String albumName;
    public int channelCount;
    public int index;
    public String label;
    public int retryCount;
    public String firmwareVersion;
    public String host;
    public String hostName;
    public DelayedAction configStore;
    public Parcelable parcelState;
    public Date lastUpdate;
    public Date createdAt;
    public Device2.FirmwareInfo deviceInfo;
    public Version limitMin;
    public Version limitMax;
    public List entries;
    public int bandCount;
    public int maximumValue;
    /**
     * Each new instance starts with its firmware state machine at FW_SM_IDLE.
     */
    public Device2.FirmwareState firmwareState = Device2.FirmwareState.FW_SM_IDLE;
    /**
     * Has no initializer of its own. It receives IDLE from the chained assignment in the
     * checkState initializer below. An initializer added here would run first and then be
     * overwritten by that assignment.
     */
    public Device2.CheckState currentState;
    // Both check states start out idle
    public Device2.CheckState checkState = currentState = Device2.CheckState.IDLE;
    public Device2.MediaState mediaState;
    public Device2.MediaState previousMediaState;
    public long connectedSince;
    public long endTimeMillis;
    public Device2.MediaState pendingRequest;
    public Device2.MediaState lastResponseKind;
    public Device2.MediaState lastResponse;
    /**
     * Final with no initializer here, so every constructor must assign it exactly once. After that
     * the reference cannot be replaced, though the map's contents can still change.
     */
    public final Map pendingRequests;
    public String[] inputNames;
    public String[] clockSourceNames;
    public String[] audioNames;
    public String[] outputNames;
    public String[] modeNames;
    public String[] filterNames;
    public Random random;
    public DataListener listener;
    public DataSource dataSource;
    public int bootCount;
    public int defaultMode;
    public boolean ready;
    public boolean dirty;
    public boolean locked;
    public Date lastCheckTime;
    public int backoffTimer;
    public int attempts;
    public int pendingResponse;
    public Date startDate;
    public int lastResponseCode;
    public boolean connected;
    public int sessionId;
    public int mode;
    public int displayIndex;
    public int firmwareSize;
    /**
     * Stored as a byte, so it holds only -128 to 127. A larger int must be cast to fit, and the
     * cast keeps only the low 8 bits.
     */
    public byte channelMode;
    public int statusCode;
    public int lastStatusCode;
    public int protocolMode;
    public int channelSetting;
    public int state;
    public int maxSegmentSize;
    public boolean reboot;
    public boolean factoryReset;
    public float gainDb;
    public boolean dimmed;
    public boolean modeFlag;
    public Response activeSegment;
    public boolean factoryResetDone;
    public boolean ifmOld;
    public ChoiceSetting mainChoice;
    public ChoiceSetting clockSetting;
    public ToggleSetting lockControl;
    public ChoiceSetting filterTypeControl;
    public ToggleSetting displayPowerControl;
    public ChoiceSetting gainControl;
    public ChoiceSetting balanceControl;
    public ChoiceSetting bassControl;
    public ChoiceSetting inputChoice;
    public ChoiceSetting outputChoice;
    public ChoiceSetting modeChoice;
    public ChoiceSetting[] channelChoices;
    public ChoiceSetting[] bandChoices;
    public ChoiceSetting sourceChoice;
    public ColorSetting analogColorControl;
    public ValueSettingsItem rateControl;
    public ToggleSetting controllerControl;
    public ToggleSetting limitStandbyAnalog;
    public ValueSettingsItem heaterCommand;
    public SeekBarSettingsItem brightnessRequest;
    public SeekBarSettingsItem auxControl;
    public SeekBarSettingsItem humidityChannel;
    public SeekBarSettingsItem delayControl;
    public SeekBarSettingsItem balanceSlider;
    public SeekBarSettingsItem trimSlider;
    public ValueSettingsItem dimmerCommand;
    public ColorSetting digitalColorControl;
    public ValueSettingsItem offsetControl;
    public ValueSettingsItem relayCommand;
    public ValueSettingsItem ipAddressControl;
    public ValueSettingsItem groupFunctions;
    public ValueSettingsItem durationControl;
    public ValueSettingsItem blindCommand;
    public ValueSettingsItem[] valueItems;
    public ValueSettingsItem channelValue;
    public ValueSettingsItem serialNumberValue;
    public ChoiceSetting phaseChoice;
    public ChoiceSetting rangeChoice;
    public ChoiceSetting displayChoice;
    public ValueSettingsItem versionValue;
    public TextSettingsItem dspTexts;
    public ChoiceSetting sampleRateChoice;
    public ValueSettingsItem uptimeValue;
    public ValueSettingsItem temperatureValue;
    public FlagsSettingsItem counterFlags;
    public FlagsSettingsItem errorFlags;
    public FlagsSettingsItem statusFlags;
    public FlagsSettingsItem optionFlags;
    public ColorSetting ledColorControl;
    public ColorSetting accentColorControl;
    public UpnpManager upnpService;
}
