// Stand-in for Truffle's TruffleObject: marks the objects that export interop messages.
package com.oracle.truffle.api.interop;

public interface TruffleObject {
}
