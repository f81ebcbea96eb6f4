package com.peltabex.mediation.util;

import java.util.Date;
import java.util.TimeZone;

/** The device's time zone, sent to the server as tz (abbreviation) and tzo (offset in seconds). */
public class TimezoneInfo {
    public String getTimezoneAbbreviation() {
        TimeZone timeZone = TimeZone.getDefault();
        // The abbreviation follows whether daylight time is in effect right now.
        return timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.SHORT);
    }

    public int getTimezoneOffset() {
        // This includes any daylight saving in effect now; UTC+5:30 gives 19800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
