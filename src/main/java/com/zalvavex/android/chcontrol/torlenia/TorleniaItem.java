/*
 * Holds one entry's type, title, subtitle, enabled flag and url, identified by a uuid string that
 * is either derived from type and title or random; equality and hashing rest on that uuid alone.
 */
package com.zalvavex.android.chcontrol.torlenia;

import java.util.UUID;

/**
 * TorleniaService item
 *
 */
public class TorleniaItem {

    public String uuid;
    public TorleniaManager.Type type;
    public String title;
    public String subtitle;
    public boolean enabled;
    public String url;

    public TorleniaItem(TorleniaManager.Type type) {
        // With a null title and subtitle the uuid is random.
        this(type, null, null, false);
    }

    /**
     * Initialize TorleniaService item
     *
     * @param type type
     * @param title title
     */
    public TorleniaItem(TorleniaManager.Type type, String title, boolean enabled) {
        // The subtitle is empty rather than null, so a non-null title gets the name-based uuid.
        this(type, title, "", enabled);
    }

    /**
     * Initialize TorleniaService item
     *
     * @param type       type
     * @param title      title
     * @param subtitle   subtitle
     * @param enabled    flag
     */
    public TorleniaItem(TorleniaManager.Type type, String title, String subtitle, boolean enabled) {
        // When both title and subtitle are non-null, the uuid comes from type and title with an
        // empty url, so two items of the same type and title share a uuid whatever their
        // subtitles; otherwise it is random.
        this(((title != null && subtitle != null) ? createUuid(type, title, "") : UUID.randomUUID()).toString(),
                type, title, subtitle, enabled);
    }

    public static UUID createUuid(TorleniaManager.Type type, String title, String url) {
        // Hashes the label, a colon, the title and the url as one string in the platform default
        // charset into a name-based UUID; label L, title T and url U hash the text L:TU, and the
        // same inputs always give the same uuid.
        return UUID.nameUUIDFromBytes(type.getLabel().concat(":").concat(title).concat(url).getBytes());
    }

    public TorleniaItem(String uuid, TorleniaManager.Type type, String title,
                String subtitle, boolean enabled) {
        // The uuid is used as given, and url starts out null.
        this.uuid = uuid;
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.url = null;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return item's (process) uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @return service type
     */
    public TorleniaManager.Type getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Also resets the subtitle to empty; the uuid is not recomputed when the title changes.
     */
    public void setTitle(String title) {
        setTitleAndSubtitle(title, "");
    }

    public void setTitleAndSubtitle(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        // uuid must not be null here, and objects of different runtime classes are never equal.
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        TorleniaItem that = (TorleniaItem) o;

        return uuid.equals(that.uuid);

    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
