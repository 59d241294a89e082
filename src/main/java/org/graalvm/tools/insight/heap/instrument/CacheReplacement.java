/*
 * Picks what HeapObject does when its dump cache overflows: FLUSH writes it out, LRU calls
 * dropOldest.
 */
package org.graalvm.tools.insight.heap.instrument;

enum CacheReplacement {
    FLUSH,
    LRU
}
