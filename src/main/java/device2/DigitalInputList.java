/*
 * Builds the ordered menu of routing sources for a Device3 as label and byte-code pairs. Most
 * entries are fixed, but one slot's label and code depend on the right output read through
 * ChDevice. Entries keep insertion order, which is not code order.
 */
package device2;

import android.util.Pair;

import java.util.ArrayList;

public class DigitalInputList extends ArrayList<Pair<String, Byte>> {
    public final Device3 device;
    
    public DigitalInputList(Device3 device) {
        this.device = device;
        this.add(new Pair<String,Byte>("None", (byte)0));
        this.add(new Pair<String,Byte>("Control", (byte)1));
        this.add(new Pair<String,Byte>("Streaming", (byte)2));
        this.add(new Pair<String,Byte>("Digital in 1", (byte)3));
        this.add(new Pair<String,Byte>("Digital in 2", (byte)4));
        this.add(new Pair<String,Byte>("Digital in 3", (byte)5));
        this.add(new Pair<String,Byte>("USB in 1", (byte)6));
        this.add(new Pair<String,Byte>("USB in 2", (byte)7));
        this.add(new Pair<String,Byte>("USB in 3", (byte)8));
        // Codes 16 to 18 are inserted ahead of codes 10 to 15, so an entry's position in the list
        // differs from its code. Look entries up by the byte value.
        this.add(new Pair<String,Byte>("Analog in 1", (byte)16));
        this.add(new Pair<String,Byte>("Analog in 2", (byte)17));
        this.add(new Pair<String,Byte>("Analog in 3", (byte)18));
        this.add(new Pair<String,Byte>("Sync I/O", (byte)10));
        this.add(new Pair<String,Byte>("Digital in HD 1", (byte)11));
        this.add(new Pair<String,Byte>("Digital in HD 2", (byte)12));
        this.add(new Pair<String,Byte>("Digital in HD 3", (byte)13));
        this.add(new Pair<String,Byte>("Streaming HD", (byte)14));
        this.add(new Pair<String,Byte>("Clock Sync", (byte)15));
        // Labels repeat for codes 19 and 21 and for codes 20 and 22, so a label alone does not
        // identify one entry.
        this.add(new Pair<String,Byte>("DAC out left", (byte)19));
        this.add(new Pair<String,Byte>("DAC out right", (byte)20));
        this.add(new Pair<String,Byte>("DAC out left", (byte)21));
        this.add(new Pair<String,Byte>("DAC out right", (byte)22));
        this.add(new Pair<String,Byte>("Digital out left", (byte)23));
        this.add(new Pair<String,Byte>("Digital out right", (byte)24));
        // Exactly one entry fills this slot. When the right output reads 25, it gets code 25 with
        // a formatted label. Otherwise it gets code 26, formatted when the output reads 26 and
        // plain otherwise. So with 25, no code-26 entry is added.
        if (ChDevice.outRightOf(device).getValue() == 25) {
            String template = "DAC mono left v";
            // slotIdsOf must return at least two elements, because index 1 is read.
            int[] slotFlags = ChDevice.slotIdsOf(device);
            Pair<String,Byte> pair = new Pair<String,Byte>(ChDevice.formatValueOf(device, template, slotFlags[1]), (byte)25);
            this.add(pair);
        } else {
            String label;
            byte value;
            if (ChDevice.outRightOf(device).getValue() == 26) {
                String template = "DAC mono right v";
                int[] slotFlags = ChDevice.slotIdsOf(device);
                label = ChDevice.formatValueOf(device, template, slotFlags[1]);
                value = (byte)26;
            } else {
                label = "DAC mono right";
                value = 26;
            }
            Pair<String,Byte> pair = new Pair<String,Byte>(label, Byte.valueOf(value));
            this.add(pair);
        }
        this.add(new Pair<String,Byte>("DAC mono left", (byte)27));
        this.add(new Pair<String,Byte>("DAC mono right", (byte)28));
        // The negative codes -2 and -3 come after every device source.
        this.add(new Pair<String,Byte>("Unknown", (byte)-2));
        this.add(new Pair<String,Byte>("Unsupported", (byte)-3));
    }
}
