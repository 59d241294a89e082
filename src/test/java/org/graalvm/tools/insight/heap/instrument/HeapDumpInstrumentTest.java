/*
 * Drives HeapDumpInstrument through InstrumentHost. Each test starts a host whose --heap.dump
 * option names a temporary file and calls the heap symbol's dump and flush members through
 * InteropLibrary with hand-built Dump, Event, Element, Frame and Item objects. It then reads the
 * cache back through interop or parses the written hprof file with the NetBeans profiler heap
 * library. The cache options decide when events reach the file: a cache keeps them until it
 * overflows, is flushed or the host is closed, unless lru replacement drops the oldest instead.
 */
package org.graalvm.tools.insight.heap.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.truffle.api.instrumentation.InstrumentHost;
import com.oracle.truffle.api.instrumentation.InstrumentHost.Dump;
import com.oracle.truffle.api.instrumentation.InstrumentHost.Element;
import com.oracle.truffle.api.instrumentation.InstrumentHost.Event;
import com.oracle.truffle.api.instrumentation.InstrumentHost.Frame;
import com.oracle.truffle.api.instrumentation.InstrumentHost.Item;
import com.oracle.truffle.api.instrumentation.InstrumentHost.Location;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.HeapFactory;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaFrameGCRoot;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;
import org.netbeans.lib.profiler.heap.ThreadObjectGCRoot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HeapDumpInstrumentTest {

    private static final InteropLibrary INTEROP = InteropLibrary.getUncached();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Options are copied into a mutable list so the dump file option can follow the caller's
     * options.
     */
    private InstrumentHost start(File file, String... options) {
        List<String> args = new ArrayList<>(List.of(options));
        args.add("--heap.dump=" + file);
        return new InstrumentHost(new HeapDumpInstrument(), args.toArray(new String[0]));
    }

    /**
     * One event with one push element at list.js on the given line; every dump here passes 2
     * first, and cacheReadsBackThroughInterop reads the cache depth back as 2.
     */
    private static Dump dump(int line, Object frame) {
        return new Dump(2, new Event(new Element(new Location("push", "list.js", line), frame)));
    }

    private static Object read(Object object, String... path) throws Exception {
        for (String member : path) {
            // Segments made only of digits are array indexes, so the path cache, events, 0 reads
            // two members and then element 0.
            object = member.matches("\\d+") ? INTEROP.readArrayElement(object, Integer.parseInt(member)) : INTEROP.readMember(object, member);
        }
        return object;
    }

    /**
     * The tests expect one thread root per written event, so this count is the number of events in
     * the file.
     */
    private static List<ThreadObjectGCRoot> threads(Heap heap) {
        List<ThreadObjectGCRoot> threads = new ArrayList<>();
        for (GCRoot root : heap.getGCRoots()) {
            if (root instanceof ThreadObjectGCRoot thread) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private static List<Instance> instances(Heap heap, String className) {
        List<Instance> instances = new ArrayList<>();
        for (Instance instance : heap.getAllInstances()) {
            if (instance.getJavaClass().getName().equals(className)) {
                instances.add(instance);
            }
        }
        return instances;
    }

    /**
     * Rebuilds a string instance's text by appending each element of its value array.
     */
    private static String string(Object instance) {
        StringBuilder text = new StringBuilder();
        for (Object c : ((PrimitiveArrayInstance) ((Instance) instance).getValueOfField("value")).getValues()) {
            text.append(c);
        }
        return text.toString();
    }

    @Test
    public void startOffersHeapOnlyWithDumpAndDisposeWritesTheCache() throws Exception {
        try (InstrumentHost host = new InstrumentHost(new HeapDumpInstrument())) {
            // Without the dump option the heap symbol is not offered.
            assertNull(host.symbol("heap"));
        }
        File file = new File(folder.getRoot(), "start.hprof");
        try (InstrumentHost host = start(file, "--heap.cacheSize=5")) {
            INTEROP.invokeMember(host.symbol("heap"), "dump", dump(11, new Frame(null, 0)));
            // With room for five events the single event stays cached, so the file appears only
            // once the try closes the host.
            assertFalse(file.exists());
        }
        assertEquals(1, threads(HeapFactory.createHeap(file)).size());
    }

    @Test
    public void dumpWritesThreadsFramesObjectsAndStrings() throws Exception {
        File file = new File(folder.getRoot(), "dump.hprof");
        Item list = new Item("item 3", 3, new Item("item 2", 2, new Item("item 1", 1, null)));
        try (InstrumentHost host = start(file)) {
            Object heap = host.symbol("heap");
            Element outer = new Element(new Location("push", "main.js", 12), new Frame(list, 0));
            // Depth 0 on the outer element cuts everything below its frame, while the inner
            // element is copied to the dump's depth.
            outer.depth = 0;
            INTEROP.invokeMember(heap, "dump", new Dump(2, new Event(new Element(new Location("size", "list.js", 4), new Frame(list, 3)), outer)));
        }
        Heap heap = HeapFactory.createHeap(file);
        StackTraceElement[] trace = threads(heap).get(0).getStackTrace();
        // The first element of the event is the top of the written stack trace.
        assertEquals("size(list.js:4)", trace[0].getMethodName() + "(" + trace[0].getFileName() + ":" + trace[0].getLineNumber() + ")");
        assertEquals("push(main.js:12)", trace[1].getMethodName() + "(" + trace[1].getFileName() + ":" + trace[1].getLineNumber() + ")");
        // Frames are written as instances of a class named after the location name, and the
        // Frame's second argument becomes its size field.
        Instance frame = instances(heap, "size").get(0);
        assertEquals(3, frame.getValueOfField("size"));
        assertTrue(heap.getGCRoot(frame) instanceof JavaFrameGCRoot);
        // Depth 2 gives the inner frame item 3 at level 1 and item 2 at level 2, while item 1 at
        // level 3 is unreachable; the outer frame keeps no item, so two Item instances remain.
        assertEquals("each object is written once", 2, instances(heap, Item.class.getName()).size());
        Instance item = (Instance) frame.getValueOfField("list");
        assertEquals("item 3", string(item.getValueOfField("label")));
        assertEquals(3.5, item.getValueOfField("weight"));
        Instance second = (Instance) item.getValueOfField("next");
        assertEquals("unreachable", ((Instance) second.getValueOfField("next")).getJavaClass().getName());
        Instance outer = instances(heap, "push").get(0);
        assertEquals("a stack element's depth overrides the dump's", "unreachable", ((Instance) outer.getValueOfField("list")).getJavaClass().getName());
    }

    @Test
    public void cacheCopiesEventsAndWritesUnchangedObjectsOnce() throws Exception {
        File file = new File(folder.getRoot(), "cache.hprof");
        Item shared = new Item("shared", 1, null);
        try (InstrumentHost host = start(file, "--heap.cacheSize=2")) {
            Object heap = host.symbol("heap");
            INTEROP.invokeMember(heap, "dump", dump(11, new Frame(shared, 1)));
            shared.index = 7;
            // The cache holds a copy made at dump time, so setting index to 7 afterwards leaves
            // the cached 1.
            assertEquals(1, read(heap, "cache", "events", "0", "stack", "0", "frame", "list", "index"));
            // This dump sees index 7, so shared is copied again; the third dump finds it unchanged
            // and reuses that copy, giving the two Item instances checked below.
            INTEROP.invokeMember(heap, "dump", dump(12, new Frame(shared, 2)));
            INTEROP.invokeMember(heap, "dump", dump(13, new Frame(shared, 3)));
            // The third event overflows cacheSize 2, which writes the cache out and leaves it
            // empty.
            assertEquals("more than cacheSize events flush the cache", 0L, INTEROP.getArraySize(read(heap, "cache", "events")));
        }
        Heap heap = HeapFactory.createHeap(file);
        assertEquals(3, threads(heap).size());
        assertEquals("a changed object is copied again, an unchanged one is not", 2, instances(heap, Item.class.getName()).size());

        try (InstrumentHost host = start(new File(folder.getRoot(), "lru.hprof"), "--heap.cacheSize=1", "--heap.cacheReplacement=lru")) {
            Object lruHeap = host.symbol("heap");
            INTEROP.invokeMember(lruHeap, "dump", dump(11, new Frame(shared, 1)));
            INTEROP.invokeMember(lruHeap, "dump", dump(12, new Frame(shared, 2)));
            assertEquals(1L, INTEROP.getArraySize(read(lruHeap, "cache", "events")));
            assertEquals(12, read(lruHeap, "cache", "events", "0", "stack", "0", "at", "line"));
        }
    }

    @Test
    public void flushWritesTheCachedEvents() throws Exception {
        File file = new File(folder.getRoot(), "flush.hprof");
        try (InstrumentHost host = start(file, "--heap.cacheSize=5")) {
            Object heap = host.symbol("heap");
            INTEROP.invokeMember(heap, "dump", dump(11, new Frame(null, 1)));
            INTEROP.invokeMember(heap, "flush");
            // flush writes the file while the host is still open.
            assertTrue(file.exists());
            assertEquals(0L, INTEROP.getArraySize(read(heap, "cache", "events")));
        }
        assertEquals(1, threads(HeapFactory.createHeap(file)).size());
    }

    @Test
    public void cacheReadsBackThroughInterop() throws Exception {
        try (InstrumentHost host = start(new File(folder.getRoot(), "read.hprof"), "--heap.cacheSize=5")) {
            Object heap = host.symbol("heap");
            INTEROP.invokeMember(heap, "dump", dump(11, new Frame(new Item("item 1", 1, null), 1)));
            assertEquals("1.0", read(heap, "cache", "format"));
            // Cache depth is the largest element depth copied, 2 for this dump.
            assertEquals(2, read(heap, "cache", "depth"));
            Object element = read(heap, "cache", "events", "0", "stack", "0");
            assertEquals("push", read(element, "at", "name"));
            // A source is cached with nothing but its name.
            assertEquals("list.js", read(element, "at", "source", "name"));
            assertEquals(11, read(element, "at", "line"));
            Object item = read(element, "frame", "list");
            assertEquals("item 1", read(item, "label"));
            assertEquals(Item.class.getName(), INTEROP.getMetaQualifiedName(INTEROP.getMetaObject(item)));
            assertEquals("Item", INTEROP.getMetaSimpleName(INTEROP.getMetaObject(item)));
        }
        try (InstrumentHost host = start(new File(folder.getRoot(), "none.hprof"))) {
            // Without a cacheSize option the cache member still exists but reads as interop null.
            assertTrue(INTEROP.isNull(read(host.symbol("heap"), "cache")));
        }
    }

    @Test
    public void scriptErrors() throws Exception {
        try (InstrumentHost host = start(new File(folder.getRoot(), "errors.hprof"))) {
            Object heap = host.symbol("heap");
            Dump format = dump(11, new Frame(null, 1));
            format.format = "2.0";
            Event stack = new Event();
            stack.stack = "push";
            assertHeapException("Unsupported format: 2.0", heap, format);
            assertHeapException("'stack' is not an array", heap, new Dump(2, stack));
            assertHeapException("Missing 'at'", heap, new Dump(2, new Event(new Element(null, new Frame(null, 1)))));
            // The cast makes the varargs parameter itself null, rather than an array holding one
            // null.
            assertHeapException("Missing 'events'", heap, new Dump(2, (Object[]) null));
            try {
                // flush takes no arguments, so one argument must fail with an ArityException.
                INTEROP.invokeMember(heap, "flush", 1);
                fail();
            } catch (ArityException ex) {
                assertEquals("Arity error - expected: 0 actual: 1", ex.getMessage());
            }
            try {
                INTEROP.readMember(heap, "dumps");
                fail();
            } catch (UnknownIdentifierException ex) {
                assertEquals("Unknown identifier: dumps", ex.getMessage());
            }
        }
    }

    private static void assertHeapException(String message, Object heap, Dump dump) throws Exception {
        try {
            // fail sits inside the try with the expected message, so a dump that does not throw
            // fails the test naming what was expected.
            INTEROP.invokeMember(heap, "dump", dump);
            fail(message);
        } catch (HeapException ex) {
            assertEquals(message, ex.getMessage());
        }
    }
}
