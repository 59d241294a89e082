// Stand-in for GraalVM Insight's API: the service through which an instrument offers symbols to Insight scripts.
package org.graalvm.tools.insight;

import java.util.Map;

public final class Insight {

    private Insight() {
    }

    public interface SymbolProvider {
        Map<String, ? extends Object> symbolsWithValues() throws Exception;
    }
}
