/*
 * A fixed-size circular queue over an array, indexed by head and tail. When the buffer is full, a
 * new element replaces the oldest one. Elements are read from head and written at tail, and both
 * indexes wrap to zero at the end of the array. Because head equals tail both when the buffer is
 * empty and when it is full, the full flag tells these two cases apart. Bulk queries, contains,
 * toArray and iterator removal all throw.
 */
package com.quavivex.cafe.utils.history;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A ring buffer, essentially a bounded queue that drops its oldest element
 * when full.
 */
public class RingBuffer<E> extends AbstractQueue<E> {
	private E[] elements;
	/**
	 * Index of the oldest element, the next one to be polled.
	 */
	private int head;
	/**
	 * Index where the next element will be written.
	 */
	private int tail;
	/**
	 * Set when a write makes tail catch up with head, and cleared by every poll.
	 */
	private boolean full;

	@SuppressWarnings("unchecked")
	public RingBuffer(final int capacity) {
		head = tail = 0;
		full = false;
		elements = (E[]) new Object[capacity];
	}

	private int capacity() {
		return elements.length;
	}

	@Override
	public int size() {
		if (head < tail) {
			return tail - head;
		} else if (tail == head) {
			if (full) {
				return elements.length;
			}
			return 0;
		} else {
			// Wrapped case. For example, with capacity 5, head 3 and tail 1, the elements sit at
			// indexes 3, 4 and 0, giving 1 + (5 - 3) = 3.
			return (tail + (elements.length - head));
		}
	}

	public final boolean isFull() {
		return full;
	}

	@Override
	public boolean isEmpty() {
		return (tail == head && !full);
	}

	@Override
	public boolean offer(final E element) {
		// Null is refused because poll and peek use null to mean empty.
		if (element == null) {
			throw new NullPointerException();
		}
		boolean added = true;
		if (full) {
			// Drops the oldest element, which frees the slot at head that tail is about to
			// overwrite. The return value of false tells the caller that something was dropped.
			remove();
			added = false;
		}
		elements[tail++] = element;
		if (tail >= elements.length) {
			tail = 0;
		}
		// Reaching head after a write means every slot is used.
		if (tail == head) {
			full = true;
		}
		return added;
	}

	@Override
	public boolean add(final E element) {
		return offer(element);
	}

	@Override
	public E peek() {
		if (isEmpty()) {
			return null;
		}
		return elements[head];
	}

	@Override
	public E poll() {
		if (isEmpty()) {
			return null;
		}
		final E value = elements[head];
		// Clearing the slot lets the array release the polled element.
		elements[head++] = null;
		if (head >= elements.length) {
			head = 0;
		}
		// Any poll leaves at least one free slot.
		full = false;
		return value;
	}

	@Override
	public Iterator<E> iterator() {
		return new RingBufferIterator();
	}

	@Override
	public boolean removeAll(final Collection<?> c) {
		throw new RuntimeException(RingBuffer.class
				+ ".removeAll is not implemented");
	}

	@Override
	public boolean retainAll(final Collection<?> c) {
		throw new RuntimeException(RingBuffer.class
				+ ".retainAll is not implemented");
	}

	@Override
	public boolean contains(final Object o) {
		throw new RuntimeException(RingBuffer.class
				+ ".contains is not implemented");
	}

	@Override
	public boolean containsAll(final Collection<?> c) {
		throw new RuntimeException(RingBuffer.class
				+ ".containsAll is not implemented");
	}

	@Override
	public Object[] toArray() {
		throw new RuntimeException(RingBuffer.class
				+ ".toArray is not implemented");
	}

	@Override
	public <T> T[] toArray(final T[] a) {
		throw new RuntimeException(RingBuffer.class
				+ ".toArray is not implemented");
	}

	class RingBufferIterator implements Iterator<E> {
		private int remaining;

		private int index;

		public RingBufferIterator() {
			// The element count is fixed when the iterator is created, so later changes to the
			// buffer are not reflected in how many elements are returned.
			remaining = size();
			index = head;
		}

		@Override
		public boolean hasNext() {
			if (remaining > 0) {
				return true;
			}
			return false;
		}

		@Override
		public E next() {
			if (remaining <= 0) {
				throw new NoSuchElementException();
			}
			final E value = (E) elements[index++];
			remaining--;
			if (index >= elements.length) {
				index = 0;
			}
			return value;
		}

		@Override
		public void remove() {
			throw new RuntimeException(RingBufferIterator.class
					+ ".remove is not implemented");
		}		
	}
}
