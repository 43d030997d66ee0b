// Stand-in for the host's library: parses a time range, "START/STOP" or one time that spans its
// finest field ("2011-038" is that day, "2011-038T12" that hour).
package org.das2.datum;

import java.text.ParseException;

public class DatumRangeUtil {

    public static DatumRange parseTimeRange(String s) throws ParseException {
        int i = s.indexOf('/');
        double[] start = TimeUtil.parse(i == -1 ? s : s.substring(0, i));
        double stop = i == -1 ? start[0] + start[1] : TimeUtil.parse(s.substring(i + 1))[0];
        return new DatumRange(start[0], stop, TimeUtil.T2000);
    }
}
