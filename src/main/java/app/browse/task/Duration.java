/*
 * Holds a length of time as a millisecond count. Text is parsed in UTC as a time on the epoch
 * date, so the resulting instant equals the duration. It is printed back either through Joda
 * patterns in UTC or, for toString, from hand-built fields.
 */
package app.browse.task;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * A duration held in milliseconds, parsed from and printed as text in UTC.
 */
public class Duration 
{
	/**
	 * Alternative patterns tried by PARSER. One date pattern is included, which yields the millis
	 * of that UTC midnight; for example, "1970-01-02" gives 86400000.
	 */
	public static DateTimeParser[] PARSERS = { 
	        DateTimeFormat.forPattern("HHH:mm:ss.SSS").getParser(),
	        DateTimeFormat.forPattern("HHH:mm:ss.SSSSSS").getParser(),
	        DateTimeFormat.forPattern("HHH:mm:ss").getParser(),
	    	DateTimeFormat.forPattern("HH:mm:ss.SSS").getParser(),
	        DateTimeFormat.forPattern("HH:mm:ss.SSSSSS").getParser(),
	        DateTimeFormat.forPattern("HH:mm:ss").getParser(),
	    	DateTimeFormat.forPattern("mm:ss.SSS").getParser(),
	        DateTimeFormat.forPattern("mm:ss.SSSSSS").getParser(),
	        DateTimeFormat.forPattern("mm:ss").getParser(),
	    	DateTimeFormat.forPattern("ss.SSS").getParser(),
	        DateTimeFormat.forPattern("ss.SSSSSS").getParser(),
	        DateTimeFormat.forPattern("ss").getParser(),
	        DateTimeFormat.forPattern("yyyy-MM-dd").getParser()
	};   
	

	/**
	 * A null printer makes this formatter parse-only; the code here uses it only for parsing.
	 */
	public static DateTimeFormatter PARSER = new DateTimeFormatterBuilder().append( null, PARSERS ).toFormatter();
	

	public static DateTimeFormatter FORMAT_HMS_MILLIS = DateTimeFormat.forPattern("HH:mm:ss.SSS");
	public static DateTimeFormatter FORMAT_HMS = DateTimeFormat.forPattern("HH:mm:ss");
	public static DateTimeFormatter FORMAT_H_MM_SS = DateTimeFormat.forPattern("H:mm:ss");

	public long millis = 0L;
		
	/**
	 * A convertor from the string, to correctly deal with the possible
	 * formats in which Duration can be provided (with/without milliseconds 
	 * with/without hours) we use an automated list of patterns using joda library.
	 */
	public static Duration parse(String text) 
	{	
		Duration answer = new Duration();

		if(text != null) {

			// For example, "01:02:03" parses to 3723000 millis. Text matching no pattern makes
			// Joda throw IllegalArgumentException, which is not caught here.
			DateTime date = PARSER.withZoneUTC().parseDateTime( text );
			answer.millis = date.getMillis();
		}

		return answer;

	}
		
	public long getHours() 
	{
		return this.millis/(1000*60*60);
	}

	public long getMillis2() {
		return this.millis;
	}
	
	public int getSeconds() 
	{	
		// Returns whole minutes modulo 60; for example, 3723000 millis gives 62 % 60 = 2.
		return (int) (this.getTotalMinutes() % 60);
	}
	
	public long getTotalMinutes() {
		return this.millis/(1000*60);
	}
	
	public int getMinutes() 
	{	
		// Returns whole seconds modulo 60; for example, 3723000 millis gives 3723 % 60 = 3.
		return (int) (this.getTotalSeconds() % 60);
	}
	
	public long getTotalSeconds() {
		return this.millis/1000;
	}

	public int getYear2() 
	{
		DateTime date = new DateTime(millis).withZone(DateTimeZone.UTC);

		return date.getYear();
	}
	
	public Duration setMillis(Long millis) {
		if(millis == null) {
			this.millis = 0L;
		} else {
			this.millis = millis;
		}
		return this;
	}
	
	public Duration setSeconds(Long seconds) {
		if(seconds == null) {
			this.millis = 0L;
		} else {
			// For example, 90 seconds stores 90000; null stores zero, as in setMillis.
			this.millis = (seconds * 1000L);
		}
		return this;
	}
	
	public String format() {
		return this.formatWithStyle(3);
	}
	
	public String formatWithStyle(int style) {
		switch(style) {
			case 1:  return "" + FORMAT_HMS.withZoneUTC().print(this.millis);
			case 2:  return "" +FORMAT_H_MM_SS.withZoneUTC().print(this.millis);
			case 3: return "" + FORMAT_HMS_MILLIS.withZoneUTC().print(this.millis);
			// Any style other than 1 to 3 prints hours only when nonzero, then getSeconds and
			// getMinutes each padded to two digits. For example, 3723000 gives 1:02:03 and 63000
			// gives 1:03.
			default:
				String answer;
				if(getHours() > 0) {
					answer = getHours() + ":";
					if(String.valueOf(getSeconds()).length() <2) {
						answer += "0";
					}
					answer +=getSeconds() + ":";
				} else {
					answer = getSeconds() + ":";
				}
				if(String.valueOf(getMinutes()).length() < 2) {
					answer += "0";
				}
				answer += getMinutes();
				
				return answer;
		}
	}
	
	public String toString() {
		return this.formatWithStyle(0);
	}

}
