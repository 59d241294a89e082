// Stand-in for Truffle's ExportLibrary annotation: a class carrying it has its export in <package>.<SimpleName>Gen.
package com.oracle.truffle.api.library;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ExportLibrary {
    Class<? extends Library> value();
}
