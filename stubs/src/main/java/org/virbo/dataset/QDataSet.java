// Stand-in for the host's library: a dataset of rank 0 to 3, with named properties.
package org.virbo.dataset;

public interface QDataSet {

    String LABEL = "LABEL";
    String TITLE = "TITLE";
    String UNITS = "UNITS";
    String DEPEND_0 = "DEPEND_0";
    String DEPEND_1 = "DEPEND_1";
    String JOIN_0 = "JOIN_0";
    String CACHE_TAG = "CACHE_TAG";
    String TYPICAL_MIN = "TYPICAL_MIN";
    String TYPICAL_MAX = "TYPICAL_MAX";
    String SCALE_TYPE = "SCALE_TYPE";
    String CADENCE = "CADENCE";
    String MONOTONIC = "MONOTONIC";
    String RENDER_TYPE = "RENDER_TYPE";
    String FORMAT = "FORMAT";
    String USER_PROPERTIES = "USER_PROPERTIES";

    int rank();

    int length();

    int length(int i);

    double value();

    double value(int i);

    double value(int i, int j);

    Object property(String name);

    /** record i, with the matching DEPEND_0 value dropped and DEPEND_1 becoming its DEPEND_0 */
    QDataSet slice(int i);

    /** records [start, end), with the matching part of DEPEND_0 */
    QDataSet trim(int start, int end);
}
