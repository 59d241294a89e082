/*
 * Exposes MemoryDump.MetaObjectCopy values to Truffle interop as meta-objects. A static
 * initializer registers an InteropLibrary export for that class, and the export hands out one of
 * two shared, stateless library instances. Each supported message (isMetaObject,
 * getMetaSimpleName, getMetaQualifiedName, isMetaInstance) asserts that the receiver is accepted,
 * casts it, and delegates to the receiver's method of the same name. Cached serves specialized
 * call sites, and Uncached serves slow paths, where every message runs behind a boundary. All
 * other interop messages keep InteropLibrary's default behaviour.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(MemoryDump.MetaObjectCopy.class)
final class MetaObjectCopyGen {

    /**
     * Resolved once and used only inside assertions, to confirm that an accepted receiver does not
     * also redirect its library lookup through dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private MetaObjectCopyGen() {
    }

    static {
        // Registration runs when this class initializes; until then the interop framework has no
        // export to find for MetaObjectCopy receivers.
        LibraryExport.register(MemoryDump.MetaObjectCopy.class, new InteropLibraryExports());
    }

    @GeneratedBy(MemoryDump.MetaObjectCopy.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Neither instance holds per-receiver state, so one shared copy of each serves every
         * MetaObjectCopy.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, MemoryDump.MetaObjectCopy.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The receiver is checked only by this assertion and otherwise ignored; the shared
            // singleton is returned for any receiver.
            assert receiver instanceof MemoryDump.MetaObjectCopy;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemoryDump.MetaObjectCopy;
            return CACHE;
        }

        @GeneratedBy(MemoryDump.MetaObjectCopy.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // The assertion holds when the receiver is not a MetaObjectCopy or when
                // DynamicDispatchLibrary yields null for it. With assertions disabled, only the
                // instanceof test runs, so any MetaObjectCopy is accepted.
                assert !(receiver instanceof MemoryDump.MetaObjectCopy) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.MetaObjectCopy;
            }

            @Override
            public boolean isAdoptable() {
                // Returning false keeps this instance from being adopted as a child node in an
                // AST, which is what lets the single CACHE object be shared across call sites.
                return false;
            }

            @Override
            public boolean isMetaObject(Object receiver) {
                // Callers must pass a receiver that accepts approves; with assertions off, a wrong
                // receiver fails at the cast with ClassCastException instead.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).isMetaObject();
            }

            @Override
            public Object getMetaSimpleName(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // An UnsupportedMessageException thrown by the receiver's method propagates
                // unchanged to the interop caller.
                return ((MemoryDump.MetaObjectCopy) receiver).getMetaSimpleName();
            }

            @Override
            public Object getMetaQualifiedName(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).getMetaQualifiedName();
            }

            @Override
            public boolean isMetaInstance(Object receiver, Object instance) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The instance argument is passed through untouched, so the membership test is
                // decided entirely by MetaObjectCopy.isMetaInstance.
                return ((MemoryDump.MetaObjectCopy) receiver).isMetaInstance(instance);
            }
        }

        @GeneratedBy(MemoryDump.MetaObjectCopy.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryDump.MetaObjectCopy) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryDump.MetaObjectCopy;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reporting MEGAMORPHIC marks this path as handling any receiver without
                // specialization.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public boolean isMetaObject(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The delegation matches Cached; only the TruffleBoundary annotation differs,
                // keeping the call out of partially evaluated code.
                return ((MemoryDump.MetaObjectCopy) receiver).isMetaObject();
            }

            @Override
            @TruffleBoundary
            public Object getMetaSimpleName(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).getMetaSimpleName();
            }

            @Override
            @TruffleBoundary
            public Object getMetaQualifiedName(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).getMetaQualifiedName();
            }

            @Override
            @TruffleBoundary
            public boolean isMetaInstance(Object receiver, Object instance) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((MemoryDump.MetaObjectCopy) receiver).isMetaInstance(instance);
            }
        }
    }
}
