/*
 * Computes minute differences between calendar times and converts between weekday names, numbers
 * and minutes into the week. An instance's public fields hold one date-time, filled from the
 * system clock by updateNow or from a string by parseDateTime. minutesUntil and minutesSince call
 * both in turn, so they leave the parsed value in the fields. minutesUntilInterval reads the
 * fields without refreshing them, so updateNow or parseDateTime must run first. The static helpers
 * build their own instances and share no state.
 */
package com.library.localpush;

import java.util.Calendar;

public class TimeUtil {
	String tag = "TimeStampUtil";
	public int year = 0;
	public int month = 0;
	public int day = 0;
	public int hour = 0;
	public int minute = 0;
	public int second = 0;
	public int weekDay = -1;

	/**
	 * weekDay must be 0 to 6 and hhmm at least "h:m", with extra parts ignored; weekday 2 with
	 * "08:30" gives 2*1440 + 480 + 30 = 3390. Non-numeric parts throw NumberFormatException.
	 */
	public static int toWeekMinutes(int weekDay, String hhmm)
	{
		if (weekDay < 0 || weekDay > 6)
			return -1;
		if (hhmm == null) return -1;
		String[] hms = hhmm.split(":");
		if (hms == null || hms.length < 2) {
			return -1;
		}

		int h = Integer.valueOf(hms[0]);
		int m = Integer.valueOf(hms[1]);
		return (weekDay * 24 * 60) + (h * 60) + m;
	}

	public static int currentWeekMinutes()
	{
		final TimeUtil ts = new TimeUtil();
		ts.updateNow();
		// weekDay here is Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, so Monday
		// 09:15 gives 2*1440 + 555 = 3435.
		return (ts.weekDay * 24 * 60) + (ts.hour * 60) + ts.minute;
	}
	/*
	minutes until yyyy-mm-dd hh:mm
     */
	public static long minutesUntilDateTime(String date, String time)
	{
		final TimeUtil now = new TimeUtil();
		now.updateNow();

		String[] ymd = date.split("-");
		String[] hms = time.split(":");


		if (ymd == null || ymd.length < 3 || hms == null || hms.length < 2) return -1;

		int y = Integer.valueOf(ymd[0]);
		int m = Integer.valueOf(ymd[1]);
		int d = Integer.valueOf(ymd[2]);
		int hour = Integer.valueOf(hms[0]);
		int min = Integer.valueOf(hms[1]);

		Calendar dt = Calendar.getInstance();
		// set leaves seconds and milliseconds at their current values in both calendars, so they
		// mostly cancel; the division truncates, so a target 90.5 minutes away gives 90.
		dt.set(y, m-1, d, hour, min);

		Calendar nt = Calendar.getInstance();
		nt.set(now.year, now.month-1, now.day, now.hour, now.minute);

		long span = (dt.getTimeInMillis() - nt.getTimeInMillis())/60000;
		// A moment already past returns -1, the same value used for malformed input.
		if (span < 0) return -1;
		return span;
	}

	public static int weekdayToInt(String weekday)
	{
		String s = weekday.toLowerCase();
		switch (s) {
			// Values follow Calendar.DAY_OF_WEEK, matching weekdayName; an unknown name gives -1,
			// and a null name throws NullPointerException.
			case "monday": return 2;
			case "tuesday": return 3;
			case "wednesday": return 4;
			case "thursday": return 5;
			case "friday": return 6;
			case "saturday": return 7;
			case "sunday": return 1;
			default: return -1;
		}
	}

	/*
	利用系统接口更新当前时间
	 */
	public boolean updateNow() {

		Calendar c = Calendar.getInstance();
		if (c != null) {
			year = c.get(Calendar.YEAR);    //获取年份
			month = c.get(Calendar.MONTH) + 1;   //获取月份
			day = c.get(Calendar.DAY_OF_MONTH);    //获取日
			// HOUR is the 12-hour field, 0 to 11; adding 12 for PM gives a 0 to 23 hour, so 3 PM
			// becomes 15.
			hour = c.get(Calendar.HOUR);
			int ampm = c.get(Calendar.AM_PM);
			if (hour < 12 && ampm == Calendar.PM) {
				hour += 12;
			}
			else if (hour > 12 && ampm == Calendar.AM) {
				hour -= 12;
			}
			minute = c.get(Calendar.MINUTE);    //分
			second = c.get(Calendar.SECOND);    //秒
			// 1 for Sunday through 7 for Saturday.
			weekDay = c.get(Calendar.DAY_OF_WEEK);  //week

			return true;
		}

		return false;
	}

