package com.quavivex.cafe.ddsi.messages.parameters;

/**
 * Pairs a parameter id (PID) with its decoded value. Neither changes after construction, and the
 * value is stored as given.
 */
public class Parameter<T> {

    private int pid;
    private T value;

    public Parameter(int pid, T value) {
        this.pid = pid;
        this.value = value;
    }

    public final int getPID() {
        return pid;
    }

    public final T getValue() {
        return value;
    }

}
