// Stand-in for Truffle's LibraryExport: the registry of hand-kept exports. A class marked @ExportLibrary gets its
// <package>.<SimpleName>Gen loaded on first use, whose static block registers the export.
package com.oracle.truffle.api.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LibraryExport<T extends Library> {

    private static final Map<Class<?>, LibraryExport<?>> EXPORTS = new ConcurrentHashMap<>();

    private final Class<? extends T> library;

    /**
     * The receiver class, default-export flag, AOT flag and priority are dropped here, while
     * Truffle's LibraryExport keeps them.
     */
    protected LibraryExport(Class<? extends T> library, Class<?> receiverClass, boolean isDefaultExport, boolean isAOT, int priority) {
        this.library = library;
    }

    protected abstract T createUncached(Object receiver);

    protected abstract T createCached(Object receiver);

    public static void register(Class<?> receiverClass, LibraryExport<?>... exports) {
        // Every export goes under the same receiver-class key, so when several are passed only the
        // last is kept.
        for (LibraryExport<?> export : exports) {
            EXPORTS.put(receiverClass, export);
        }
    }

    public static <T extends Library> T getUncached(Class<T> library, Object receiver) {
        if (receiver == null) {
            return null;
        }
        Class<?> type = receiver.getClass();
        if (!EXPORTS.containsKey(type) && type.isAnnotationPresent(ExportLibrary.class)) {
            initialize(type.getPackageName() + "." + type.getSimpleName() + "Gen", type);
        }
        LibraryExport<?> export = EXPORTS.get(type);
        return export == null || export.library != library ? null : library.cast(export.createUncached(receiver));
    }

    static void initialize(Class<?> type) {
        initialize(type.getName(), type);
    }

    private static void initialize(String className, Class<?> type) {
        try {
            Class.forName(className, true, type.getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("No library export " + className, ex);
        }
    }
}