	public static String weekdayName(int wd)
	{
		switch (wd) {
			case 1 : return "sunday";
			case 2 : return "monday";
			case 3 : return "tuesday";
			case 4 : return "wednesday";
			case 5 : return "thursday";
			case 6 : return "friday";
			case 7 : return "saturday";
			default: return  "";
		}
	}

	public long minutesUntil(String dtStr) {

		// The fields are set to now first so that src captures the current time before
		// parseDateTime overwrites them with the target.
		this.updateNow();

		Calendar src = Calendar.getInstance();
		src.set(this.year,
				this.month-1,
				this.day,
				this.hour,
				this.minute);

		// If dtStr does not parse, the fields still hold now and the result is 0.
		parseDateTime(dtStr);

		Calendar target = Calendar.getInstance();
		target.set(this.year,
				   this.month-1,
				   this.day,
				   this.hour,
				   this.minute);

		long tarMs = target.getTimeInMillis();
		long srcMs = src.getTimeInMillis();

		// Positive for a future target and negative for a past one, truncated toward zero.
		long span = (tarMs - srcMs)/60000;

		return span;
	}
	
	public long minutesSince(String dtStr) {
		
		this.updateNow();
		
		Calendar src = Calendar.getInstance();
        src.set(this.year,  
        		this.month-1,     
        		this.day,     
        		this.hour,  
        		this.minute); 
        
        parseDateTime(dtStr);
		
		Calendar target = Calendar.getInstance();
		target.set(this.year,  
				   this.month-1,     
				   this.day,     
				   this.hour,  
				   this.minute); 
		
		long tarMs = target.getTimeInMillis();
		long srcMs = src.getTimeInMillis();
		
		// Reversed from minutesUntil, so a past dtStr gives a positive count.
		long span = (srcMs - tarMs)/60000;
		
		return span;
	}
	
	/**
	 * Uses the instance's current fields as the start, not the clock. With the fields at 22:00,
	 * interval 1 and "08:00", the target is today 08:00 plus 24 hours, giving 600; interval 0 with
	 * an earlier time gives a negative value.
	 */
	public long minutesUntilInterval(int interval, String hhmm) {
		if (hhmm == null) return -1;
		
		String[] hms = hhmm.split(":");
		
		// Unlike toWeekMinutes, exactly two parts are required, so "08:30:00" returns -1.
		if (hms == null || hms.length != 2) {
			return -1;
		}
		
		int h = Integer.valueOf(hms[0]);
		int m = Integer.valueOf(hms[1]);
		
		Calendar src = Calendar.getInstance();
        src.set(this.year,  
        		this.month-1,     
        		this.day,     
        		this.hour,  
        		this.minute); 
		
		Calendar target = Calendar.getInstance();
		target.set(this.year,  
				   this.month-1,     
				   this.day,     
				   h,  
				   m); 
		
		long tarMs = target.getTimeInMillis();
		tarMs += (long)86400000 * interval;  // 86400000ms = 24hrs
		long srcMs = src.getTimeInMillis();
		
		long span = (tarMs-srcMs)/60000;
		
		return span;
	}
	
	public boolean parseDateTime(String dts) {

		if (dts == null) return false;
		
    	String[] mdt = dts.split(" ");
    	
    	// Expects exactly "yyyy-MM-dd HH:mm:ss" with a single space; a mismatch returns false and
    	// leaves the fields untouched.
    	if (mdt == null || mdt.length !=2) {
    		return false;
    	}

    	String[] date = mdt[0].split("-");
    	
    	String[] time = mdt[1].split(":");
    	
    	if (date == null || date.length != 3|| time == null || time.length != 3) {
    		return false;
    	}

    	// A non-numeric part throws NumberFormatException after the earlier fields have already
    	// been overwritten.
    	this.year = Integer.valueOf(date[0]);
    	this.month = Integer.valueOf(date[1]);
    	this.day = Integer.valueOf(date[2]);
    	this.hour = Integer.valueOf(time[0]);
    	this.minute = Integer.valueOf(time[1]);
    	this.second = Integer.valueOf(time[2]);


		return true;
    }
}
