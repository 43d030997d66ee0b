// Stand-in for the host's library: finds units by name; "X since DATE" names a time location unit
// counting X (milliseconds or seconds) from DATE.
package org.virbo.dataset;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.das2.datum.Units;

public class SemanticOps {

    private static final Map<String, Units> UNITS = new HashMap<String, Units>();

    static {
        for (Units u : new Units[] { Units.dimensionless, Units.milliseconds, Units.seconds, Units.hertz, Units.dB, Units.bytes }) {
            UNITS.put(u.toString(), u);
        }
        UNITS.put("milliseconds", Units.milliseconds);
        UNITS.put("seconds", Units.seconds);
    }

    public static synchronized Units lookupUnits(String name) {
        Units u = UNITS.get(name);
        if (u == null) {
            u = Units.lookup(name);
            UNITS.put(name, u);
        }
        return u;
    }

    public static synchronized Units lookupTimeUnits(String name) throws ParseException {
        Units u = UNITS.get(name);
        if (u == null) {
            String[] parts = name.split(" since ", 2);
            // Offset names are looked up only among the units already in the map, where the
            // library's lookupTimeUnits also takes names such as hours and days.
            Units offset = UNITS.get(parts[0]);
            if (parts.length != 2 || offset == null) throw new ParseException("not time units: " + name, 0);
            u = Units.timeLocation(name, offset, parts[1]);
            UNITS.put(name, u);
        }
        return u;
    }
}
