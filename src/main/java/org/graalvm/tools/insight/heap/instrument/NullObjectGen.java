/*
 * Connects the null-object type to Truffle interop so that an isNull query on it is answered by
 * the object's own isNull method. A static initializer registers an export that hands out one of
 * two shared library instances: a cached one for specialized call sites, and an uncached one whose
 * calls sit behind compilation boundaries for slow paths. Both accept only instances of the
 * null-object class. Messages other than isNull are not overridden, so they keep InteropLibrary's
 * default behaviour.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(HeapObject.NullObject.class)
final class NullObjectGen {

    /**
     * Resolved once and used only inside assertions, to confirm that receivers do not redirect
     * their library through dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private NullObjectGen() {
    }

    static {
        LibraryExport.register(HeapObject.NullObject.class, new InteropLibraryExports());
    }

    @GeneratedBy(HeapObject.NullObject.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Both instances are stateless and not adoptable, so a single copy of each serves every
         * receiver and every call site.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, HeapObject.NullObject.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof HeapObject.NullObject;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof HeapObject.NullObject;
            return CACHE;
        }

        @GeneratedBy(HeapObject.NullObject.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // A receiver of this class that also named a dynamic dispatch target would be
                // answered by that target instead of this export, so runs with assertions enabled
                // fail in that case; the returned answer is a plain instanceof test.
                assert !(receiver instanceof HeapObject.NullObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof HeapObject.NullObject;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public boolean isNull(Object receiver) {
                // With assertions disabled a foreign receiver is not rejected here and instead
                // fails the cast below with ClassCastException.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject.NullObject) receiver).isNull();
            }
        }

        @GeneratedBy(HeapObject.NullObject.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof HeapObject.NullObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof HeapObject.NullObject;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public boolean isNull(Object receiver) {
                // Same delegation as the cached variant, but behind a boundary so partial
                // evaluation calls it instead of inlining it.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HeapObject.NullObject) receiver).isNull();
            }
        }
    }
}
