// Stand-in for the host's library: what is being completed and a completion for it. The host's
// context holds the URI typed so far as its completable; a completion holds the text to add.
package org.virbo.datasource;

public class CompletionContext {

    public static final int CONTEXT_PARAMETER_NAME = 1;
    public static final int CONTEXT_PARAMETER_VALUE = 2;

    public final int context;
    public final String completable;
    public final String label;
    public final String doc;

    public CompletionContext(int context, String completable, String doc) {
        this(context, completable, null, null, null, doc, false);
    }

    public CompletionContext(int context, String completable, Object owner, String implicitName, String label,
            String doc, boolean maybePlot) {
        this.context = context;
        this.completable = completable;
        this.label = label;
        this.doc = doc;
    }

    /** for CONTEXT_PARAMETER_NAME, the name of the parameter whose value is being typed, else null */
    public static String get(int what, CompletionContext cc) {
        if (what != CONTEXT_PARAMETER_NAME) return null;
        String s = cc.completable;
        int start = Math.max(s.lastIndexOf('?'), s.lastIndexOf('&')) + 1;
        int eq = s.indexOf('=', start);
        return eq == -1 ? null : s.substring(start, eq);
    }
}
