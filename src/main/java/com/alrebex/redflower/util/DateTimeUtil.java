/*
 * Formats a Date with a new SimpleDateFormat for the given pattern on each call.
 */
package com.alrebex.redflower.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {
    public static String DateToString(Date date, String format)
    {
        SimpleDateFormat sf = new SimpleDateFormat(format);
        return sf.format(date);
    }
}
