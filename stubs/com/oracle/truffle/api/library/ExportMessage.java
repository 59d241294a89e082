// Stand-in for Truffle's ExportMessage annotation: marks the methods a library export calls.
package com.oracle.truffle.api.library;

public @interface ExportMessage {
}
