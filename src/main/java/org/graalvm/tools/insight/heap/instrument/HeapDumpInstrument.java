/*
 * Starts the heap dump tool inside a Truffle engine. onCreate reads the dump path, cache size and
 * cache replacement options into one HeapObject and registers it as a service, through which it
 * offers its heap symbol. onDispose closes that object, which writes any cached dumps and finishes
 * the file. The defaults are an empty path, a cache size of 0 (no cache) and FLUSH.
 */
package org.graalvm.tools.insight.heap.instrument;

import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionValues;

import java.util.List;

public final class HeapDumpInstrument extends TruffleInstrument {

    static final OptionKey<String> DUMP = new OptionKey<>("");
    static final OptionKey<Integer> CACHE_SIZE = new OptionKey<>(0);
    static final OptionKey<CacheReplacement> CACHE_REPLACEMENT = new OptionKey<>(CacheReplacement.FLUSH);

    private HeapObject heap;

    @Override
    protected void onCreate(Env env) {
        OptionValues options = env.getOptions();
        heap = new HeapObject(options.get(DUMP), options.get(CACHE_SIZE), options.get(CACHE_REPLACEMENT));
        env.registerService(heap);
    }

    @Override
    protected void onDispose(Env env) {
        heap.close();
    }

    @Override
    protected OptionDescriptors getOptionDescriptors() {
        return OptionDescriptors.create(List.of(
                        OptionDescriptor.newBuilder(DUMP, "heap.dump").build(),
                        OptionDescriptor.newBuilder(CACHE_SIZE, "heap.cacheSize").build(),
                        OptionDescriptor.newBuilder(CACHE_REPLACEMENT, "heap.cacheReplacement").build()));
    }
}
