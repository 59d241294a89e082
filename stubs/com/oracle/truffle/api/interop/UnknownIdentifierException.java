// Stand-in for Truffle's UnknownIdentifierException: a member a receiver does not have.
package com.oracle.truffle.api.interop;

public final class UnknownIdentifierException extends InteropException {

    private static final long serialVersionUID = 1L;

    private UnknownIdentifierException(String identifier) {
        super("Unknown identifier: " + identifier);
    }

    public static UnknownIdentifierException create(String identifier) {
        return new UnknownIdentifierException(identifier);
    }
}
