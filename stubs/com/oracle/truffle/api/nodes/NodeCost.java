// Stand-in for Truffle's NodeCost: the costs the library exports report.
package com.oracle.truffle.api.nodes;

public enum NodeCost {
    MONOMORPHIC,
    MEGAMORPHIC
}
