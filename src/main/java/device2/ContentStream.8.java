package device2;

import android.os.Parcelable;
import android.util.Pair;

import app.image.DelayedAction;
import app.network2.Packet;
import app.setting.BooleanSettingsItem;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentStream implements DeviceSettings2, ExtendedDevice, RoutingSettings, Setting.ValueListener, Device2 {
    public static final String DEVICE_TAG = "ContentStream";
    public static String DEFAULT_NAME;
    public static String SERIAL_NUMBER;
    public static String USER_LABEL;
    public boolean mBoolean;
    public Device2.CheckState mCheckState;
    /**
     * Both check states start as IDLE through the chained assignment.
     */
    public Device2.CheckState mDeviceState = mCheckState = Device2.CheckState.IDLE;
    public int mState;
    public int mInt;
    public int mInt2;
    public int mInt3;
    public int mInt4;
    public int mInt5;
    public int mInt6;
    public FirmwareInfo mFirmwareInfo;
    public String mHost;
    public String mLabel;
    public int mChannelCount;
    public int mFirmwareSize;
    public int mProtocolVersion;
    public int mOnlineMode;
    public UpnpManager mBundleC;
    public Date mDate;
    public DelayedAction mDelayedAction;
    public boolean mBoolean2;
    public boolean mConnectStatus;
    public int mCount;
    public int mIndex;
    public Parcelable mParcelable;
    public int mCount2;
    public String[] mInputNames;
    public String[] mDisplayNames;
    public String[] mFilePaths;
    public String[] mAudioNames;
    public List mList;
    public Version mVersion;
    public Version mVersion2;
    public MediaState mMediaState2;
    public MediaState mMediaState3;
    public long mLong;
    public MediaState mMediaState;
    public int mIndex2;
    public int mIndex3;
    public float mFloat;
    public ElementGroup mElementGroup;
    public boolean mBoolean3;
    public boolean mBoolean4;
    public boolean mBoolean5;
    public Date mDate2;
    public DataListener mDataListener;
    public Handler mHandler;
    public ValueSettingsItem mValueSettingsItem;
    public ChoiceSetting mChoiceSetting;
    public SeekBarSettingsItem mSeekBarSettingsItem3;
    public SeekBarSettingsItem mSeekBarSettingsItem4;
    public TextSettingsItem mTextSettingsItem2;
    public ChoiceSetting mChoiceSetting2;
    public FlagsSettingsItem mFlagsSettingsItem;
    public ToggleSetting mToggleSetting;
    public ValueSettingsItem mValueSettingsItem2;
    public ColorSetting mColorSetting;
    public ColorSetting mColorSetting2;
    public ColorSetting mColorSetting3;
    public ColorSetting mColorSetting4;
    public ColorSetting mColorSetting5;
    public ColorSetting mColorSetting6;
    public ValueSettingsItem mValueSettingsItem3;
    public ToggleSetting mToggleSetting3;
    public ValueSettingsItem mValueSettingsItem4;
    public ValueSettingsItem mValueSettingsItem5;
    public ValueSettingsItem mValueSettingsItem6;
    public ValueSettingsItem mValueSettingsItem7;
    public ValueSettingsItem mValueSettingsItem8;
    public ValueSettingsItem mValueSettingsItem9;
    public ToggleSetting mToggleSetting4;
    public ChoiceSetting mChoiceSetting3;

    public String getFormatLabel2() {
        String formatText = null;
        // From protocol 260 on, a label is produced only while not connected and with mState at
        // 18; any flag value not matched below leaves the result null.
        if (mProtocolVersion >= 260) {
            if (!mConnectStatus && mState == 18) {
                if (Flags.isCategoryHigh(mInt)) {
                    int flags = Flags.applyStatusMask(mInt);
                    if (flags == Flags.StatusFlags.ext128Two) {
                        formatText = "44.1 kHz";
                    } else if (flags == Flags.StatusFlags.ext64Two) {
                        formatText = "48 kHz";
                    } else if (flags == Flags.StatusFlags.ext128Three) {
                        formatText = "88.2 kHz";
                    } else if (flags == Flags.StatusFlags.ext64Three) {
                        formatText = "96 kHz";
                    } else if (flags == Flags.StatusFlags.ext128Four) {
                        formatText = "176.4 kHz";
                    } else if (flags == Flags.StatusFlags.ext64Four) {
                        formatText = "192 kHz";
                    } else if (flags == Flags.StatusFlags.ext128Five) {
                        formatText = "352.8 kHz";
                    } else if (flags == Flags.StatusFlags.ext64Five) {
                        formatText = "384 kHz";
                    } else if (flags == Flags.StatusFlags.ext128Six) {
                        formatText = "705.6 kHz";
                    } else if (flags == Flags.StatusFlags.ext64Six) {
                        formatText = "768 kHz";
                    }
                } else if (Flags.isCategoryZero(mInt)) {
                    if (Flags.isFourthOrFifthType(mInt)) {
                        formatText = "1x";
                    } else if (Flags.isFirstType(mInt)) {
                        formatText = "2x";
                    } else if (Flags.isSecondType(mInt)) {
                        formatText = "4x";
                    } else if (Flags.isThirdType(mInt)) {
                        formatText = "8x";
                    }
                }
            }
        } else if (!mConnectStatus) {
            // Older protocols take the label from mFilePaths, so mState must be a valid index into
            // that array here.
            formatText = mFilePaths[mState];
        }
        return formatText;
    }

    @Override
    public void restoreState(Parcelable state) {
        mParcelable = state;
    }

    @Override
    public boolean setAddress(InetAddress address) {
        boolean result = false;
        if (!getInetAddress().equals(address)) {
            result = true;
            List<Pair<?, Byte>> values = new ArrayList<>();
            values.add(new Pair<>(address, (byte) 0));
            mValueSettingsItem2.setValues(values);
        }
        return result;
    }

    public String getStatusText() {
        return String.format(Locale.US, "GFB: %s", mSeekBarSettingsItem4.getDisplayText());
    }

    @Override
    public synchronized DiscInfo getSnapshot() {
        DiscInfo snapshot = new DiscInfo();
        snapshot.state = mMediaState;
        snapshot.channelCount = mChannelCount;
        snapshot.firmwareSize = mFirmwareSize;
        snapshot.label = mLabel;
        return snapshot;
    }

    @Override
    public void onReset() {

    }

    public String getTemperatureText() {
        // Averages the two readings with an arithmetic shift, which rounds toward negative
        // infinity: 41 and 44 give 42, while -3 and 0 give -2.
        return String.format(Locale.US, "%d°C", (mIndex2 + mIndex3) >> 1);
    }

    @Override
    public synchronized String getSessionToken() {
        return USER_LABEL;
    }

    @Override
    public int getIndex() {
        return mCount;
    }

    public String getGainText() {
        String gainText = null;
        if (mElementGroup == null) {
            return gainText;
        }
        if (!mElementGroup.isActive()) {
            return gainText;
        }
        // Item 2 must be a ChoiceSetting or this cast throws. Values 2 and 3 show decibels, 4
        // shows BYPASS, and any other value gives null.
        ChoiceSetting volumeConfig = (ChoiceSetting) mElementGroup.getItem(2);
        if (volumeConfig == null) {
            return gainText;
        }
        if (volumeConfig.getValue() == 2 || volumeConfig.getValue() == 3) {
            gainText = formatDecibels(mFloat);
        } else if (volumeConfig.getValue() == 4) {
            gainText = "BYPASS";
        }
        return gainText;
    }

    @Override
    public Float getBalance() {
        return -96.0F;
    }

    @Override
    public List getChildren() {
        List children = new ArrayList<>();
        for (int i = 0; i < getTitleCount(); i++) {
            children.add(getInfoPair(i));
        }
        return children;
    }

    @Override
    public boolean matchesScope(DeviceTypes.AccessScope scope) {
        // Selected values other than 256 and below 515 count as this scope. Value 515 passes
        // neither this test nor isNewFirmware.
        boolean isPeriod = (mValueSettingsItem.getSelectedObject() != null) && (Integer) mValueSettingsItem.getSelectedObject() != 256 && (Integer) mValueSettingsItem.getSelectedObject() < 515;
        boolean isClaimed = mDeviceState == CheckState.CHECK_DONE;
        boolean isProduct = mDeviceState == CheckState.DOWNLOAD_DONE;

        if (scope == DeviceTypes.AccessScope.APP) {
            return isPeriod;
        }
        else if (scope == DeviceTypes.AccessScope.WEB) {
            return isClaimed;
        }
        else if (scope == DeviceTypes.AccessScope.KEY) {
            return isProduct;
        }

        // An unlisted scope matches when any of the three conditions holds.
        return (isPeriod | isClaimed) | isProduct;
    }

    @Override
    public synchronized FirmwareInfo getDeviceInfo() {
        return mFirmwareInfo;
    }

    @Override
    public List getServices() {
        return null;
    }

    @Override
    public void setAvailable(boolean enabled) {
        // The manager is rebuilt only in mode 0 and only when selectValue returns true. It keeps
        // the previous entries and params, so mBundleC must already be set.
        if ((mOnlineMode == 0) && mToggleSetting4.selectValue(enabled ? (byte) 1 : (byte) 0)) {
            mBundleC = new UpnpManager(this, isEnabledNow(), mBundleC.getEntries(), mBundleC.getParams());
        }
    }

    @Override
    public Boolean getDim() {
        return mChoiceSetting.getValue() == 1;
    }

    @Override
    public synchronized void sendCommand(String stateCommand, long parameter, byte[] args) {
        // The state stays NO_RESPONSE until something else replaces it after this command is sent.
        mMediaState = Device2.MediaState.NO_RESPONSE;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Layout: byte 3, the command bytes in the platform charset, a zero terminator, the
            // parameter as 4 big-endian bytes, then args. For "ab", 1 and an empty array this
            // gives 03 61 62 00 00 00 00 01.
            stream.write(3);
            stream.write(stateCommand.getBytes());
            stream.write(0);
            // Only the low 32 bits of the parameter are sent.
            stream.write(ByteBuffer.allocate(4).putInt((int) parameter).array());
            // args must not be null; an empty array adds nothing.
            stream.write(args);
            notifyListener(88, stream.toByteArray());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isNewFirmware() {
        // 516 and above counts as new firmware.
        return (mValueSettingsItem.getSelectedObject() != null) && (Integer) mValueSettingsItem.getSelectedObject() >= 516;
    }

    @Override
    public void setFlags(int flags) {
        mChoiceSetting2.selectValue((byte) flags);
    }

    @Override
    public synchronized void advanceState(CheckState state) {
        // Enum order makes mDeviceState a high-water mark that never moves back. mCheckState
        // always holds the latest state.
        if (mDeviceState.compareTo(state) < 0) {
            mDeviceState = state;
        }
        mCheckState = state;
    }

    @Override
    public void setName(String name) {
        mTextSettingsItem2.setText(name);
    }

    @Override
    public boolean isOnlineNow() {
        // Mode 2 defers to the choice setting, mode 1 is always online, and every other mode is
        // offline.
        if (mOnlineMode == 2) {
            return mChoiceSetting3.getValue() == 1;
        }

        return mOnlineMode == 1;
    }

    @Override
    public int getInputIndex() {
        return 30;
    }

    @Override
    public void onUpdate() {
        Date currentTime = new Date();
        // Skip the request if the last one was sent less than five seconds ago
        if (mDate2 != null && mDate2.getTime() + 5000L >= currentTime.getTime()) {
            return;
        }
        notifyListener(3, null);
        // The time is stamped only when a request goes out, so skipped calls do not extend the
        // wait. A call exactly 5000 ms later is still skipped.
        mDate2 = new Date();
    }

    @Override
    public synchronized String getUrl(ServerKind kind) {
        // Without firmware info or a firmware name there is no URL.
        if (mFirmwareInfo == null || mFirmwareInfo.name == null) return null;
        String token = (kind == ServerKind.TEST) ? SERIAL_NUMBER : DEFAULT_NAME;
        return token + mFirmwareInfo.name;
    }

    @Override
    public synchronized FileSnapshot getDetails() {
        FileSnapshot snapshot = new FileSnapshot();
        snapshot.lastResponse = mMediaState2;
        snapshot.endTimeMillis = mLong;
        snapshot.limitMin = mVersion2;
        snapshot.limitMax = mVersion;
        snapshot.entries = mList;
        return snapshot;
    }

    @Override
    public boolean isLocked() {
        return mBoolean2;
    }

    @Override
    public void setInputSource(int index) {
        ElementGroup group = findFrameById(index);
        // Nothing is sent for an unknown or inactive group, or for the group that is already
        // current.
        if (group != null && group.isActive() && !group.equals(mElementGroup)) {
            sendSelect(group);
        }
    }

    @Override
    public int getInputSource() {
        return mFlagsSettingsItem.getSelectedByte();
    }

    @Override
    public void setEnabled(boolean value) {
        // Only mode 0 accepts local changes.
        if (mOnlineMode == 0) {
            mToggleSetting3.selectValue(value ? (byte) 1 : (byte) 0);
        }
    }

    @Override
    public int getState() {
        return mOnlineMode;
    }

    public Boolean getMuted() {
        if (mElementGroup == null) {
            return null;
        }
        if (!mElementGroup.isActive()) {
            return null;
        }
        ChoiceSetting volumeConfig = (ChoiceSetting) mElementGroup.getItem(2);
        if (volumeConfig == null) {
            return null;
        }
        // Values 2 to 4 report the inverse of mBoolean4; any other value gives null.
        if (volumeConfig.getValue() == 2 || volumeConfig.getValue() == 3 || volumeConfig.getValue() == 4) {
            return !mBoolean4;
        }
        return null;
    }

    @Override
    public synchronized DelayedAction getConfig() {
        if (mDelayedAction == null) {
            mDelayedAction = new DelayedAction();
        }
        return mDelayedAction;
    }

    @Override
    public void onValueChanged(Setting setting, byte[] param, byte[] data) {
        if (setting == null || param == null) {
            return;
        }
        // The first two bytes give the code, so param needs at least two bytes.
        int code = Packet.bytesToUnsignedShort(param[0], param[1]);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            switch (code) {
                case 80:
                    // The frame id is taken from bytes 2 and 3 as an unsigned short when both
                    // exist, from byte 2 alone when param has exactly three bytes, and is -1
                    // otherwise.
                    stream.write(buildFrame(0, param.length > 3 ? Packet.bytesToUnsignedShort(param[2], param[3]) : param.length > 2 ? Packet.unsignedByte(param[2]) : -1, data));
                    notifyListener(code, stream.toByteArray());
                    break;
                case 65535:
                    // The third byte selects which toggle the update is for
                    boolean updated = false;
                    // Any other third-byte value leaves updated false, and nothing is forwarded.
                    switch (Packet.unsignedByte(param[2])) {
                        case 0:
                            updated = mToggleSetting3.updateFrom(data);
                            break;
                        case 1:
                            updated = mToggleSetting4.updateFrom(data);
                            if (updated) {
                                // The manager is rebuilt from the new toggle value, keeping its
                                // entries and params.
                                mBundleC = new UpnpManager(this, isEnabledNow(), mBundleC.getEntries(), mBundleC.getParams());
                            }
                            break;
                    }
                    if (updated) {
                        stream.write(Arrays.copyOfRange(param, 2, param.length));
                        if (data != null) {
                            stream.write(data);
                        }
                        notifyListener(code, stream.toByteArray());
                    }
                    break;
                default:
                    // The code bytes are dropped; the rest of param and then data are forwarded.
                    stream.write(Arrays.copyOfRange(param, 2, param.length));
                    if (data != null) {
                        stream.write(data);
                    }
                    notifyListener(code, stream.toByteArray());
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        }

        try {
            // Closing a ByteArrayOutputStream has no effect, so this is done once on every path.
            stream.close();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Float getGain() {
        if (isSecondaryActive()) {
            return mFloat;
        }

        return null;
    }

    @Override
    public boolean isEnabledNow() {
        return mToggleSetting4.getValue() == 1;
    }

    /**
     * A boolean root setting plus child settings keyed by index. Child visibility follows the
     * root's checked and visible state.
     */
    public static class ElementGroup {
        public int order;
        /**
         * Insertion order is kept; re-adding an index replaces its setting but keeps its original
         * position.
         */
        public final Map items = new LinkedHashMap();
        public final BooleanSettingsItem root;

        public DeviceTypes.SignalType type;

        public ElementGroup(Setting setting, DeviceTypes.SignalType signalType) {
            // Only a BooleanSettingsItem can be the root, because its checked and visible state
            // drives the children.
            if (!(setting instanceof BooleanSettingsItem)) {
                throw new IllegalArgumentException();
            }
            this.root = (BooleanSettingsItem) setting;
            this.type = signalType;
        }

        public ElementGroup(Setting setting) {
            this(setting, DeviceTypes.SignalType.NONE);
        }

        public Setting getItem(int index) {
            return (Setting) items.get(index);
        }

        public void addItem(int index, Setting setting) {
            // Null children are rejected so that toArray and updateChildren never meet a null.
            if (setting == null) {
                throw new IllegalArgumentException();
            }
            items.put(index, setting);
        }

        // The root setting comes first, followed by the items in insertion order
        public Setting[] toArray() {
            // One slot more than the children, for the root.
            Setting[] settings = new Setting[items.size() + 1];
            settings[0] = root;
            int i = 1;
            for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
                settings[i] = (Setting) iterator.next();
                i += 1;
            }
            return settings;
        }

        public String getName4() {
            return root.getName();
        }

        public void setName2(String name) {
            root.setName(name);
        }

        public int getOrder() {
            return order;
        }

        public ElementGroup setOrder(int order) {
            this.order = order;
            return this;
        }

        public boolean isActive() {
            return isEnabled() && isShown();
        }

        public boolean isEnabled() {
            return root.isChecked();
        }

        public boolean isShown() {
            return root.isVisible();
        }

        public boolean setValue(boolean enabled) {
            boolean update = root.setChecked(enabled);
            // The non-short-circuit | makes updateChildren run even when the root reports a
            // change. Children are visible only while the group is enabled and shown.
            return update | updateChildren(enabled && isShown());
        }

        public void applyListener(Setting.ValueListener listener) {
            root.setListener(listener);
            for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
                ((Setting) iterator.next()).setListener(listener);
            }
        }

        public boolean refresh(boolean flag) {
            boolean update = root.setVisible(flag);
            // Children become visible only when the root is checked and the flag is set; the |
            // again ensures they are always updated.
            return update | updateChildren(isEnabled() && flag);
        }

        public final boolean updateChildren(boolean flag) {
            boolean update = false;
            // |= visits every child and reports whether any of them changed.
            for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
                update |= ((Setting) iterator.next()).setVisible(flag);
            }
            return update;
        }

        public boolean refreshIfVisible(boolean flag) {
            // A hidden root is left as it is and reports no change.
            if (root.isVisible()) {
                return refresh(flag);
            }
            return false;
        }
    }
}
