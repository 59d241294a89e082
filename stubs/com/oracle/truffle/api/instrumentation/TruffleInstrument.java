// Stand-in for Truffle's TruffleInstrument: the life cycle an engine gives an instrument. The engine's part is
// InstrumentHost beside it.
package com.oracle.truffle.api.instrumentation;

import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionValues;

import java.util.ArrayList;
import java.util.List;

public abstract class TruffleInstrument {

    protected abstract void onCreate(Env env);

    protected void onDispose(Env env) {
    }

    protected OptionDescriptors getOptionDescriptors() {
        return OptionDescriptors.create(List.of());
    }

    public static final class Env {

        private final OptionValues options;
        final List<Object> services = new ArrayList<>();

        Env(OptionValues options) {
            this.options = options;
        }

        public OptionValues getOptions() {
            return options;
        }

        public void registerService(Object service) {
            services.add(service);
        }
    }
}
