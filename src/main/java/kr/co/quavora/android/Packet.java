/*
 * Holds one packet's channel id, header fields and a payload stream that fills up until it reaches
 * the declared size, which isComplete reports. The separate integer date and time fields are
 * combined into a Date by parseDate.
 */
package kr.co.quavora.android;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Packet
{
  public int chid = -1;
  public int timestamp = 0;
  public int size = 0;
  public int flags;
  public ByteArrayOutputStream data = new ByteArrayOutputStream();
  public int time = 0;
  public int date = 0;
  public int type = 0;
  public int sequence = 0;
  public int frameFlags = 0;

  // date is the leading part of the timestamp, time is HHmmss
  public static Date parseDate(int date, int time)
  {
    Date point;
    try
    {
      String strDate = date+"";
      // Splits the HHmmss integer into parts and zero-pads each to two digits, so 93005 gives 9,
      // 30, 5 and the suffix "093005".
      int hours = time/10000;
      int minutes = time%10000/100;
      int seconds = time%100;

      if(hours<10) strDate += "0";
      strDate += hours;
      if(minutes<10) strDate += "0";
      strDate += minutes;
      if(seconds<10) strDate += "0";
      strDate += seconds;
      
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
      point = df.parse(strDate);
    }
    catch(ParseException e)
    {
      // If the text does not parse, the current time is returned instead of null.
      point = new Date();
    }
    
    return point;
  }

  public Date getDate()
  {
    return parseDate(this.date, this.time);
  }

  boolean isComplete()
  {
    // A size of zero or less means the expected length is unknown, so this is false even when
    // bytes have arrived.
    return (this.size > 0) && (this.data.size() >= this.size);
  }

  public String toString() {
    return "CHID:" + this.chid + ", flags:" + this.flags + ", size:" + this.size;
  }
}
