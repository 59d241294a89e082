/*
 * Exposes a MemoryDump to the Truffle InteropLibrary as an object with readable members. A static
 * block registers an export object for the MemoryDump type when the class loads. The export
 * returns one shared Cached instance and one shared Uncached instance, whatever the receiver. Both
 * variants check the receiver type and then forward hasMembers, isMemberReadable, readMember and
 * getMembers to the MemoryDump method of the same name. The uncached variant also reports
 * megamorphic cost and runs each call behind a Truffle boundary.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(MemoryDump.class)
final class MemoryDumpGen {

    static {
        // Registration happens as a side effect of loading this class; it links MemoryDump to the
        // export so that InteropLibrary lookups on a dump reach the instances below.
        LibraryExport.register(MemoryDump.class, new InteropLibraryExports());
    }

    /**
     * The class exists only for its static block; no instance is created here.
     */
    private MemoryDumpGen() {
    }

    @GeneratedBy(MemoryDump.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Both instances are stateless, so sharing one of each across all MemoryDump receivers is
         * sufficient.
         */
        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();

        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            // Declares that this export implements InteropLibrary for receivers of type
            // MemoryDump.
            super(InteropLibrary.class, MemoryDump.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(java.lang.Object receiver) {
            // The assertion is the only use of the receiver; the same UNCACHED object comes back
            // for every dump.
            assert receiver instanceof MemoryDump;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(java.lang.Object receiver) {
            // The cached path likewise returns the single shared CACHE rather than building one
            // per receiver.
            assert receiver instanceof MemoryDump;
            return CACHE;
        }

        @GeneratedBy(MemoryDump.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver_) {
                // Under assertions, a MemoryDump that reports a non-null dispatch class through
                // DynamicDispatchLibrary is treated as a broken export, because this export relies
                // on the static Java type. The return value is just instanceof, so null yields
                // false.
                assert !(receiver_ instanceof MemoryDump) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof MemoryDump;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, because the one shared instance cannot be given a single parent
                // in a node tree.
                return false;
            }

            @Override
            public boolean hasMembers(Object receiver_) {
                // Each message below asserts acceptance, casts, and delegates to MemoryDump;
                // declared exceptions from the target propagate unchanged.
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump receiver = (MemoryDump) receiver_;
                return receiver.hasMembers();
            }

            @Override
            public boolean isMemberReadable(Object receiver_, java.lang.String member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump receiver = (MemoryDump) receiver_;
                return receiver.isMemberReadable(member);
            }

            @Override
            public java.lang.Object readMember(Object receiver_, java.lang.String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump receiver = (MemoryDump) receiver_;
                // The member name goes through untouched; deciding whether it exists, and throwing
                // UnknownIdentifierException if not, is up to MemoryDump.readMember.
                return receiver.readMember(member);
            }

            @Override
            public java.lang.Object getMembers(Object receiver_, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump receiver = (MemoryDump) receiver_;
                // The includeInternal flag is passed straight through, so MemoryDump alone decides
                // which members to list for each setting.
                return receiver.getMembers(includeInternal);
            }

        }

        @GeneratedBy(MemoryDump.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver_) {
                // Marked as a Truffle boundary like every other message in this variant, which
                // keeps compiled code from inlining into these calls.
                assert !(receiver_ instanceof MemoryDump) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof MemoryDump;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reporting MEGAMORPHIC signals that this instance handles any accepted receiver
                // without specialization.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump receiver = (MemoryDump) receiver_;
                return receiver.hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver_, java.lang.String member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump receiver = (MemoryDump) receiver_;
                return receiver.isMemberReadable(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public java.lang.Object readMember(Object receiver_, java.lang.String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump receiver = (MemoryDump) receiver_;
                return receiver.readMember(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public java.lang.Object getMembers(Object receiver_, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump receiver = (MemoryDump) receiver_;
                return receiver.getMembers(includeInternal);
            }

        }

    }

    /**
     * Resolved once when the class initializes and consulted only by the accepts assertions.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

}
