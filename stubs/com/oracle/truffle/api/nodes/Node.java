// Stand-in for Truffle's Node: the base of libraries, with the members the library exports override.
package com.oracle.truffle.api.nodes;

public abstract class Node {

    public boolean isAdoptable() {
        return true;
    }

    public NodeCost getCost() {
        return NodeCost.MONOMORPHIC;
    }
}
