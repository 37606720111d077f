/*
 * Holds the app's preferences in fields that are loaded from and saved to SharedPreferences. The
 * constructor sets defaults and, when a store is given, load reads it only if FORMAT_VERSION is 0,
 * otherwise keeping the defaults. Setters change the fields alone; nothing reaches the store until
 * save writes every field together with FORMAT_VERSION 0. Without a store the object keeps its
 * defaults and save returns false.
 */
package app.player.config;

import android.content.SharedPreferences;

import java.util.Set;
import java.util.UUID;

public class Settings {

    /**
     * Null when the constructor got no store; load and readPreferences must not be called in that
     * case.
     */
    public SharedPreferences preferences;
    /**
     * A random 48-bit id from resetDefaults until a stored DeviceMyID replaces it; once saved, it
     * stays the same across loads.
     */
    public long deviceId;
    /**
     * Defaults to 7; readPreferences lowers stored values above 7 to 7, while setDeviceServiceRoom
     * stores whatever value it is given.
     */
    public int deviceServiceRoom;
    public boolean volumePickerAlwaysOn;
    /**
     * Both sets stay null until loaded or set. save passes null to putStringSet, which removes the
     * key, so a later load keeps the null default.
     */
    public Set deviceList;
    public Set torleniaAccounts;
    public boolean volumeKeys;
    public boolean systemPhase;
    public boolean menuText;
    public boolean systemExitOnShutdown;
    public boolean devicesMute;
    public boolean devicesMono;
    public boolean devicesPhase;
    public int devicesFirmwareUpdater;
    public boolean libraryShowTiles;

    /**
     * resetDefaults runs even when a store is given, so every field has a value before load, and
     * keys missing from the store keep these values.
     */
    public Settings(SharedPreferences preferences) {
        this.resetDefaults();
        if (preferences != null) {
            this.preferences = preferences;
            this.load();
        }
    }

    /**
     * True only for "true" in any letter case; null and any other text give false.
     */
    public static boolean parseBoolean(String string) {
        return Boolean.parseBoolean(string);
    }

