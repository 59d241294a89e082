// Stand-in for GraalVM's OptionValues: the values the host gave an instrument's options.
package org.graalvm.options;

public interface OptionValues {

    <T> T get(OptionKey<T> key);
}
