// Stand-in for Truffle's Cached annotation: marks an exported message's parameter as a value cached by the export, such as a profile.
package com.oracle.truffle.api.dsl;

public @interface Cached {
}
