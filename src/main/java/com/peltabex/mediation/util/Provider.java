/*
 * Supplies a value of type T each time get is called.
 */
package com.peltabex.mediation.util;

public interface Provider<T> {
    T get();
}
