/*
 * Pairs a parameter ID with its decoded value. ParameterRegistry creates these when reading a list
 * and looks up the codec by getPid() when writing one.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

public class PidValue<T>
{
	private int pid;
	private T value;
	
	public PidValue(int pid, T value) {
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
