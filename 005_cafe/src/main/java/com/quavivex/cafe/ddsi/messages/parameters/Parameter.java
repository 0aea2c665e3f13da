/*
 * Holds a numeric parameter id together with its typed value; both are set in the constructor and
 * exposed only through getters.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

public class Parameter<T> {

    private int           parameterId;
    private T             value;

    public Parameter(int paramId, T value) {
        this.parameterId = paramId;
        this.value = value;
    }
    
    public final int getPID() {
        return parameterId;
    }
    
    public final T getValue() {
        return value;
    }
    
}
