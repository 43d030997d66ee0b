// Stand-in for the host's library: a URI's parts. Values are taken as written: "ch=S+N" keeps its plus.
package org.virbo.datasource;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class URISplit {

    /** the URI up to its query, or null where that is empty */
    public String file;
    /** the query, or null where there is none */
    public String params;

    public static URISplit parse(String uri) {
        URISplit result = new URISplit();
        int q = uri.indexOf('?');
        result.file = q == -1 ? uri : uri.substring(0, q);
        if (result.file.isEmpty()) result.file = null;
        result.params = q == -1 ? null : uri.substring(q + 1);
        return result;
    }

    public static URISplit parse(URI uri) {
        return parse(uri.toString());
    }

    public static Map<String, String> parseParams(String params) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (params == null) return result;
        for (String param : params.split("&")) {
            if (param.isEmpty()) continue;
            int eq = param.indexOf('=');
            result.put(eq == -1 ? param : param.substring(0, eq), eq == -1 ? "" : param.substring(eq + 1));
        }
        return result;
    }
}
