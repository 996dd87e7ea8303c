/*
 * Holds one video frame's header fields and payload bytes while QuavoraNetService assembles them,
 * and turns packed date and time integers into a Date.
 */
package kr.co.quavora.android;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class QuavoraVideoFrame {
	public int size;
	public int types;
	public int chanId;
	public int flags;
	public int timestamp;
	public int time;
	public int date;
	public int reqId;
	public ByteArrayOutputStream data;

	public QuavoraVideoFrame() {
		size = 0;
		types = 0;
		// -1 marks a frame whose header fields are not yet read.
		chanId = -1;
		timestamp = 0;
		time = 0;
		date = 0;
		reqId = 0;

		data = new ByteArrayOutputStream();
	}

	/**
	 * Appends t to d's digits, left-padded with zeros to six digits, and parses the result as
	 * yyyyMMddHHmmss; t of 93005 adds 093005, and t of 0 adds 000000. Unparseable input gives the
	 * current time.
	 */
	public static Date toDate(int d, int t) {
		Date ts;
		try {
			String str = d + "";
			for (int pad = 100000; pad > t && pad > 1; pad /= 10) {
				str += "0";
			}
			str += t;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			ts = formatter.parse(str);
		} catch (ParseException pe) {
			ts = new Date();
		}
		return ts;
	}

	public Date getTimeStamp() {
		return toDate(date, time);
	}

	/**
	 * A frame whose size is still 0 never counts as complete.
	 */
	boolean isCompleted() {
		return (size > 0 && data.size() >= size);
	}

	public String toString() {
		return "CHID:" + chanId + ", flags:" + flags + ", size:" + size;
	}
}
