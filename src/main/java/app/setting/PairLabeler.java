/*
 * Finds a label for an integer in a list of (label, value) pairs, returning the first pair whose
 * value matches, or "Undefined" if none does.
 */
package app.setting;

import android.util.Pair;

import java.util.Iterator;
import java.util.List;

public class PairLabeler implements ValueLabeler {
	public List pairs;
	public int offset;
	
	public PairLabeler(List pairs, int offset) {
		this.pairs = pairs;
		this.offset = offset;
	}
	
	public PairLabeler(List pairs) {
		this(pairs, 0);
	}
	
	@Override
	public String labelFor(int value) {
		Iterator pairsIter = this.pairs.iterator();
		while (pairsIter.hasNext()) {
			Pair pair = (Pair) pairsIter.next();
			Object second = pair.second;
			
			// Matching depends on the type of the pair's value: an Integer must equal value, a
			// Byte is compared with value cut to a byte (so 255 matches Byte -1), and a Boolean
			// matches value != 0. Values of any other type never match.
			boolean matched = false;
			if (second instanceof Integer) {	
				if (((Integer)second).compareTo(value) == 0) {
					matched = true;
				}
			} else if (second instanceof Byte) {
				if (((Byte)second).compareTo((byte)value) == 0) {
					matched = true;
				}
			} else if (second instanceof Boolean) {
				if (((Boolean)second).compareTo(value != 0) == 0) {
					
					matched = true;
				}
			}
			
			if (!matched) continue;
			return (String) pair.first;
		}
		
		return "Undefined";
	}
}
