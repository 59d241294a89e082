// Stand-in for Truffle's InvalidArrayIndexException: an index outside an array.
package com.oracle.truffle.api.interop;

public final class InvalidArrayIndexException extends InteropException {

    private static final long serialVersionUID = 1L;

    private InvalidArrayIndexException(long index) {
        super("Invalid array index " + index + ".");
    }

    public static InvalidArrayIndexException create(long index) {
        return new InvalidArrayIndexException(index);
    }
}
