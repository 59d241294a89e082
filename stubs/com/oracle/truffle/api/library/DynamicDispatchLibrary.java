// Stand-in for Truffle's DynamicDispatchLibrary: no receiver here dispatches dynamically, so dispatch answers null.
package com.oracle.truffle.api.library;

public abstract class DynamicDispatchLibrary extends Library {

    static {
        LibraryFactory.register(DynamicDispatchLibrary.class, new DynamicDispatchLibrary() {
            @Override
            public boolean accepts(Object receiver) {
                return true;
            }
        });
    }

    public Class<?> dispatch(Object receiver) {
        return null;
    }
}
