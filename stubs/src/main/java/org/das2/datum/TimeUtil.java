// Stand-in for the host's library: ISO 8601 times (2011-02-07, 2011-038, either with THH:MM:SS.sss)
// as seconds since 2000-01-01T00:00, with the calendar work handed on to java.time.
package org.das2.datum;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtil {

    static final Units T2000 = new Units("seconds since 2000-01-01T00:00", 1, 0, Units.seconds);
    private static final LocalDateTime EPOCH = LocalDateTime.of(2000, 1, 1, 0, 0);
    /**
     * Only ISO 8601 forms match here, so other text fails with a ParseException. The das2 TimeUtil
     * also reads looser forms, such as times written with month names.
     */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(?:(\\d{2})-(\\d{2})|(\\d{3}))(?:[T ](\\d{2})(?::(\\d{2})(?::(\\d{2}(?:\\.\\d*)?))?)?)?Z?");

    /** the time, which must be valid, as a Datum */
    public static Datum createValid(String s) {
        try {
            return T2000.createDatum(parse(s)[0]);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /** the seconds since 2000-01-01T00:00 of the time, and the length of its finest field */
    static double[] parse(String s) throws ParseException {
        Matcher m = ISO.matcher(s.trim());
        if (!m.matches()) throw new ParseException("not a time: " + s, 0);
        try {
            int year = Integer.parseInt(m.group(1));
            LocalDate day = m.group(4) != null ? LocalDate.ofYearDay(year, Integer.parseInt(m.group(4)))
                    : LocalDate.of(year, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            double sec = seconds(day.atStartOfDay());
            double width = 86400;
            if (m.group(5) != null) {
                sec += 3600 * Integer.parseInt(m.group(5));
                width = 3600;
            }
            if (m.group(6) != null) {
                sec += 60 * Integer.parseInt(m.group(6));
                width = 60;
            }
            if (m.group(7) != null) {
                sec += Double.parseDouble(m.group(7));
                width = 1;
            }
            return new double[] { sec, width };
        } catch (DateTimeException ex) {
            throw new ParseException(ex.getMessage(), 0);
        }
    }

    static double seconds(LocalDateTime t) {
        return Duration.between(EPOCH, t).getSeconds();
    }

    static String format(double seconds) {
        if (Double.isInfinite(seconds)) return String.valueOf(seconds);
        return EPOCH.plusNanos(Math.round(seconds * 1e9)).toString();
    }
}
