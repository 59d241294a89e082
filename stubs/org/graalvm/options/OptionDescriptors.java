// Stand-in for GraalVM's OptionDescriptors: the options an instrument lists.
package org.graalvm.options;

import java.util.List;

public interface OptionDescriptors extends Iterable<OptionDescriptor> {

    static OptionDescriptors create(List<OptionDescriptor> descriptors) {
        return descriptors::iterator;
    }
}
