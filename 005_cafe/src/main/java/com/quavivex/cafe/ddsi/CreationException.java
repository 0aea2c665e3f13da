/*
 * A checked DDSIException whose message always starts with "Failed to create ", so callers pass
 * only what failed, e.g. "Participant on domain 3".
 */
package com.quavivex.cafe.ddsi;

public class CreationException extends DDSIException{
	
	private static final String MSG_PREFIX = "Failed to create ";
	private static final long serialVersionUID = -8076947366019276858L;
	public CreationException(String msg){
		super(MSG_PREFIX+msg);
	}
	public CreationException(String msg, Throwable cause){
		super(MSG_PREFIX+msg,cause);
	}
}
