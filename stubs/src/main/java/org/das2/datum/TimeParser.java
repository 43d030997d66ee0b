// Stand-in for the host's library: reads a time from text that fits a template. Fields: $Y year,
// $j day of year, $H hour, $M minute, $S second, $X any text (ignored); $(H,span=4) gives the field
// a span. Other text must stand as written. The range runs from the time read for the span given,
// else for one unit of the finest field.
package org.das2.datum;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeParser {

    private static final String FIELDS = "YjHMSX";
    private static final String[] REGEX = { "(\\d{4})", "(\\d{3})", "(\\d{2})", "(\\d{2})", "(\\d{2})", "(.*?)" };
    private static final double[] SECONDS = { 0, 86400, 3600, 60, 1, 0 };

    private final Pattern pattern;
    private final List<Integer> fields = new ArrayList<Integer>();
    private double span = 0;
    private final int[] values = new int[FIELDS.length()];

    private TimeParser(String template) {
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            int next = template.indexOf('$', i);
            if (next == -1) next = template.length();
            if (next > i) regex.append(Pattern.quote(template.substring(i, next)));
            if (next == template.length()) break;
            String spec;
            if (template.charAt(next + 1) == '(') {
                int close = template.indexOf(')', next);
                spec = template.substring(next + 2, close);
                i = close + 1;
            } else {
                spec = template.substring(next + 1, next + 2);
                i = next + 2;
            }
            // Only the $Y, $j, $H, $M, $S and $X fields are known here, and any other field
            // throws. The das2 TimeParser also reads fields such as $m for month and $d for day of
            // month.
            int field = FIELDS.indexOf(spec.charAt(0));
            if (field == -1) throw new IllegalArgumentException("unsupported field in template: " + spec);
            Matcher m = Pattern.compile("span=(\\d+)").matcher(spec);
            if (m.find()) span = Integer.parseInt(m.group(1)) * SECONDS[field];
            fields.add(field);
            regex.append(REGEX[field]);
        }
        pattern = Pattern.compile(regex.toString());
    }

    public static TimeParser create(String template) {
        return new TimeParser(template);
    }

    public TimeParser parse(String s) throws ParseException {
        Matcher m = pattern.matcher(s);
        if (!m.matches()) throw new ParseException("\"" + s + "\" does not fit the template " + pattern, 0);
        java.util.Arrays.fill(values, -1);
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i) < 5) values[fields.get(i)] = Integer.parseInt(m.group(i + 1));
        }
        try {
            getTimeRange();
        } catch (java.time.DateTimeException ex) {
            throw new ParseException("\"" + s + "\" names no time: " + ex.getMessage(), 0);
        }
        return this;
    }

    public DatumRange getTimeRange() {
        LocalDate day = LocalDate.ofYearDay(values[0], Math.max(1, values[1]));
        double start = TimeUtil.seconds(day.atStartOfDay());
        double width = values[1] == -1 ? TimeUtil.seconds(day.plusYears(1).atStartOfDay()) - start : 0;
        for (int f = 1; f < 5; f++) {
            if (values[f] >= 0) {
                start += values[f] * (f == 1 ? 0 : SECONDS[f]);
                width = SECONDS[f];
            }
        }
        if (span > 0) width = span;
        return new DatumRange(start, start + width, TimeUtil.T2000);
    }
}
