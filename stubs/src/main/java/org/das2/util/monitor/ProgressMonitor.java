// Stand-in for the host's library: what a long task reports its progress to.
package org.das2.util.monitor;

public interface ProgressMonitor {

    void setTaskSize(long size);

    void started();

    boolean isCancelled();

    void setTaskProgress(long position);

    void setProgressMessage(String message);

    void finished();
}
