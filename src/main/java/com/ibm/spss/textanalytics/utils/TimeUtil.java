package com.ibm.spss.textanalytics.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Utilities for formatting Time and dates
 *
 */
public class TimeUtil {

    /**
     * Shared by every getCurrentDate() call.
     */
    public static java.text.SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat("dd/MM/yy HH:mm:ss");

    public static String getCurrentDate(){
        Calendar currentDate = Calendar.getInstance(); //Get the current date
        return dateFormatter.format(currentDate.getTime());
    }

    /**
     * A null formatString falls back to a four-digit-year pattern. An invalid pattern throws
     * IllegalArgumentException.
     */
    public static String getCurrentDate(String formatString){
        Calendar currentDate = Calendar.getInstance(); //Get the current date
        SimpleDateFormat formatter= new SimpleDateFormat(formatString != null ? formatString : "dd/MM/yyyy HH:mm:ss");
        return formatter.format(currentDate.getTime());
    }
    
    /**
     * 
     * @param created - a start datetime  
     * @return - a human readable string showing the number of days hours minutes and seconds that have passed since the specified date and the current time, followed by the memory usage
     */
    public static String getElapsedTime(Date created) {
        long duration = getElapsedDuration(created);
        String memusage = " Total Memory = " + Runtime.getRuntime().totalMemory() + " Free Memory = " + Runtime.getRuntime().freeMemory();
        return getElapsedTime(duration) + " - " + memusage;


    }

    /**
     * Breaks milliseconds into units and omits any unit that is zero, but always writes ms. For
     * example, 90061001 gives "1 days 1 hrs 1 minutes 1 seconds 1 ms", and 0 gives "0 ms".
     */
    public static String getElapsedTime(long duration) {

        

        long days = TimeUnit.MILLISECONDS.toDays(duration);
        // Each unit is subtracted before the next conversion, so every field holds only the
        // remainder.
        duration -= TimeUnit.DAYS.toMillis(days); 

        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        duration -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        duration -= TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        duration -= TimeUnit.SECONDS.toMillis(seconds);

        long millis = duration;

        String result = "";
        if (days > 0) {
            result = days + " days";
        }
        if (hours > 0) {
            if (result.length() > 0) {
                result += " ";
            }
            result += hours + " hrs";
        }
        if (minutes > 0) {
            if (result.length() > 0) {
                result += " ";
            }
            result += minutes + " minutes";
        }
        if (seconds > 0) {
            if (result.length() > 0) {
                result += " ";
            }
            result += seconds + " seconds";
        }
        // The space before ms appears only if an earlier unit was written.
        if (result.length() > 0) {
            result += " ";
        }
        result += millis + " ms";

        return result;
    }

    /**
     * @param created
     * @return by how much the current date (ie now) is after (ie later than) the specified date eg the elapsed time)
     */
    public static long getElapsedDuration(Date created) {
        // Negative when created lies in the future.
        long duration = System.currentTimeMillis() - created.getTime();
        return duration;
    }
}
