/*
 * Exposes MemoryDump.ListArray to the Truffle InteropLibrary as a read-only array with a size,
 * per-index readability and element reads. Loading the class runs a static block that registers an
 * export object for the ListArray type. That export hands out one shared Cached instance and one
 * shared Uncached instance for every receiver. Both check the receiver type and then forward each
 * message to the ListArray method of the same name. The uncached variant differs only in reporting
 * megamorphic cost and placing each call behind a Truffle boundary.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(MemoryDump.ListArray.class)
final class ListArrayGen {

    static {
        // Registering during class initialization ties the ListArray receiver class to this
        // export, which is how InteropLibrary lookups for a ListArray reach the Cached and
        // Uncached instances below.
        LibraryExport.register(MemoryDump.ListArray.class, new InteropLibraryExports());
    }

    /**
     * Only the static block is needed; nothing in this class creates an instance.
     */
    private ListArrayGen() {
    }

    @GeneratedBy(MemoryDump.ListArray.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Neither library instance holds state, so one object of each kind serves every ListArray
         * receiver.
         */
        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();

        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            // Declares that this export implements InteropLibrary for receivers of type
            // MemoryDump.ListArray.
            super(InteropLibrary.class, MemoryDump.ListArray.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(java.lang.Object receiver) {
            // The receiver is type-checked only when assertions are enabled and is otherwise
            // ignored; every ListArray gets the same UNCACHED object.
            assert receiver instanceof MemoryDump.ListArray;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(java.lang.Object receiver) {
            // As with the uncached case, the receiver does not select a new instance; CACHE is
            // shared.
            assert receiver instanceof MemoryDump.ListArray;
            return CACHE;
        }

        @GeneratedBy(MemoryDump.ListArray.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver_) {
                // With assertions on, this fails for a ListArray that names a dispatch target
                // through DynamicDispatchLibrary, since this export expects dispatch by Java type
                // alone. Acceptance itself is a plain instanceof test, so null is rejected and any
                // subclass instance is accepted.
                assert !(receiver_ instanceof MemoryDump.ListArray) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof MemoryDump.ListArray;
            }

            @Override
            public boolean isAdoptable() {
                // A single shared instance cannot belong to one parent node, so it reports itself
                // as not adoptable.
                return false;
            }

            @Override
            public boolean hasArrayElements(Object receiver_) {
                // Each message takes the same three steps: assert acceptance, cast, then forward
                // to ListArray. Any UnsupportedMessageException or InvalidArrayIndexException
                // thrown by the target passes through unchanged.
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump.ListArray receiver = (MemoryDump.ListArray) receiver_;
                return receiver.hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump.ListArray receiver = (MemoryDump.ListArray) receiver_;
                return receiver.getArraySize();
            }

            @Override
            public boolean isArrayElementReadable(Object receiver_, long index) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump.ListArray receiver = (MemoryDump.ListArray) receiver_;
                return receiver.isArrayElementReadable(index);
            }

            @Override
            public java.lang.Object readArrayElement(Object receiver_, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump.ListArray receiver = (MemoryDump.ListArray) receiver_;
                // The long index is forwarded as given; range checking is left to
                // ListArray.readArrayElement.
                return receiver.readArrayElement(index);
            }

        }

        @GeneratedBy(MemoryDump.ListArray.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver_) {
                // Every method in this variant is marked as a Truffle boundary, so runtime
                // compilation stops at these calls instead of inlining into ListArray.
                assert !(receiver_ instanceof MemoryDump.ListArray) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof MemoryDump.ListArray;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // MEGAMORPHIC tells the runtime that this instance serves any accepted receiver
                // without specializing on it.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump.ListArray receiver = (MemoryDump.ListArray) receiver_;
                return receiver.hasArrayElements();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump.ListArray receiver = (MemoryDump.ListArray) receiver_;
                return receiver.getArraySize();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver_, long index) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump.ListArray receiver = (MemoryDump.ListArray) receiver_;
                return receiver.isArrayElementReadable(index);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public java.lang.Object readArrayElement(Object receiver_, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                MemoryDump.ListArray receiver = (MemoryDump.ListArray) receiver_;
                return receiver.readArrayElement(index);
            }

        }

    }

    /**
     * Resolved once at class initialization and read only by the assertions in both accepts
     * methods.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

}
