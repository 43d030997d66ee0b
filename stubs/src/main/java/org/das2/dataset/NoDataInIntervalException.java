// Stand-in for the host's library: no data in the interval that was asked for.
package org.das2.dataset;

public class NoDataInIntervalException extends Exception {

    public NoDataInIntervalException(String message) {
        super(message);
    }
}
