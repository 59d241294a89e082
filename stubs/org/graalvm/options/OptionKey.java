// Stand-in for GraalVM's OptionKey: an option with its default value.
package org.graalvm.options;

public final class OptionKey<T> {

    private final T defaultValue;

    public OptionKey(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
