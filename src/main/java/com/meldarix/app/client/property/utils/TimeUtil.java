/*
 * Turns timestamps and dates into display text and simple checks: a relative "ago" phrase, a
 * yyyy-MM-dd string, a chat-style stamp and an age in years, plus elapsed-time tests against the
 * current clock. The millisecond span constants are shared by formatTime, chatTime and the within
 * checks, so changing one changes all of them.
 */
package com.meldarix.app.client.property.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.Years;

public final class TimeUtil {
	private static final long minute = 60 * 1000;
	private static final long hour = 60 * minute;
	private static final long day = 24 * hour;
	private static final long week = 7 * day;
	/**
	 * A month is fixed at 31 days, so a year here is 372 days (12 × 31), not a calendar year.
	 */
	private static final long month = 31 * day;
	private static final long year = 12 * month;

	public static String formatTime(Context ctx, long time) {

		long nowtime = System.currentTimeMillis();
		// A future time gives a negative elapsed value, which falls through every branch to the
		// moment-ago string.
		long elapsed = nowtime - time;
		// Each test is strict and each count is truncated: 90 minutes gives 1 hour, while exactly
		// 60 minutes gives 60 minutes.
		if (elapsed > year) {
			long count = elapsed / year;
			return count + ctx.getString(R.string.years_ago);
		} else if (elapsed > month) {
			long count = elapsed / month;
			return count + ctx.getString(R.string.months_ago);
		} else if (elapsed > day) {
			long count = elapsed / day;
			return count + ctx.getString(R.string.days_ago);
		} else if (elapsed > hour) {
			long count = elapsed / hour;
			return count + ctx.getString(R.string.hours_ago);
		} else if (elapsed > minute) {
			long count = elapsed / minute;
			return count + ctx.getString(R.string.minutes_ago);
		} else {
			return ctx.getString(R.string.a_moment_ago);
		}
	}
	
	public static String dateToString(Date date) {
		String datestring = "";
		// A null date yields the empty string.
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			datestring = dateFormat.format(date);
		}
		return datestring;
	}
	
	public static String getTimeLabel() {
		return DateUtils.formatDateTime(PropertyApplication.context, System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
	}
	
	public static String chatTime(Date time) {
		String sTime = "";
		Calendar cal = Calendar.getInstance();
		// The hour is read in the default time zone; hours 12 and later, 6 to 11, and 0 to 5 each
		// pick their own period label.
		int hour = time.getHours();
		String apm;
		if(hour >= 12) {
			apm = "下午";
		} else if (hour >= 6) {
			apm = "上午";
		} else {
			apm = "凌晨";
		}			
		SimpleDateFormat df = new SimpleDateFormat("h:mm", Locale.CHINESE);
		
		// Adding the local zone offset before dividing by a day counts whole local days since
		// the epoch, so "昨天" rolls over at local midnight.
		long lt = (time.getTime() + cal.getTimeZone().getOffset(time.getTime())) / day;
		long ct = (cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis())) / day;
		// A time later than now makes days negative, no branch matches, and the result is empty.
		int days = (int)(ct - lt);
		if (days == 0) {
			sTime = apm + df.format(time);
		} else if (days == 1) {
			sTime = "昨天" + " " + apm + df.format(time);
		} else if(days >= 2 && days <= 6) {			
			SimpleDateFormat wf = new SimpleDateFormat("E ", Locale.CHINESE);
			sTime = wf.format(time) + apm + df.format(time);
		}
		else if(days >= 7) {
			SimpleDateFormat yf = new SimpleDateFormat("yyyy-MM-dd ", Locale.CHINESE);
			sTime = yf.format(time) +  apm + df.format(time);		
		}		
		return sTime;
	}
	
	public static boolean withinOneMonth(Date last) {
		Date now = new Date();		
		// A future date always counts as within the span.
		return (now.getTime() -last.getTime()) < month;
		
	}

	public static boolean withinOneWeek(Date last) {
		Date now = new Date();
		
		return (now.getTime() -last.getTime()) < week;
		
	}
	public static boolean withinOneDay(Date last) {
		Date now = new Date();
		
		return (now.getTime() -last.getTime()) < day;
	}
	
	public static boolean atNight(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// Both bounds are exclusive, so the hours equal to NIGHT_BEGIN or NIGHT_END are not night.
		return hour > Constant.CountLimit.NIGHT_BEGIN ||hour < Constant.CountLimit.NIGHT_END;
	}
	public static int getAge(Date birthDate)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(birthDate);
		int year = c.get(Calendar.YEAR);
		// Calendar months start at 0 and Joda LocalDate months at 1, hence the +1.
		int month = c.get(Calendar.MONTH)+1;
		int day = c.get(Calendar.DATE);
		// Only whole years count, so the age rises on the birthday itself.
		return Years.yearsBetween(new LocalDate(year,month, day), new LocalDate()).getYears();
	}
	
}
