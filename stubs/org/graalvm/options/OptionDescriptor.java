// Stand-in for GraalVM's OptionDescriptor: an option's name and key, as the host looks it up.
package org.graalvm.options;

/**
 * Holds only key and name; GraalVM's descriptor also carries help, category and stability.
 */
public final class OptionDescriptor {

    private final OptionKey<?> key;
    private final String name;

    private OptionDescriptor(OptionKey<?> key, String name) {
        this.key = key;
        this.name = name;
    }

    public static Builder newBuilder(OptionKey<?> key, String name) {
        return new Builder(key, name);
    }

    public OptionKey<?> getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public static final class Builder {

        private final OptionKey<?> key;
        private final String name;

        private Builder(OptionKey<?> key, String name) {
            this.key = key;
            this.name = name;
        }

        public OptionDescriptor build() {
            return new OptionDescriptor(key, name);
        }
    }
}
