// Stand-in for Truffle's InlineSupport: the state field and inline target an inlined profile is made from. With no
// compiler here, profiles keep no state, so these only carry the calls of the library exports.
package com.oracle.truffle.api.dsl;

import java.lang.invoke.MethodHandles;

public final class InlineSupport {

    private InlineSupport() {
    }

    public @interface UnsafeAccessedField {
    }

    public static final class StateField {

        private StateField() {
        }

        public static StateField create(MethodHandles.Lookup lookup, String field) {
            return new StateField();
        }

        public StateField subUpdater(int bitOffset, int bitLength) {
            return new StateField();
        }
    }

    public static final class InlineTarget {

        private InlineTarget() {
        }

        public static InlineTarget create(Class<?> type, StateField... updaters) {
            return new InlineTarget();
        }
    }
}
