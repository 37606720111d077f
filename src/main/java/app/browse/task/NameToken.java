/*
 * Wraps a single name, and splits comma-separated text into trimmed tokens.
 */
package app.browse.task;

import java.util.ArrayList;
import java.util.List;

public class NameToken {
	
public final String name;
	
	public NameToken(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public String toString() {
		return name;
	}
	
	public static NameToken[] parse(String nameList)
	{
		if(nameList == null || nameList.length() == 0) {
			return new NameToken[]{};
		} else {
			List list = new ArrayList();
			
			// String.split drops trailing empty strings, so "a, b," gives a and b, while "a,,b"
			// keeps an empty middle token.
			String[] names = nameList.split(",");
			
			for (String name : names) {
				list.add(new NameToken(name.trim()));
			}
			return (NameToken[]) list.toArray(new NameToken[list.size()]);
		}
		
	}

}
