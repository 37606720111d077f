/*
 * Builds a list of feature labels with byte codes for a DeviceSettings3. Codes 0 to 9 are fixed,
 * and the colour and brightness tail depends on the model number.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class FeatureList extends ArrayList<Pair<String, Byte>> {
    public final DeviceSettings3 settings;
    
    public FeatureList(DeviceSettings3 settings) {
        this.settings = settings;
        this.add(new Pair<String,Byte>("None", (byte)0));
        this.add(new Pair<String,Byte>("Rew/FF", (byte)1));
        this.add(new Pair<String,Byte>("Mute", (byte)2));
        this.add(new Pair<String,Byte>("Phase polarity", (byte)3));
        this.add(new Pair<String,Byte>("Clock source", (byte)4));
        this.add(new Pair<String,Byte>("Disc layer", (byte)5));
        this.add(new Pair<String,Byte>("Repeat mode", (byte)6));
        this.add(new Pair<String,Byte>("Time info", (byte)7));
        this.add(new Pair<String,Byte>("Display mode", (byte)8));
        this.add(new Pair<String,Byte>("LED on/off", (byte)9));
        // Models up to 258 get four separate entries, codes 10 to 13, for 14 entries in all. From
        // 259 up, a single "Color" entry reusing code 11 gives 11 entries.
        if (DeviceSettings3.getModel(settings) <= 258) {
            this.add(new Pair<String,Byte>("Brightness CD", (byte)10));
            this.add(new Pair<String,Byte>("Color CD", (byte)11));
            this.add(new Pair<String,Byte>("Brightness SACD", (byte)12));
            this.add(new Pair<String,Byte>("Color SACD", (byte)13));
            // The early return keeps the combined "Color" entry from also being appended.
            return;
        }
        this.add(new Pair<String,Byte>("Color", (byte)11));
    }
}
