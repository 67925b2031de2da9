/*
 * Converts between Calendar, Date and text through SimpleDateFormat, measures minute gaps between
 * instants, counts the weeks in a year, and reports the default time zone's raw offset in
 * milliseconds, quarter hours, hours or as a GMT label. Formatters and calendars are created per
 * call, so no state is shared between calls. The parsing methods log a ParseException and return
 * null.
 */
package com.melrato.keybutler.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import nfc.api.general_fun.LogException;

public class Dates {
    private Dates(){}

    public static String toString(Calendar c, String pattern){
        // The instant comes from the calendar, but the formatter keeps the default time zone,
        // because the calendar's own zone is not passed to it.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(c.getTimeInMillis());
    }

    public static String toString(Date d, String pattern, TimeZone zone) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        sdf.setTimeZone(zone);
        return sdf.format(d.getTime());
    }

    public static String toString(Date d, String pattern){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(d.getTime());
    }

    public static Calendar toCalendar(String strDate, String pattern){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            calendar.setTime(sdf.parse(strDate));
        } catch (ParseException e) {
            new LogException(e);
            return null;
        }
        return calendar;
    }

    public static Date toDate(String strDate, String pattern){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            calendar.setTime(sdf.parse(strDate));
        } catch (ParseException e) {
            new LogException(e);
            return null;
        }
        return calendar.getTime();
    }

    @SuppressLint("SimpleDateFormat")
    public static Date toDate(String strDate, String pattern, TimeZone zone) {
        // Unlike the other parsers, this formatter is built without an explicit locale, so it uses
        // the default formatting locale; a parse failure leaves date null.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(zone);
        Date date = null;
        try {
            date = sdf.parse(strDate);
        } catch (ParseException e) {
            new LogException(e);
        }
        return date;
    }

    public static int diffInMinutes(Calendar c1, Calendar c2){
        return diffInMinutes(c1.getTime(), c2.getTime());
    }

    public static int diffInMinutes(Date d1, Date d2){
        // Positive when d2 is later than d1; integer division truncates toward zero, so 90 seconds
        // gives 1 and minus 90 seconds gives -1.
        long millis = d2.getTime() - d1.getTime();
        return (int)(millis / (1000 * 60));
    }

    // uses the last day of the given year
    public static int getWeekCountByYear(int year){
        Calendar calendar = Calendar.getInstance();
        // Setting January 1 of the next year and then stepping back one day reaches December 31 of
        // the requested year; the time-of-day fields keep the current time.
        calendar.set(Calendar.YEAR, year + 1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(GregorianCalendar.DAY_OF_YEAR, -1);
        return calendar.getActualMaximum(GregorianCalendar.WEEK_OF_YEAR);
    }

    public static int getGmtOffsetInMillis(){
        return getGmtOffsetInMillis(new GregorianCalendar());
    }

    public static int getGmtOffsetInMillis(Calendar cal){
        // Raw offset only, so daylight saving time is not included.
        return cal.getTimeZone().getRawOffset();
    }

    public static int getGmtOffsetInQuarter(){
        return getGmtOffsetInQuarter(new GregorianCalendar());
    }

    public static int getGmtOffsetInQuarter(Calendar calendar){
        // For a +05:30 zone, 19800000 ms becomes 22 quarter hours; each integer division drops any
        // remainder.
        return getGmtOffsetInMillis(calendar) / 1000 / 60 / 15;
    }

    public static int getGmtOffsetInHours(){
        return getGmtOffsetInHours(new GregorianCalendar());
    }

    public static int getGmtOffsetInHours(Calendar cal){
        int offsetInMilliseconds = getGmtOffsetInMillis(cal);
        // Truncates toward zero, so +05:30 gives 5 and -03:30 gives -3.
        return (int)TimeUnit.HOURS.convert(offsetInMilliseconds, TimeUnit.MILLISECONDS);
    }

    public static String getGmtString(){
        int gmtOffsetInHour = getGmtOffsetInHours();
        // Negative values carry their own minus sign, so only zero and above need the plus prefix:
        // 5 gives GMT+5, -3 gives GMT-3, 0 gives GMT+0.
        return ((0 <= gmtOffsetInHour) ? "GMT+" : "GMT") + gmtOffsetInHour;
    }
}
