/*
 * A sorted, concurrent skip-list set that also acts as a Queue and can hold at most capacity
 * elements. Inserting through add or offer places the element in sort order; once the size goes
 * over capacity, the smallest elements are removed until it fits. A negative capacity means
 * unbounded. The queue head is the smallest element.
 */
package com.quavivex.cafe.utils.history;

import java.util.Collection;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentSkipListSet;

public final class BoundedSkipListQueue<TYPE> extends
		ConcurrentSkipListSet<TYPE> implements Queue<TYPE> {

	private static final long serialVersionUID = 6687139307042248806L;
	/**
	 * Negative means no bound.
	 */
	int capacity = -1;

	public BoundedSkipListQueue() {
		this(-1);
	}

	public BoundedSkipListQueue(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Private and unused by the public constructors; a set created here is always unbounded.
	 */
	private BoundedSkipListQueue(Comparator<? super TYPE> comparator) {
		super(comparator);
		capacity = -1;
	}

	@Override
	public final synchronized boolean add(TYPE t) {
		// Set semantics apply, so an element equal to one already present is not added and b is
		// false.
		boolean b = super.add(t);
		if (capacity < 0) {
			return b;
		}
		// The element just added may itself be the smallest and be removed here. For example, with
		// capacity 2 holding {5, 7}, adding 3 gives {3, 5, 7} and then removes 3.
		while (size() > capacity) {
			super.pollFirst();
		}
		return b;
	}

	@Override
	public final boolean addAll(Collection<? extends TYPE> c) {
		// Bulk insertion would skip the capacity check in add, so it is refused.
		throw new UnsupportedOperationException();
	}

	private boolean isFull() {
		if (size() == capacity) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final synchronized boolean offer(TYPE t) {
		// Unlike add, the return value does not report duplicates.
		super.add(t);
		TYPE o = null;
		if (capacity < 0) {
			return true;
		}
		// drop the smallest elements until the capacity is respected
		while (size() > capacity) {
			o = pollFirst();
		}
		// o stays null only if nothing was removed, so false means at least one element was
		// evicted to make room.
		if (o == null) {
			return true;
		}
		return false;

	}

	@Override
	public final TYPE remove() {
		TYPE t;
		if ((t = pollFirst()) == null) {
			throw new NoSuchElementException();
		}
		return t;
	}

	@Override
	public final TYPE poll() {
		return pollFirst();
	}

	@Override
	public final TYPE element() {
		// Throws NoSuchElementException when empty, as Queue.element requires.
		return first();
	}

	@Override
	public final TYPE peek() {
		try {
			return first();
		} catch (NoSuchElementException e) {
		}
		return null;
	}

	@Override
	public final boolean equals(Object o) {
		return super.equals(o);
	}
}
