// Stand-in for Truffle's InteropException: the checked base of the interop exceptions.
package com.oracle.truffle.api.interop;

public abstract class InteropException extends Exception {

    private static final long serialVersionUID = 1L;

    InteropException(String message) {
        super(message);
    }
}
