/*
 * Holds a parameter id with its decoded value; both are set once in the constructor.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

public class TypedParameter<T>{
	private int pid;
	private T value;
	
	public TypedParameter(int pid, T value) {
		this.pid = pid;
		this.value = value;
	}

	public final int getPid() {
		return pid;
	}

	public final T getValue() {
		return value;
	}
	
}
