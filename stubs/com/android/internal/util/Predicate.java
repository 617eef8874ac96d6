package com.android.internal.util;

/**
 * Stand-in for the platform's hidden interface of this name, which ACRA 4.9.2 implements
 * (org.acra.util.IOUtils, LogCatCollector) and which newer Android versions no longer ship:
 * without it ACRA.init fails there with NoClassDefFoundError.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
