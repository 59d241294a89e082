/*
 * Exposes MemoryDump.StackTraceElement values to Truffle interop as objects with readable members.
 * A static initializer registers an InteropLibrary export for the class, and both createCached and
 * createUncached return a shared singleton, because the libraries keep no state. Each message
 * (hasMembers, getMembers, isMemberReadable, readMember) asserts acceptance, casts the receiver,
 * and forwards its arguments to the receiver's method of the same name. Cached serves specialized
 * call sites, and Uncached wraps each message in a TruffleBoundary for slow paths. Messages not
 * overridden here fall back to InteropLibrary's defaults.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(MemoryDump.StackTraceElement.class)
final class StackTraceElementGen {

    /**
     * Consulted only within assertions, to check that an accepted StackTraceElement does not also
     * declare a dynamic dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private StackTraceElementGen() {
    }

    static {
        // The export becomes visible to interop lookups only after this class has initialized.
        LibraryExport.register(MemoryDump.StackTraceElement.class, new InteropLibraryExports());
    }

    @GeneratedBy(MemoryDump.StackTraceElement.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Both libraries are stateless, so a single instance of each is reused for every
         * StackTraceElement receiver.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, MemoryDump.StackTraceElement.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The receiver is verified only by this assertion; the returned library does not
            // depend on it.
            assert receiver instanceof MemoryDump.StackTraceElement;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemoryDump.StackTraceElement;
            return CACHE;
        }

        @GeneratedBy(MemoryDump.StackTraceElement.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // When assertions are disabled, acceptance reduces to the instanceof test; the
                // dynamic-dispatch check after || runs only for StackTraceElement receivers.
                assert !(receiver instanceof MemoryDump.StackTraceElement) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.StackTraceElement;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so the shared CACHE is never inserted into an AST as a child,
                // which would tie it to one parent node.
                return false;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                // Skipping accepts before calling leaves the cast below as the only guard,
                // throwing ClassCastException for a foreign receiver when assertions are off.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.StackTraceElement) receiver).hasMembers();
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is forwarded unchanged; whether internal members are included is
                // decided by StackTraceElement.getMembers.
                return ((MemoryDump.StackTraceElement) receiver).getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The receiver's method declares no checked exception, so a caller learns about an
                // unknown member name only through this boolean result.
                return ((MemoryDump.StackTraceElement) receiver).isMemberReadable(member);
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // UnknownIdentifierException and UnsupportedMessageException from the receiver
                // propagate unchanged, so a caller may check isMemberReadable first or catch
                // these.
                return ((MemoryDump.StackTraceElement) receiver).readMember(member);
            }
        }

        @GeneratedBy(MemoryDump.StackTraceElement.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryDump.StackTraceElement) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.StackTraceElement;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // MEGAMORPHIC signals that this library handles any accepted receiver along one
                // generic path.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // This mirrors Cached's delegation; the boundary keeps the call from being inlined
                // into compiled code.
                return ((MemoryDump.StackTraceElement) receiver).hasMembers();
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.StackTraceElement) receiver).getMembers(includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.StackTraceElement) receiver).isMemberReadable(member);
            }

            @Override
            @TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Behaves the same as Cached.readMember, with both declared exceptions passed
                // straight through.
                return ((MemoryDump.StackTraceElement) receiver).readMember(member);
            }
        }
    }
}
