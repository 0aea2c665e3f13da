/*
 * Declares a no-argument accept test for filtering samples of a type.
 */
package com.quavivex.cafe.sub;

public interface SampleFilter<TYPE> {
	public boolean accepts();
}
