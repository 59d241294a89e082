/*
 * Turns an Insight heap dump into HPROF data through an HprofWriter; the dump is an interop object
 * with format, depth and events. check validates the dump's shape without writing anything, so a
 * caller can reject bad input before keeping it. dump walks each event's stack and writes every
 * frame object as an instance, following references through writeValue and writeInstance until the
 * depth limit. The member, elements and memberNames helpers turn interop values into plain Java
 * values and interop failures into HeapException. The data reaches the stream only when close
 * closes the writer.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class HeapGenerator implements Closeable {

    private static final InteropLibrary INTEROP = InteropLibrary.getUncached();

    private final HprofWriter writer;

    HeapGenerator(OutputStream out) throws IOException {
        this.writer = new HprofWriter(out);
    }

    /**
     * Fails with HeapException at the first problem found: a format other than "1.0", a missing
     * depth, events or stack that is absent or not an array, or a stack element without at,
     * at.name or frame. The optional source and line are not checked.
     */
    static void check(Object dump) {
        Object format = required(dump, "format");
        if (!"1.0".equals(format)) {
            throw new HeapException("Unsupported format: " + format);
        }
        depth(dump, null);
        for (Object event : elements(dump, "events")) {
            for (Object element : elements(event, "stack")) {
                required(required(element, "at"), "name");
                required(element, "frame");
            }
        }
    }

    // Each event becomes a thread; each stack element a stack frame whose frame object holds its variables.
    void dump(Object dump) throws IOException {
        // The dump's depth is the cut-off for each element that gives none. ids is keyed by
        // identity and spans every event of this call, so an object reachable from several frames
        // or threads is written once and shared; a later dump call writes it again with new IDs.
        int depth = depth(dump, null);
        Map<Object, Long> ids = new IdentityHashMap<>();
        for (Object event : elements(dump, "events")) {
            // Each event gets its own thread serial, and index i is both the frame's root number
            // and its place in the trace.
            int thread = writer.newSerial();
            List<Object> stack = elements(event, "stack");
            long[] frames = new long[stack.size()];
            for (int i = 0; i < frames.length; i++) {
                Object element = stack.get(i);
                Object at = required(element, "at");
                String name = String.valueOf(required(at, "name"));
                Object source = member(at, "source");
                Object line = member(at, "line");
                long frame = writer.newId();
                // The frame object becomes an instance at level 0 whose class is named after the
                // function, and that class's serial goes into the stack frame record. A missing
                // source gives an empty file name, and a missing line gives 0.
                int classSerial = writeInstance(frame, required(element, "frame"), name, 0, depth(element, depth), ids);
                frames[i] = writer.stackFrame(name, source == null ? "" : String.valueOf(member(source, "name")), classSerial, line == null ? 0 : ((Number) line).intValue());
                writer.rootJavaFrame(frame, thread, i);
            }
            writer.thread(thread, frames);
        }
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    /**
     * Returns the ID to store in a reference field: 0 for null, the known ID for an object already
     * written, else a fresh ID after writing the object. Strings are written at any level; other
     * objects deeper than depth all become the single MemoryDump.UNREACHABLE, so every cut-off
     * reference shares one ID. With depth 2, a frame's members are level 1, their members level 2,
     * and objects referenced from those are level 3 and cut off.
     */
    private long writeValue(Object value, int level, int depth, Map<Object, Long> ids) throws IOException {
        if (value == null) {
            return 0;
        }
        Object object = value instanceof String || level <= depth ? value : MemoryDump.UNREACHABLE;
        Long known = ids.get(object);
        if (known != null) {
            return known;
        }
        long id = writer.newId();
        // The ID is stored before the contents are written, so a cycle a.next = b, b.next = a
        // finds a's ID on the way back instead of recursing without end.
        ids.put(object, id);
        if (object instanceof String text) {
            writer.string(id, text);
        } else {
            writeInstance(id, object, className(object), level, depth, ids);
        }
        return id;
    }

    /**
     * Reads each readable member, records its field type and, for references, writes the target
     * first and keeps its ID; primitives stay as Integer, Long, Double or Boolean. Null members
     * get the reference type and ID 0. The class is defined from the actual members and types, so
     * two objects with one class name but different members get different classes. Returns the
     * class serial.
     */
    private int writeInstance(long id, Object object, String className, int level, int depth, Map<Object, Long> ids) throws IOException {
        List<String> names = memberNames(object);
        byte[] types = new byte[names.size()];
        Object[] values = new Object[names.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = member(object, names.get(i));
            types[i] = HprofWriter.type(value);
            values[i] = types[i] == HprofWriter.OBJECT ? writeValue(value, level + 1, depth, ids) : value;
        }
        HprofWriter.ClassDump type = writer.defineClass(className, names, types);
        writer.instance(id, type, values);
        return type.serial();
    }

    /**
     * The qualified name of the value's meta object, or "Object" when it has none.
     */
    private static String className(Object object) {
        try {
            return INTEROP.hasMetaObject(object) ? INTEROP.asString(INTEROP.getMetaQualifiedName(INTEROP.getMetaObject(object))) : "Object";
        } catch (InteropException ex) {
            throw new HeapException(ex.getMessage());
        }
    }

    // The depth of a dump, or of a stack element when it gives one of its own.
    static int depth(Object object, Integer otherwise) {
        // A dump-level call (otherwise null) requires depth; an element-level call takes the
        // element's own depth if present, else otherwise. With dump depth 2 and an element depth
        // of 5, that frame is written to depth 5.
        Object depth = otherwise == null ? required(object, "depth") : member(object, "depth");
        return depth == null ? otherwise : ((Number) depth).intValue();
    }

    static Object required(Object object, String name) {
        Object value = member(object, name);
        if (value == null) {
            throw new HeapException("Missing '" + name + "'");
        }
        return value;
    }

    // A readable member's value with strings, booleans and numbers as Java values, or null when it is missing or null.
    static Object member(Object object, String name) {
        try {
            if (!INTEROP.isMemberReadable(object, name)) {
                return null;
            }
            Object value = INTEROP.readMember(object, name);
            if (INTEROP.isNull(value)) {
                return null;
            } else if (INTEROP.isString(value)) {
                return INTEROP.asString(value);
            } else if (INTEROP.isBoolean(value)) {
                return INTEROP.asBoolean(value);
            } else if (INTEROP.isNumber(value)) {
                // Narrows to the smallest fitting box: 3 becomes Integer, 2^40 Long and 0.5
                // Double; HprofWriter.type picks the field type from exactly these classes.
                return INTEROP.fitsInInt(value) ? (Number) INTEROP.asInt(value) : INTEROP.fitsInLong(value) ? (Number) INTEROP.asLong(value) : (Number) INTEROP.asDouble(value);
            }
            // Objects, arrays and other values are returned as interop values.
            return value;
        } catch (InteropException ex) {
            throw new HeapException(ex.getMessage());
        }
    }

    /**
     * Reads the required member as an array into a Java list, failing when it is missing or has no
     * array elements.
     */
    static List<Object> elements(Object object, String name) {
        Object array = required(object, name);
        try {
            if (!INTEROP.hasArrayElements(array)) {
                throw new HeapException("'" + name + "' is not an array");
            }
            List<Object> elements = new ArrayList<>();
            for (long i = 0; i < INTEROP.getArraySize(array); i++) {
                elements.add(INTEROP.readArrayElement(array, i));
            }
            return elements;
        } catch (InteropException ex) {
            throw new HeapException(ex.getMessage());
        }
    }

    /**
     * Lists readable members in the order getMembers gives them; a value with no readable members
     * gives an empty list, and so a class with no fields.
     */
    static List<String> memberNames(Object object) {
        try {
            List<String> names = new ArrayList<>();
            if (INTEROP.hasMembers(object)) {
                Object members = INTEROP.getMembers(object);
                for (long i = 0; i < INTEROP.getArraySize(members); i++) {
                    String name = INTEROP.asString(INTEROP.readArrayElement(members, i));
                    if (INTEROP.isMemberReadable(object, name)) {
                        names.add(name);
                    }
                }
            }
            return names;
        } catch (InteropException ex) {
            throw new HeapException(ex.getMessage());
        }
    }
}
