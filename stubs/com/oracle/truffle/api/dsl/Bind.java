// Stand-in for Truffle's Bind annotation: binds an exported message's parameter to an expression such as the calling node.
package com.oracle.truffle.api.dsl;

public @interface Bind {
    String value();
}
