// Stand-in for the host's library: a monitor that shows nothing and is never cancelled.
package org.das2.util.monitor;

public class NullProgressMonitor implements ProgressMonitor {

    public void setTaskSize(long size) {
    }

    public void started() {
    }

    public boolean isCancelled() {
        return false;
    }

    public void setTaskProgress(long position) {
    }

    public void setProgressMessage(String message) {
    }

    public void finished() {
    }
}
