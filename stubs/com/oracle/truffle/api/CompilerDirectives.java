// Stand-in for Truffle's CompilerDirectives: only the annotations the library exports carry. No compiler runs here.
package com.oracle.truffle.api;

public final class CompilerDirectives {

    private CompilerDirectives() {
    }

    public @interface TruffleBoundary {
    }

    public @interface CompilationFinal {
    }
}
