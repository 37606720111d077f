/*
 * Selectable entry with a numeric id, a display name and an enabled flag. toString trims the name
 * and needs it to be non-null.
 */
package device2;

public class Option {
    public int index;
    public String name;
    public boolean flag;

    public Option(int index, String name, boolean flag) {
        this.index = index;
        this.name = name;
        this.flag = flag;
    }

    public String getText() {
        return this.name;
    }

    public int getId() {
        return this.index;
    }

    public boolean isEnabled() {
        return this.flag;
    }

    @Override
    public String toString() {
        return this.name.trim();
    }
}
