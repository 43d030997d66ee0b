// Stand-in for the host's library: a data source for one URI, with its query's parameters.
package org.virbo.datasource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.das2.util.monitor.ProgressMonitor;

public abstract class AbstractDataSource implements DataSource {

    protected final URI resourceURI;
    /** the query's parameters, as written */
    protected final Map<String, String> params;
    private final Map<Class<?>, Object> capabilities = new HashMap<Class<?>, Object>();

    public AbstractDataSource(URI uri) {
        this.resourceURI = uri;
        this.params = URISplit.parseParams(URISplit.parse(uri).params);
    }

    public String getParam(String name, String deflt) {
        String value = params.get(name);
        return value == null ? deflt : value;
    }

    /** the local file that a file: URI names */
    public File getFile(ProgressMonitor mon) throws IOException {
        if (!"file".equals(resourceURI.getScheme())) {
            throw new IOException("only file: URIs can be read: " + resourceURI);
        }
        return new File(resourceURI.getPath());
    }

    public <T> void addCapability(Class<T> clazz, T capability) {
        capabilities.put(clazz, capability);
    }

    public <T> T getCapability(Class<T> clazz) {
        return clazz.cast(capabilities.get(clazz));
    }
}