    /**
     * Returns fallback for text that is null or not a whole number.
     */
    public static int parseIntOr(String string, int fallback) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException numberFormatException) {
            return fallback;
        }
    }

    /**
     * For example ("ff", 16, 0) gives 255 and ("zz", 16, 0) gives 0.
     */
    public static int parseIntRadix(String string, int radix, int fallback) {
        try {
            return Integer.parseInt(string, radix);
        } catch (NumberFormatException numberFormatException) {
            return fallback;
        }
    }

    /**
     * Works like parseIntOr for long values, so null or "12x" give fallback.
     */
    public static long parseLongOr(String string, long fallback) {
        try {
            return Long.parseLong(string);
        } catch (NumberFormatException numberFormatException) {
            return fallback;
        }
    }

    public long getDeviceId() {
        return this.deviceId;
    }

    public Set getDeviceList() {
        return this.deviceList;
    }

    public int getDeviceServiceRoom() {
        return this.deviceServiceRoom;
    }

    public Set getTorleniaAccounts() {
        return this.torleniaAccounts;
    }

    public int getDevicesFirmwareUpdater() {
        return this.devicesFirmwareUpdater;
    }

    /**
     * Each call draws a new deviceId, so a store with a wrong or missing format version yields a
     * different id on every load until save runs.
     */
    public void resetDefaults() {
        // The mask keeps the low 48 bits, giving a value from 0 to 2^48 - 1; the bits above are
        // cleared, so the id is never negative.
        this.deviceId = UUID.randomUUID().getLeastSignificantBits() & 0xFFFFFFFFFFFFL;
        this.deviceServiceRoom = 7;
        this.volumePickerAlwaysOn = false;
        this.libraryShowTiles = true;
        this.deviceList = null;
        this.torleniaAccounts = null;
        this.volumeKeys = true;
        this.systemPhase = true;
        this.menuText = true;
        this.systemExitOnShutdown = true;
        this.devicesMute = true;
        this.devicesMono = true;
        this.devicesPhase = true;
        this.devicesFirmwareUpdater = 2;
    }

    public boolean isDevicesMono() {
        return this.devicesMono;
    }

    public boolean isDevicesMute() {
        return this.devicesMute;
    }

    public boolean isDevicesPhase() {
        return this.devicesPhase;
    }

    public boolean isLibraryShowTiles() {
        return this.libraryShowTiles;
    }

    public boolean isSystemExitOnShutdown() {
        return this.systemExitOnShutdown;
    }

    public boolean isSystemPhase() {
        return this.systemPhase;
    }

    public boolean isVolumeKeys() {
        return this.volumeKeys;
    }

    public boolean isVolumePickerAlwaysOn() {
        return this.volumePickerAlwaysOn;
    }

    /**
     * A missing FORMAT_VERSION reads as -1, so only a store written by save, which writes 0, is
     * read; any other value resets to defaults.
     */
    public final void load() {
        if (this.preferences.getInt("FORMAT_VERSION", -1) != 0) {
            this.resetDefaults();
        } else {
            this.readPreferences();
        }
    }

    /**
     * Each read passes the current field as its default, so a missing key leaves the field as it
     * was.
     */
    public final void readPreferences() {
        this.deviceId = this.preferences.getLong("DeviceMyID", this.deviceId);
        this.deviceServiceRoom = this.preferences.getInt("DeviceServiceRoom", this.deviceServiceRoom);
        if (this.deviceServiceRoom > 7) {
            this.deviceServiceRoom = 7;
        }
        this.volumePickerAlwaysOn = this.preferences.getBoolean("VolumePickerAlwaysOn", this.volumePickerAlwaysOn);
        this.libraryShowTiles = this.preferences.getBoolean("LibraryShowTiles", this.libraryShowTiles);
        // The sets returned by getStringSet must not be changed in place; copy one before editing
        // it and hand the copy to the setter.
        this.deviceList = this.preferences.getStringSet("DeviceListPrefs", this.deviceList);
        this.torleniaAccounts = this.preferences.getStringSet("TorleniaAccountsPrefs", this.torleniaAccounts);
        this.volumeKeys = this.preferences.getBoolean("VolumeKeys", this.volumeKeys);
        this.systemPhase = this.preferences.getBoolean("SystemPhase", this.systemPhase);
        this.menuText = this.preferences.getBoolean("MenuText", this.menuText);
        this.systemExitOnShutdown = this.preferences.getBoolean("SystemExitOnShutdown", this.systemExitOnShutdown);
        this.devicesMute = this.preferences.getBoolean("DevicesMute", this.devicesMute);
        this.devicesMono = this.preferences.getBoolean("DevicesMono", this.devicesMono);
        this.devicesPhase = this.preferences.getBoolean("DevicesPhase", this.devicesPhase);
        this.devicesFirmwareUpdater = this.preferences.getInt("DevicesFirmwareUpdater", this.devicesFirmwareUpdater);
    }

    /**
     * commit writes synchronously and returns whether the store accepted the changes.
     */
    public boolean save() {
        if (this.preferences == null) {
            return false;
        }
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("FORMAT_VERSION", 0);
        editor.putLong("DeviceMyID", this.deviceId);
        editor.putInt("DeviceServiceRoom", this.deviceServiceRoom);
        editor.putBoolean("VolumePickerAlwaysOn", this.volumePickerAlwaysOn);
        editor.putBoolean("LibraryShowTiles", this.libraryShowTiles);
        editor.putStringSet("DeviceListPrefs", this.deviceList);
        editor.putStringSet("TorleniaAccountsPrefs", this.torleniaAccounts);
        editor.putBoolean("VolumeKeys", this.volumeKeys);
        editor.putBoolean("SystemPhase", this.systemPhase);
        editor.putBoolean("MenuText", this.menuText);
        editor.putBoolean("SystemExitOnShutdown", this.systemExitOnShutdown);
        editor.putBoolean("DevicesMute", this.devicesMute);
        editor.putBoolean("DevicesMono", this.devicesMono);
        editor.putBoolean("DevicesPhase", this.devicesPhase);
        editor.putInt("DevicesFirmwareUpdater", this.devicesFirmwareUpdater);
        return editor.commit();
    }

    public void setTorleniaAccounts(Set torleniaAccounts) {
        this.torleniaAccounts = torleniaAccounts;
    }

    /**
     * Stores the set as given; it reaches the store only on the next save.
     */
    public void setDeviceList(Set deviceList) {
        this.deviceList = deviceList;
    }

    public void setDeviceServiceRoom(int deviceServiceRoom) {
        this.deviceServiceRoom = deviceServiceRoom;
    }

    public void setDevicesFirmwareUpdater(int devicesFirmwareUpdater) {
        this.devicesFirmwareUpdater = devicesFirmwareUpdater;
    }

    public void setDevicesMono(boolean devicesMono) {
        this.devicesMono = devicesMono;
    }

    public void setDevicesMute(boolean devicesMute) {
        this.devicesMute = devicesMute;
    }

    public void setDevicesPhase(boolean devicesPhase) {
        this.devicesPhase = devicesPhase;
    }

    public void setLibraryShowTiles(boolean libraryShowTiles) {
        this.libraryShowTiles = libraryShowTiles;
    }

    public void setSystemExitOnShutdown(boolean systemExitOnShutdown) {
        this.systemExitOnShutdown = systemExitOnShutdown;
    }

    public void setSystemPhase(boolean systemPhase) {
        this.systemPhase = systemPhase;
    }

    public void setVolumeKeys(boolean volumeKeys) {
        this.volumeKeys = volumeKeys;
    }

    public void setVolumePickerAlwaysOn(boolean volumePickerAlwaysOn) {
        this.volumePickerAlwaysOn = volumePickerAlwaysOn;
    }
}
