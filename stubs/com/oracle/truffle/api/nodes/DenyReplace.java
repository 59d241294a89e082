// Stand-in for Truffle's DenyReplace annotation: marks uncached libraries that are never replaced.
package com.oracle.truffle.api.nodes;

public @interface DenyReplace {
}
