// Stand-in for Truffle's Library: a node that answers messages for the receivers it accepts.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

public abstract class Library extends Node {

    public abstract boolean accepts(Object receiver);
}
