// Stand-in for the host's library: what a factory offers when it adds nothing of its own.
package org.virbo.datasource;

import java.util.ArrayList;
import java.util.List;

import org.das2.util.monitor.ProgressMonitor;

public abstract class AbstractDataSourceFactory {

    public <T> T getCapability(Class<T> clazz) {
        return null;
    }

    public List<CompletionContext> getCompletions(CompletionContext context, ProgressMonitor mon) throws Exception {
        return new ArrayList<CompletionContext>();
    }

    /** true when the factory can't read the URI, with the reasons added to problems */
    public boolean reject(String uri, List<String> problems, ProgressMonitor mon) {
        return false;
    }
}
