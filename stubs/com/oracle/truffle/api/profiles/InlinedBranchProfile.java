// Stand-in for Truffle's InlinedBranchProfile: a profile tells the compiler which branches ran; none runs here, so
// entering a branch records nothing.
package com.oracle.truffle.api.profiles;

import com.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.oracle.truffle.api.nodes.Node;

public final class InlinedBranchProfile {

    private static final InlinedBranchProfile UNCACHED = new InlinedBranchProfile();

    private InlinedBranchProfile() {
    }

    /**
     * The target is ignored here, while Truffle keeps the profile's state in the target's fields.
     */
    public static InlinedBranchProfile inline(InlineTarget target) {
        return new InlinedBranchProfile();
    }

    public static InlinedBranchProfile getUncached() {
        return UNCACHED;
    }

    public void enter(Node node) {
    }
}
