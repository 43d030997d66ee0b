// Stand-in for the host's library: window functions for spectra.
package org.virbo.dsutil;

import org.virbo.dataset.DDataSet;
import org.virbo.dataset.QDataSet;

public class FFTUtil {

    /** the Hann window 0.5*(1-cos(2 pi i/(n-1))) */
    public static QDataSet getWindowHanning(int n) {
        DDataSet result = DDataSet.createRank1(n);
        for (int i = 0; i < n; i++) result.putValue(i, 0.5 * (1 - Math.cos(2 * Math.PI * i / (n - 1))));
        return result;
    }
}
