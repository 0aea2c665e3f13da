/*
 * Names each new thread with this factory's prefix, a "#", and a per-factory count starting at 1,
 * giving names such as worker#1 and worker#2.
 */
package com.quavivex.cafe.ddsi.utils;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    private long counter = 0;

    private String prefix;

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, prefix + "#" + (++counter));
    }

}
