// Stand-in for the GraalVM engine and an Insight script. It starts an instrument with the --name=value options of its
// arguments, hands out the symbols the instrument offers, and disposes it. Its main plays a script: it takes the heap
// symbol of HeapDumpInstrument and dumps a small object graph of its own through it. Its public classes stand for the
// script's objects, their public fields for their members.
package com.oracle.truffle.api.instrumentation;

import com.oracle.truffle.api.interop.InteropLibrary;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionValues;
import org.graalvm.tools.insight.Insight;
import org.graalvm.tools.insight.heap.instrument.HeapDumpInstrument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class InstrumentHost implements AutoCloseable {

    private final TruffleInstrument instrument;
    private final TruffleInstrument.Env env;

    public InstrumentHost(TruffleInstrument instrument, String... args) {
        Map<OptionKey<?>, Object> values = new HashMap<>();
        for (String arg : args) {
            String[] option = arg.replaceFirst("^--", "").split("=", 2);
            OptionKey<?> key = null;
            for (OptionDescriptor descriptor : instrument.getOptionDescriptors()) {
                key = descriptor.getName().equals(option[0]) ? descriptor.getKey() : key;
            }
            if (key == null || option.length < 2) {
                throw new IllegalArgumentException("Unknown option: " + arg);
            }
            values.put(key, parse(key.getDefaultValue(), option[1]));
        }
        this.instrument = instrument;
        this.env = new TruffleInstrument.Env(new OptionValues() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(OptionKey<T> key) {
                return values.containsKey(key) ? (T) values.get(key) : key.getDefaultValue();
            }
        });
        instrument.onCreate(env);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(Object defaultValue, String text) {
        if (defaultValue instanceof Integer) {
            return Integer.valueOf(text);
        } else if (defaultValue instanceof Enum<?> value) {
            return Enum.valueOf((Class) value.getDeclaringClass(), text.toUpperCase(Locale.ROOT));
        }
        return text;
    }

    /**
     * Looks the name up directly among the registered SymbolProvider services; under Insight, a
     * provider's symbols are instead made available to the Insight scripts themselves.
     */
    public Object symbol(String name) throws Exception {
        for (Object service : env.services) {
            if (service instanceof Insight.SymbolProvider provider && provider.symbolsWithValues().containsKey(name)) {
                return provider.symbolsWithValues().get(name);
            }
        }
        return null;
    }

    @Override
    public void close() {
        instrument.onDispose(env);
    }

    public static final class Dump {
        public String format = "1.0";
        public Object depth;
        public Object events;

        public Dump(Object depth, Object... events) {
            this.depth = depth;
            this.events = events;
        }
    }

    public static final class Event {
        public Object stack;

        public Event(Object... stack) {
            this.stack = stack;
        }
    }

    public static final class Element {
        public Object at;
        public Object frame;
        public Object depth;

        public Element(Object at, Object frame) {
            this.at = at;
            this.frame = frame;
        }
    }

    public static final class Location {
        public String name;
        public Source source;
        public int line;

        public Location(String name, String source, int line) {
            this.name = name;
            this.source = new Source();
            this.source.name = source;
            this.line = line;
        }
    }

    public static final class Source {
        public String name;
    }

    public static final class Item {
        public String label;
        public int index;
        public double weight;
        public Item next;

        public Item(String label, int index, Item next) {
            this.label = label;
            this.index = index;
            this.weight = index + 0.5;
            this.next = next;
        }
    }

    public static final class Frame {
        public Item list;
        public int size;

        public Frame(Item list, int size) {
            this.list = list;
            this.size = size;
        }
    }

    public static void main(String[] args) throws Exception {
        String file = null;
        try (InstrumentHost host = new InstrumentHost(new HeapDumpInstrument(), args)) {
            InteropLibrary interop = InteropLibrary.getUncached();
            Object heap = host.symbol("heap");
            if (heap == null) {
                System.out.println("No heap symbol: start with --heap.dump=FILE");
                return;
            }
            Item list = null;
            for (int i = 1; i <= 3; i++) {
                list = new Item("item " + i, i, list);
                interop.invokeMember(heap, "dump", new Dump(2, new Event(new Element(new Location("push", "list.js", 10 + i), new Frame(list, i)))));
                System.out.println("dumped push at list.js:" + (10 + i) + " with " + i + " items, depth 2");
            }
            if (!interop.isNull(interop.readMember(heap, "cache"))) {
                interop.invokeMember(heap, "flush");
            }
            for (String arg : args) {
                file = arg.startsWith("--heap.dump=") ? arg.substring(12) : file;
            }
        }
        System.out.println("wrote " + file + ": " + Files.size(Path.of(file)) + " bytes");
    }
}
