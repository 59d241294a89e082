/*
 * Supplies the InteropLibrary implementation for HeapObject. The static initializer registers an
 * export for HeapObject.class, and that export hands one shared Cached instance and one shared
 * Uncached instance to every receiver. Each message in both classes asserts that the receiver is
 * accepted, casts it to HeapObject and calls HeapObject's method of the same name, so all
 * behaviour lives in HeapObject. Uncached puts each message behind a TruffleBoundary and reports a
 * megamorphic cost. Cached carries neither marker.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(HeapObject.class)
final class HeapObjectGen {

    /**
     * Used only in the accepts assertions, to check that a HeapObject names no dynamic dispatch
     * target, which this fixed export could not serve.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private HeapObjectGen() {
    }

    static {
        // Runs when this class is initialized; from then on, a library lookup for a HeapObject
        // receiver finds InteropLibraryExports.
        LibraryExport.register(HeapObject.class, new InteropLibraryExports());
    }

    @GeneratedBy(HeapObject.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Neither Cached nor Uncached has fields, so one instance of each can serve every
         * HeapObject.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, HeapObject.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The receiver is checked only when assertions are enabled and is otherwise unused,
            // since the shared instance needs nothing from it.
            assert receiver instanceof HeapObject;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof HeapObject;
            return CACHE;
        }

        /**
         * The cached variant; it holds no specialization, so each call costs a type check and a
         * cast.
         */
        @GeneratedBy(HeapObject.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Accepts exactly HeapObject instances; the assertion, active only with assertions
                // enabled, rejects one that also has a dynamic dispatch target.
                assert !(receiver instanceof HeapObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof HeapObject;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                // With assertions disabled, a wrong receiver is not caught here and fails at the
                // cast with ClassCastException.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).hasMembers();
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                // includeInternal is passed on, but HeapObject returns the same member list either
                // way.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).isMemberReadable(member);
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                // UnsupportedMessageException comes from InteropLibrary's signature; HeapObject
                // throws only UnknownIdentifierException, for any name except cache.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).readMember(member);
            }

            @Override
            public boolean isMemberInvocable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).isMemberInvocable(member);
            }

            @Override
            public Object invokeMember(Object receiver, String member, Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The varargs arrive as an array, and HeapObject compares their count with the
                // member's arity.
                return ((HeapObject) receiver).invokeMember(member, arguments);
            }
        }

        /**
         * Serves callers that hold no cached library, such as the host's
         * InteropLibrary.getUncached() calls on the heap symbol; DenyReplace keeps it from being
         * replaced.
         */
        @GeneratedBy(HeapObject.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            /**
             * Each message here sits behind a TruffleBoundary, so compiled code calls it instead
             * of inlining it.
             */
            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof HeapObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof HeapObject;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            /**
             * Reported as megamorphic because one instance serves every receiver without
             * specializing.
             */
            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).hasMembers();
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).getMembers(includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).isMemberReadable(member);
            }

            @Override
            @TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).readMember(member);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberInvocable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).isMemberInvocable(member);
            }

            @Override
            @TruffleBoundary
            public Object invokeMember(Object receiver, String member, Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject) receiver).invokeMember(member, arguments);
            }
        }
    }
}
