// Stand-in for Truffle's LibraryFactory: hands out the uncached library that a library class registers for itself.
package com.oracle.truffle.api.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * resolve makes a new factory on each call; Truffle returns one shared factory per library.
 */
public final class LibraryFactory<T extends Library> {

    private static final Map<Class<?>, Library> UNCACHED = new ConcurrentHashMap<>();

    private final Class<T> library;

    private LibraryFactory(Class<T> library) {
        this.library = library;
    }

    public static <T extends Library> void register(Class<T> library, T uncached) {
        UNCACHED.put(library, uncached);
    }

    public static <T extends Library> LibraryFactory<T> resolve(Class<T> library) {
        return new LibraryFactory<>(library);
    }

    public T getUncached() {
        LibraryExport.initialize(library);
        return library.cast(UNCACHED.get(library));
    }
}
