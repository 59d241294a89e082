/*
 * Unchecked error that HeapGenerator and HeapObject raise for invalid dumps, interop failures and
 * I/O errors.
 */
package org.graalvm.tools.insight.heap.instrument;

final class HeapException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    HeapException(String message) {
        super(message);
    }
}
