/*
 * Creates threads named with the given prefix, "#", and a per-factory counter that starts at 1 and
 * rises with each thread.
 */
package com.quavivex.cafe.ddsi.utils;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

	private long threadCounter;
	private String namePrefix;

	public NamedThreadFactory(String namePrefix){
		threadCounter = 0;
		this.namePrefix = namePrefix;
	}

	public Thread newThread(Runnable r) {
		threadCounter++;
		return new Thread(r, namePrefix + "#" + threadCounter);
	}
}
