// Stand-in for Truffle's ArityException: an invocation with the wrong number of arguments.
package com.oracle.truffle.api.interop;

public final class ArityException extends InteropException {

    private static final long serialVersionUID = 1L;

    private ArityException(int expectedMinArity, int expectedMaxArity, int actualArity) {
        super("Arity error - expected: " + expectedMinArity + " actual: " + actualArity);
    }

    public static ArityException create(int expectedMinArity, int expectedMaxArity, int actualArity) {
        return new ArityException(expectedMinArity, expectedMaxArity, actualArity);
    }
}
