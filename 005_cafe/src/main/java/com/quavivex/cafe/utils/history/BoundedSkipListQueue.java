/*
 * Sorted concurrent set that also acts as a Queue: poll, peek, element and remove all work on the
 * lowest element by the set's ordering, not by arrival order. When capacity is zero or more, add
 * and offer drop lowest elements until the size fits again. Equal elements are kept once, as in
 * any set.
 */
package com.quavivex.cafe.utils.history;

import java.util.Collection;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentSkipListSet;

public final class BoundedSkipListQueue<TYPE> extends ConcurrentSkipListSet<TYPE> implements Queue<TYPE> {

	private static final long	serialVersionUID	= 6687139307042248806L;
	/**
	 * A negative value means no bound; the comparator constructor leaves it at -1.
	 */
	int capacity 									= -1;
	
	public BoundedSkipListQueue() {
		this(-1);
	}

	public BoundedSkipListQueue(int capacity) {
		this.capacity = capacity;
	}

	private BoundedSkipListQueue(Comparator<? super TYPE> c) {
		super(c);
	}

	/**
	 * Synchronized so the insert and its eviction happen as one step. Example with capacity 2 and
	 * {1,3}: adding 2 gives {1,2,3}, size 3 > 2, so 1 is polled, leaving {2,3}.
	 */
	@Override
	public final synchronized boolean add(TYPE e) {
		boolean b = super.add(e);
		if (capacity >= 0) {
			while(size() > capacity) {
				pollFirst();
			}
		}
		return b;
	}

	@Override
	public final boolean addAll(Collection<? extends TYPE> c) {
		throw new UnsupportedOperationException();
	}

	public final boolean isFull() {
		return size() == capacity;
	}

	/**
	 * Returns true when nothing was evicted and false when at least one lowest element was dropped
	 * to stay within capacity.
	 */
	@Override
	public final synchronized boolean offer(TYPE e) {
		super.add(e);
		
		Object removed = null;
		if (capacity >= 0) {
			while(size() > capacity) {
				removed = pollFirst();
			}
		}
		
		return removed == null;
	}

	@Override
	public final TYPE remove() {
		final Object o;
		if ((o = pollFirst()) == null) {
			throw new NoSuchElementException();
		}
		else {
			return (TYPE) o;
		}
	}

	@Override
	public final TYPE poll() {
		return pollFirst();
	}

	@Override
	public final TYPE element() {
		return first();
	}

	/**
	 * Returns null for an empty set instead of letting first() throw NoSuchElementException.
	 */
	@Override
	public final TYPE peek() {
		try {
			return first();
		}
		catch (NoSuchElementException e) {
			return null;
		}
	}
}
