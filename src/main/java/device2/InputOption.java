/*
 * Holds one selectable input: its numeric code, display label and enabled flag, all as public
 * mutable fields.
 */
package device2;

public class InputOption {

    public String label;
    public int code;
    public boolean enabled;

    public InputOption(int code, String label, boolean enabled){
        this.code = code;
        this.label = label;
        this.enabled = enabled;
    }

    public String getLabel(){
        return label;
    }

    public int getCode(){
        return code;
    }

    public boolean isEnabled(){
        return enabled;
    }

    @Override
    public String toString() {
        // Trimming strips padding from the label for display; a null label throws
        // NullPointerException here.
        return label.trim();
    }
}
