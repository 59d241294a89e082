/*
 * Encodes heap data as HPROF 1.0.2 with 8-byte IDs for HeapGenerator, which takes identities from
 * newId and newSerial and then calls the record methods. Strings, classes, objects and frames all
 * draw IDs from one counter starting at 1, so 0 is left for null references. Classes, threads and
 * traces share a second counter for serials. Maps keep each string and each class layout to one
 * record.
 */
package org.graalvm.tools.insight.heap.instrument;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Writes the HPROF records the heap generator needs. Readers want the records of each kind together and the heap dump
// segment last, so records gather in memory by tag until close() writes them in tag order, the heap as one segment.
final class HprofWriter implements Closeable {

    /**
     * Field and array type codes; type produces OBJECT, BOOLEAN, INT, LONG and DOUBLE, and CHAR is
     * used only for string arrays.
     */
    static final byte OBJECT = 2;
    static final byte BOOLEAN = 4;
    static final byte CHAR = 5;
    static final byte DOUBLE = 7;
    static final byte INT = 10;
    static final byte LONG = 11;
    private static final int ID_SIZE = 8;

    private final DataOutputStream out;
    /**
     * The header timestamp; each record's time is an offset from it.
     */
    private final long start = System.currentTimeMillis();
    /**
     * One byte buffer per record tag, kept in tag order for close.
     */
    private final Map<Integer, ByteArrayOutputStream> records = new TreeMap<>();
    /**
     * Heap sub-records gather here until close wraps them in one record.
     */
    private final ByteArrayOutputStream segmentBytes = new ByteArrayOutputStream();
    private final DataOutputStream segment = new DataOutputStream(segmentBytes);
    private final Map<String, Long> strings = new HashMap<>();
    private final Map<String, ClassDump> classes = new HashMap<>();
    private long lastId;
    private int lastSerial;

    /**
     * A written class: its object ID, the serial that stack frames refer to, its field types in
     * order, and the byte size of one instance's field data.
     */
    record ClassDump(long id, int serial, byte[] types, int size) {
    }

    HprofWriter(OutputStream out) throws IOException {
        this.out = new DataOutputStream(new BufferedOutputStream(out));
        // The header is the version string with its terminating zero byte, then the ID size 8 and
        // the start time in milliseconds.
        this.out.write("JAVA PROFILE 1.0.2\0".getBytes(StandardCharsets.US_ASCII));
        this.out.writeInt(ID_SIZE);
        this.out.writeLong(start);
    }

