// Stand-in for Truffle's GeneratedBy annotation: marks a hand-kept export with the class it exports.
package com.oracle.truffle.api.dsl;

public @interface GeneratedBy {
    Class<?> value();
}
