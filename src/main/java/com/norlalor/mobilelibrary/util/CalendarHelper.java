/*
 * Converts between Date values and text. It handles the API's date and date-time strings, display
 * strings for days, months, weeks and timestamps, and day or minute counts turned into millisecond
 * spans. API date-times are parsed by trying three patterns in turn and are formatted in UTC.
 * Display formats use the default locale and time zone, and every call builds its own
 * SimpleDateFormat, so no formatter state is shared.
 */
package com.norlalor.mobilelibrary.util;

import android.content.Context;

import com.norlalor.mobilelibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Generic utility class for interfacing with Java Calendars
 */
public class CalendarHelper {

    /**
     * Measured from the epoch in the default zone, so days(2) gives 172,800,000 when no zone
     * offset change falls in that span.
     */
    public static long days(int days) {
        Calendar cal = Calendar.getInstance();
        // Start out at 0
        cal.setTimeInMillis(0);
        // Add the difference days
        cal.add(Calendar.DAY_OF_YEAR, days);
        // Return the time in millis for the difference
        return cal.getTimeInMillis();
    }

    /**
     * For example, minutes(30) gives 1,800,000.
     */
    public static long minutes(int minutes) {
        Calendar cal = Calendar.getInstance();
        // Start out at 0
        cal.setTimeInMillis(0);
        // Add the desired number of minutes
        cal.add(Calendar.MINUTE, minutes);
        // Return the time in millis for the difference
        return cal.getTimeInMillis();
    }

    public static Date parseDate(String date) throws ParseException {
        // A null date raises a ParseException at offset 0, so callers handle a single exception
        // type.
        if (date == null) throw new ParseException("Null date", 0);

        // Parsed in the default time zone and leniently, so "2021-13-01" rolls over to January
        // 2022.
        return new SimpleDateFormat("yyyy-MM-dd").parse(date);
    }

    public static String formatAPIDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * The patterns are tried in order: a literal Z suffix, then a zone-offset suffix, then no zone
     * read as UTC. An input such as "2021-03-04T10:00:00Z" matches the first. The ParseException
     * from the last attempt propagates.
     */
    public static Date parseAPIDateTime(String date) throws ParseException {
        if (date == null) throw new ParseException("Null date", 0);

        Date out;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" + "'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            out = sdf.parse(date);
        } catch (ParseException e) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd" + "'T'HH:mm:ss"+"ZZZZZ");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                out = sdf.parse(date);
            } catch (ParseException ex) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd" + "'T'HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                out = sdf.parse(date);
            }
        }
        return out;
    }

    /**
     * Always writes UTC with a literal Z, the form the first pattern of parseAPIDateTime accepts.
     */
    public static String formatAPIDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    public static String pretty(Date date) {
        return new SimpleDateFormat("MMM dd, yyyy").format(date);
    }
    /**
     * Input "2021-03-04" becomes "Mar 04, 2021" in an English locale; null or unparseable input
     * returns an empty string.
     */
    public static String pretty(String input) {
        String out="";
        try {
            out= new SimpleDateFormat("MMM dd, yyyy").format(parseDate(input));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return out;
    }

    public static String prettyMonth(Date date) {
        return new SimpleDateFormat("MMM yyyy").format(date);
    }

    /**
     * For 2 March 2021 this gives the week_of text directly followed by "Mar 2nd, 2021", with no
     * separator added after the resource string.
     */
    public static String prettyWeekOf(Date date, Context cxt) {
        String day = new SimpleDateFormat("d").format(date);
        String month = new SimpleDateFormat("MMM").format(date);
        String year = new SimpleDateFormat("yyyy").format(date);
        return cxt.getString(R.string.week_of)+month + " " + day + getDaySuffix(Integer.valueOf(day)) + ", " + year;
    }

    /**
     * One pattern emits many spellings separated by spaces, so a text search can match any of
     * them. "2021-03-04" gives "Mar 04, 2021 Mar 4 2021 March 4 2021 March 4, 2021 March 04 2021
     * 03/04/21 03/4/21 03/04/2021 03/4/2021".
     */
    public static String prettySearchable(String input) {
        String out = "";
        try {
            out = new SimpleDateFormat("MMM dd, yyyy MMM d yyyy MMMM d yyyy MMMM d, yyyy MMMM dd yyyy MM/dd/yy MM/d/yy MM/dd/yyyy MM/d/yyyy").format(parseDate(input));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return out;
    }

    public static String prettyTimestampFormat(Date date) {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
    }

    /**
     * The word is quoted into the pattern, giving output such as "Mar 04, 2021 at 3:05 PM". A null
     * context falls back to the English "at".
     */
    public static String prettyDateTimeFormat(Date date, Context context) {
        String at = "at";
        if(context!=null) {
            at=context.getString(R.string.at);
        }
        return new SimpleDateFormat("MMM dd, yyyy '"+at+"' h:mm aa").format(date);
    }

    /**
     * Returns null when the string is null or matches none of the API date-time patterns.
     */
    public static String prettyDateTimeFormat(String date, Context context) {
        String formatted = null;
        try {
            formatted = prettyDateTimeFormat(parseAPIDateTime(date), context);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatted;
    }

    /**
     * Only the time fields are set, so "03:30 PM" parses to 15:30 on 1 January 1970 in the default
     * zone. Null or unparseable input gives the current date and time.
     */
    public static Date parseAPITime(String time) {
        Date out;

        if ( time == null ) {
            out = new Date();
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

            try {
                out = sdf.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
                out = new Date();
            }
        }
        return out;
    }
    /**
     * Days outside 1 to 31 return "Invalid date".
     */
    public static String getDaySuffix(int n){
        String suffix;
        if (n<1 || n>31){
            suffix = "Invalid date";
        }
        else {
            // Checked before the last digit, so 12 gives "th" while 22 still gives "nd".
            if (n >= 11 && n <= 13) {
                suffix = "th";
            } else {
                switch (n % 10) {
                    case 1:
                        suffix = "st";
                        break;
                    case 2:
                        suffix = "nd";
                        break;
                    case 3:
                        suffix = "rd";
                        break;
                    default:
                        suffix = "th";
                }
            }
        }
        return suffix;
    }
}
