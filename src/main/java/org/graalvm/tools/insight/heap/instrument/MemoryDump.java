/*
 * Keeps the cached form of heap dumps. add walks each dump's events and their stack elements
 * through HeapGenerator, copies each element's location and frame into ObjectCopy snapshots, and
 * appends one event per dumped event. Frames are copied only down to the element's depth, and
 * deeper objects become the shared UNREACHABLE copy. An identity map from each source object to
 * its last copy lets an unchanged object reuse that copy in later events. The dump and its copies
 * export InteropLibrary messages, so the cache reads back as an object with format, depth and
 * events members; callers trim old events with dropOldest and reset every map and the depth with
 * clear.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@ExportLibrary(InteropLibrary.class)
final class MemoryDump implements TruffleObject {

    /**
     * A single shared copy with no members stands for every object past the depth limit, so all
     * cut-off references point to one object whose meta object is named unreachable.
     */
    static final ObjectCopy UNREACHABLE = new ObjectCopy(new MetaObjectCopy("unreachable", "unreachable"), Map.of());
    private static final InteropLibrary INTEROP = InteropLibrary.getUncached();
    private static final String[] LOCATION_MEMBERS = {"name", "source", "line", "column", "charIndex", "charLength"};

    private final List<ObjectCopy> events = new ArrayList<>();
    /**
     * Keyed by identity, not equals: each source object maps to its latest copy, which copy hands
     * back while the object's members are unchanged.
     */
    private final Map<Object, ObjectCopy> copies = new IdentityHashMap<>();
    private final Map<Object, MetaObjectCopy> metaObjects = new IdentityHashMap<>();
    /**
     * Largest element depth seen since the last clear; dropOldest does not lower it.
     */
    private int depth;

    void add(Object dump) {
        int dumpDepth = HeapGenerator.depth(dump, null);
        for (Object event : HeapGenerator.elements(dump, "events")) {
            List<Object> stack = new ArrayList<>();
            for (Object element : HeapGenerator.elements(event, "stack")) {
                // The dump's depth goes in as the second argument, and the result bounds this
                // frame's copy: with 2 the frame is level 0, its objects are levels 1 and 2, and
                // an object at level 3 becomes UNREACHABLE.
                int elementDepth = HeapGenerator.depth(element, dumpDepth);
                stack.add(new StackTraceElement(copyLocation(HeapGenerator.required(element, "at")), copy(HeapGenerator.required(element, "frame"), 0, elementDepth)));
                depth = Math.max(depth, elementDepth);
            }
            events.add(new ObjectCopy(null, Map.of("stack", new ListArray(stack.toArray()))));
        }
    }

    int size() {
        return events.size();
    }

    void dropOldest(int keep) {
        // Removes from the front so only the newest keep events stay: with 5 events and keep 2,
        // indices 0 to 2 go. A keep above size makes the start index negative and subList throws;
        // the copies map is left as is.
        events.subList(0, events.size() - keep).clear();
    }

    void clear() {
        events.clear();
        // Emptying the copies means the next add copies every object afresh.
        copies.clear();
        metaObjects.clear();
        depth = 0;
    }

    private static Location copyLocation(Object at) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (String name : LOCATION_MEMBERS) {
            Object value = HeapGenerator.member(at, name);
            if (value != null) {
                // A source becomes a copy holding only its name as a string, so a missing name
                // reads as the text null.
                members.put(name, name.equals("source") ? new ObjectCopy(null, Map.of("name", String.valueOf(HeapGenerator.member(value, "name")))) : value);
            }
        }
        return new Location(members);
    }

    // An object whose readable members are as at its last copy keeps that copy, so that it is written once.
    private Object copy(Object value, int level, int maxDepth) {
        if (value == null) {
            return HeapObject.NullObject.INSTANCE;
        }
        // Checked before the depth, so strings, booleans and numbers one level below the last
        // copied objects are still kept.
        if (value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        // Checked before reading members, so objects past the limit are never walked, and the
        // rising level ends recursion on cyclic graphs.
        if (level > maxDepth) {
            return UNREACHABLE;
        }
        Map<String, Object> members = new LinkedHashMap<>();
        // Children are copied first, so an unchanged child returns its earlier copy; since
        // ObjectCopy keeps Object's identity equals, the test below passes only when the whole
        // subtree is unchanged.
        for (String name : HeapGenerator.memberNames(value)) {
            members.put(name, copy(HeapGenerator.member(value, name), level + 1, maxDepth));
        }
        MetaObjectCopy metaObject = copyMetaObject(value);
        ObjectCopy previous = copies.get(value);
        // Example: dump an object, change one field, dump again; the new members differ, so a
        // fresh copy replaces the old one in the map.
        if (previous != null && previous.metaObject == metaObject && previous.members.equals(members)) {
            return previous;
        }
        ObjectCopy copy = new ObjectCopy(metaObject, members);
        copies.put(value, copy);
        return copy;
    }

    private MetaObjectCopy copyMetaObject(Object value) {
        try {
            if (!INTEROP.hasMetaObject(value)) {
                return null;
            }
            Object metaObject = INTEROP.getMetaObject(value);
            MetaObjectCopy copy = metaObjects.get(metaObject);
            if (copy == null) {
                // Later objects with the same source meta object get this same copy, which the
                // identity checks in copy and isMetaInstance rely on.
                copy = new MetaObjectCopy(INTEROP.asString(INTEROP.getMetaQualifiedName(metaObject)), INTEROP.asString(INTEROP.getMetaSimpleName(metaObject)));
                metaObjects.put(metaObject, copy);
            }
            return copy;
        } catch (InteropException ex) {
            throw new HeapException(ex.getMessage());
        }
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(boolean includeInternal) {
        return new MembersArray("format", "depth", "events");
    }

    @ExportMessage
    boolean isMemberReadable(String member) {
        return "format".equals(member) || "depth".equals(member) || "events".equals(member);
    }

    @ExportMessage
    Object readMember(String member) throws UnknownIdentifierException {
        switch (member) {
            case "format":
                return "1.0";
            case "depth":
                return depth;
            case "events":
                // toArray takes a snapshot, so events added after this read stay out of the
                // returned array.
                return new ListArray(events.toArray());
            default:
                throw UnknownIdentifierException.create(member);
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static class ListArray implements TruffleObject {

        private final Object[] items;

        ListArray(Object[] items) {
            this.items = items;
        }

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            return items.length;
        }

        @ExportMessage
        boolean isArrayElementReadable(long index) {
            return index >= 0 && index < items.length;
        }

        @ExportMessage
        Object readArrayElement(long index) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(index)) {
                throw InvalidArrayIndexException.create(index);
            }
            return items[(int) index];
        }
    }

    // A members array is a list array of names, with an export of its own.
    @ExportLibrary(InteropLibrary.class)
    static final class MembersArray extends ListArray {

        MembersArray(String... names) {
            super(names);
        }

        @ExportMessage
        Object readArrayElement(long index, @Bind("$node") Node node, @Cached InlinedBranchProfile exception) throws InvalidArrayIndexException {
            // The profile only marks the failing branch; the inherited method then throws for the
            // same index.
            if (!isArrayElementReadable(index)) {
                exception.enter(node);
            }
            return readArrayElement(index);
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static class ObjectCopy implements TruffleObject {

        final MetaObjectCopy metaObject;
        final Map<String, Object> members;

        ObjectCopy(MetaObjectCopy metaObject, Map<String, Object> members) {
            this.metaObject = metaObject;
            this.members = members;
        }

        @ExportMessage
        boolean hasMembers() {
            return true;
        }

        @ExportMessage
        Object getMembers(boolean includeInternal) {
            // Names follow the members map: insertion order for copies made by copy and
            // copyLocation, while Map.of, used for events and stack elements, has no fixed order.
            return new MembersArray(members.keySet().toArray(new String[0]));
        }

        @ExportMessage
        boolean isMemberReadable(String member) {
            return members.containsKey(member);
        }

        @ExportMessage
        Object readMember(String member) throws UnknownIdentifierException {
            if (!isMemberReadable(member)) {
                throw UnknownIdentifierException.create(member);
            }
            return members.get(member);
        }

        @ExportMessage
        boolean hasMetaObject() {
            return metaObject != null;
        }

        @ExportMessage
        Object getMetaObject() throws UnsupportedMessageException {
            if (metaObject == null) {
                throw UnsupportedMessageException.create();
            }
            return metaObject;
        }
    }

    // A location and a stack trace element are object copies without a meta object; their own exports leave it out.
    @ExportLibrary(InteropLibrary.class)
    static final class Location extends ObjectCopy {

        Location(Map<String, Object> members) {
            super(null, members);
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class StackTraceElement extends ObjectCopy {

        StackTraceElement(Location at, Object frame) {
            super(null, Map.of("at", at, "frame", frame));
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class MetaObjectCopy implements TruffleObject {

        private final String qualifiedName;
        private final String simpleName;

        MetaObjectCopy(String qualifiedName, String simpleName) {
            this.qualifiedName = qualifiedName;
            this.simpleName = simpleName;
        }

        @ExportMessage
        boolean isMetaObject() {
            return true;
        }

        @ExportMessage
        Object getMetaSimpleName() {
            return simpleName;
        }

        @ExportMessage
        Object getMetaQualifiedName() {
            return qualifiedName;
        }

        @ExportMessage
        boolean isMetaInstance(Object instance) {
            // Identity match, so only copies made with this very meta object copy count as
            // instances.
            return instance instanceof ObjectCopy copy && copy.metaObject == this;
        }
    }
}
