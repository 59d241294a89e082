/*
 * Is the object offered to Insight scripts as heap, with the invocable members dump(data) and
 * flush() and a readable cache. Each dump is checked at once, then written straight to the HPROF
 * file or, when the cache size is above 0, kept in a MemoryDump cache whose replacement policy
 * acts once it holds more than cacheSize dumps. The output file opens on the first write. close
 * flushes the cache and closes the generator, and only then is the file complete.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import org.graalvm.tools.insight.Insight;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

@ExportLibrary(InteropLibrary.class)
final class HeapObject implements TruffleObject, Insight.SymbolProvider {

    private final String path;
    private final int cacheSize;
    private final CacheReplacement cacheReplacement;
    private final MemoryDump cache;
    private HeapGenerator generator;

    HeapObject(String path, int cacheSize, CacheReplacement cacheReplacement) {
        this.path = path;
        this.cacheSize = cacheSize;
        this.cacheReplacement = cacheReplacement;
        // A cache size of 0 or less means no cache, and readMember then answers cache with
        // NullObject.
        this.cache = cacheSize > 0 ? new MemoryDump() : null;
    }

    @Override
    public Map<String, ? extends Object> symbolsWithValues() {
        // Offers heap only when a dump path is set; otherwise scripts get no heap symbol.
        return path.isEmpty() ? Map.of() : Map.of("heap", this);
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(boolean includeInternal) {
        // The same three names whatever includeInternal is; only cache is readable, and only dump
        // and flush are invocable.
        return new MemoryDump.MembersArray("dump", "flush", "cache");
    }

    @ExportMessage
    boolean isMemberReadable(String member) {
        return "cache".equals(member);
    }

    @ExportMessage
    Object readMember(String member) throws UnknownIdentifierException {
        if (!isMemberReadable(member)) {
            throw UnknownIdentifierException.create(member);
        }
        return cache == null ? NullObject.INSTANCE : cache;
    }

    @ExportMessage
    boolean isMemberInvocable(String member) {
        return "dump".equals(member) || "flush".equals(member);
    }

    @ExportMessage
    Object invokeMember(String member, Object[] arguments) throws ArityException, UnknownIdentifierException {
        if (!isMemberInvocable(member)) {
            throw UnknownIdentifierException.create(member);
        }
        // dump takes exactly the dump object and flush takes nothing; other argument counts raise
        // ArityException.
        int arity = "dump".equals(member) ? 1 : 0;
        if (arguments.length != arity) {
            throw ArityException.create(arity, arity, arguments.length);
        }
        try {
            if (arity == 1) {
                dump(arguments[0]);
            } else {
                flush();
            }
        } catch (IOException ex) {
            // I/O failures from the file reach the script as HeapException.
            throw new HeapException(ex.getMessage());
        }
        return NullObject.INSTANCE;
    }

    /**
     * Called from onDispose: cached dumps are written first, then the generator closes, which
     * writes all buffered HPROF records. If nothing was ever written, no file is created.
     */
    void close() {
        try {
            flush();
            if (generator != null) {
                generator.close();
            }
        } catch (IOException ex) {
            throw new HeapException(ex.getMessage());
        }
    }

    private void dump(Object dump) throws IOException {
        HeapGenerator.check(dump);
        if (cache == null) {
            generator().dump(dump);
            return;
        }
        // With cacheSize 2, the third dump makes the size 3; FLUSH then writes all three and
        // empties the cache, while LRU passes 2 to dropOldest.
        cache.add(dump);
        if (cache.size() > cacheSize) {
            if (cacheReplacement == CacheReplacement.FLUSH) {
                flush();
            } else {
                cache.dropOldest(cacheSize);
            }
        }
    }

    private void flush() throws IOException {
        // An absent or empty cache writes nothing and opens no file. The cache itself is passed as
        // the dump, so its contents go through one generator call with one ID map.
        if (cache != null && cache.size() > 0) {
            generator().dump(cache);
            cache.clear();
        }
    }

    /**
     * Opens the file at path on first use, truncating any existing file, and reuses it afterwards.
     */
    private HeapGenerator generator() throws IOException {
        if (generator == null) {
            generator = new HeapGenerator(new FileOutputStream(path));
        }
        return generator;
    }

    /**
     * Interop null, returned by invokeMember and by readMember when caching is off.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class NullObject implements TruffleObject {

        static final NullObject INSTANCE = new NullObject();

        private NullObject() {
        }

        @ExportMessage
        boolean isNull() {
            return true;
        }
    }
}
