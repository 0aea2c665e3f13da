package com.quavivex.cafe.sub;

public interface SampleFilter<TYPE> {

    /**
     * Takes no arguments, so an implementation must decide from its own state.
     */
    public boolean matches();

    /**
     * Gets no sample either, so a filter must hold whatever state it tests.
     */
    public boolean accepts();

}
