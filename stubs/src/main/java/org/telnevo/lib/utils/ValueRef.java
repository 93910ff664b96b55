// Stand-in for the outside library org.telnevo.lib (not served by any registry): mutable holder of one value, used as an out-parameter.
package org.telnevo.lib.utils;

public class ValueRef<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