    /**
     * Boolean, Integer, Long and Double values become primitive fields; anything else, including
     * null and String, is a reference.
     */
    static byte type(Object value) {
        if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof Integer) {
            return INT;
        } else if (value instanceof Long) {
            return LONG;
        } else if (value instanceof Double) {
            return DOUBLE;
        }
        return OBJECT;
    }

    private static int size(byte type) {
        // Bytes per field value: 1 for a boolean, 4 for an int, and 8 for a long, a double or a
        // reference, since IDs are 8 bytes; fields of types {OBJECT, INT, DOUBLE} take 8 + 4 + 8 =
        // 20.
        return type == BOOLEAN ? 1 : type == INT ? 4 : 8;
    }

    long newId() {
        return ++lastId;
    }

    int newSerial() {
        return ++lastSerial;
    }

    private DataOutputStream record(int tag, int length) throws IOException {
        // Each record starts with its tag, the time since start in microseconds (milliseconds
        // times 1000, cast to int) and the body length the caller gives, so the caller must write
        // exactly that many bytes.
        DataOutputStream record = new DataOutputStream(records.computeIfAbsent(tag, t -> new ByteArrayOutputStream()));
        record.writeByte(tag);
        record.writeInt((int) ((System.currentTimeMillis() - start) * 1000));
        record.writeInt(length);
        return record;
    }

    /**
     * Returns the ID of a UTF-8 string record, writing the record only the first time a text is
     * seen, so naming one method twice writes it once.
     */
    private long name(String text) throws IOException {
        Long id = strings.get(text);
        if (id == null) {
            id = newId();
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            DataOutputStream record = record(0x01, ID_SIZE + bytes.length);
            record.writeLong(id);
            record.write(bytes);
            strings.put(text, id);
        }
        return id;
    }

    ClassDump defineClass(String name, List<String> fields, byte[] types) throws IOException {
        // The key joins name, field names and types, e.g. "Item[label, index][2, 10]", so the same
        // name with another member set or field type gets a separate class.
        String key = name + fields + Arrays.toString(types);
        ClassDump type = classes.get(key);
        if (type == null) {
            int size = 0;
            for (byte fieldType : types) {
                size += size(fieldType);
            }
            type = new ClassDump(newId(), newSerial(), types, size);
            long nameId = name(name);
            // The load class body is 4 + 8 + 4 + 8 = 24 bytes: serial, class ID, a zero stack
            // trace serial and the name ID.
            DataOutputStream record = record(0x02, 8 + 2 * ID_SIZE);
            record.writeInt(type.serial());
            record.writeLong(type.id());
            record.writeInt(0);
            record.writeLong(nameId);
            // Class dump sub-record: class ID, zero trace serial, six zero IDs for linked objects,
            // the instance size, an empty constant pool and no static fields, then each instance
            // field as a name ID and a type.
            segment.writeByte(0x20);
            segment.writeLong(type.id());
            segment.writeInt(0);
            for (int i = 0; i < 6; i++) {
                segment.writeLong(0);
            }
            segment.writeInt(size);
            segment.writeShort(0);
            segment.writeShort(0);
            segment.writeShort(fields.size());
            for (int i = 0; i < types.length; i++) {
                segment.writeLong(name(fields.get(i)));
                segment.writeByte(types[i]);
            }
            classes.put(key, type);
        }
        return type;
    }

    /**
     * Writes an instance dump sub-record. values must follow type.types() in order, with
     * references given as Long IDs; the default branch writes these with writeLong, as it does
     * LONG values.
     */
    void instance(long id, ClassDump type, Object[] values) throws IOException {
        segment.writeByte(0x21);
        segment.writeLong(id);
        segment.writeInt(0);
        segment.writeLong(type.id());
        segment.writeInt(type.size());
        for (int i = 0; i < values.length; i++) {
            switch (type.types()[i]) {
                case BOOLEAN -> segment.writeBoolean((Boolean) values[i]);
                case INT -> segment.writeInt((Integer) values[i]);
                case DOUBLE -> segment.writeDouble((Double) values[i]);
                default -> segment.writeLong((Long) values[i]);
            }
        }
    }

    /**
     * Writes value as a char array plus a java.lang.String whose single reference field, value,
     * points at it. The length counts UTF-16 units, as writeChars writes 2 bytes per unit, so
     * "héllo" stores 5 chars in 10 bytes.
     */
    void string(long id, String value) throws IOException {
        defineClass("char[]", List.of(), new byte[0]);
        long array = newId();
        segment.writeByte(0x23);
        segment.writeLong(array);
        segment.writeInt(0);
        segment.writeInt(value.length());
        segment.writeByte(CHAR);
        segment.writeChars(value);
        instance(id, defineClass("java.lang.String", List.of("value"), new byte[]{OBJECT}), new Object[]{array});
    }

    /**
     * The stack frame record holds four IDs plus a class serial and a line, 4 × 8 + 8 = 40 bytes:
     * the frame ID, the method name, an empty signature and the source file name. Returns the
     * frame ID that thread lists.
     */
    long stackFrame(String method, String sourceFile, int classSerial, int line) throws IOException {
        long id = newId();
        long methodId = name(method);
        long signatureId = name("");
        long sourceFileId = name(sourceFile);
        DataOutputStream record = record(0x04, 4 * ID_SIZE + 8);
        record.writeLong(id);
        record.writeLong(methodId);
        record.writeLong(signatureId);
        record.writeLong(sourceFileId);
        record.writeInt(classSerial);
        record.writeInt(line);
        return id;
    }

    /**
     * Roots object at the given frame number of the given thread serial.
     */
    void rootJavaFrame(long object, int thread, int frameNumber) throws IOException {
        segment.writeByte(0x03);
        segment.writeLong(object);
        segment.writeInt(thread);
        segment.writeInt(frameNumber);
    }

    /**
     * The stack trace record takes 12 + 8n bytes, so 3 frames take 36. A field-less
     * java.lang.Thread instance follows, along with a root sub-record tying it to the thread
     * serial and the new trace serial.
     */
    void thread(int thread, long[] frames) throws IOException {
        int trace = newSerial();
        DataOutputStream record = record(0x05, 12 + frames.length * ID_SIZE);
        record.writeInt(trace);
        record.writeInt(thread);
        record.writeInt(frames.length);
        for (long frame : frames) {
            record.writeLong(frame);
        }
        long id = newId();
        instance(id, defineClass("java.lang.Thread", List.of(), new byte[0]), new Object[0]);
        segment.writeByte(0x08);
        segment.writeLong(id);
        segment.writeInt(thread);
        segment.writeInt(trace);
    }

    @Override
    public void close() throws IOException {
        // The segment length is known only now. The segment and an empty end record take the two
        // highest keys, so the loop writes the buffers in key order 0x01, 0x02, 0x04, 0x05, 0x1C,
        // 0x2C.
        segmentBytes.writeTo(record(0x1C, segmentBytes.size()));
        record(0x2C, 0);
        for (ByteArrayOutputStream bytes : records.values()) {
            bytes.writeTo(out);
        }
        out.close();
    }
}
