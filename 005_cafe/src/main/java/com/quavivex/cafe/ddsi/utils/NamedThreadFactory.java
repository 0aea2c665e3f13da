/*
 * Creates threads named after a fixed prefix followed by '#' and a per-factory running count.
 */
package com.quavivex.cafe.ddsi.utils;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    // ========================================================================
    // ATTRIBUTES
    // ========================================================================
    private String prefix;
    private long counter = 0;

    // ========================================================================
    // CONSTRUCTOR
    // ========================================================================
    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // The count goes up before the name is built, so with prefix "rx" the first thread is
        // "rx#1" and the second "rx#2".
        increaseCounter();
        return new Thread(r, prefix + "#" + counter);
    }

    private void increaseCounter() {
        ++counter;
    }
}
