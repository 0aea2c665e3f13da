/*
 * Fixed-size circular FIFO queue over an array. Offering to a full buffer drops the oldest
 * element, so it never rejects input; head marks the oldest element, tail the next free slot, and
 * a full flag tells a full buffer from an empty one, since in both cases head equals tail. size,
 * isEmpty, poll, peek and the iterator all work from these three fields. Several bulk and lookup
 * operations from Collection throw instead.
 */
package com.quavivex.cafe.utils.history;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This implementation provides a ring buffer {@link java.util.Queue} where the oldest values are removed if
 * the queue is full.
 * 
 * 
 * @param <E>
 *            the element type to be stored
 */
public class RingBufferQueue<E> extends AbstractQueue<E>
{
	private E[] elements;
	/**
	 * Index of the oldest element; poll reads here and moves forward, wrapping to 0.
	 */
	private int head = 0;
	/**
	 * Index where the next offered element is written; wraps to 0 at the end of the array.
	 */
	private int tail = 0;
	/**
	 * Needed because head == tail holds both when empty and when full; set by offer when tail
	 * catches up with head, cleared by any poll.
	 */
	private boolean full = false;

	@SuppressWarnings("unchecked")
	public RingBufferQueue(int capacity)
	{
		elements = (E[]) new Object[capacity];
	}

	private int capacity()
	{
		return elements.length;
	}

	@Override
	public int size()
	{
		// Wrap-around case, e.g. capacity 4, head 3, tail 1: elements sit in slots 3 and 0, so
		// size is 1 + (4 - 3) = 2.
		if (head < tail)
		{
			return (tail - head);
		}
		else if (tail == head)
		{
			if (full)
			{
				return elements.length;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return (tail + (elements.length - head));
		}
	}

	public final boolean isFull()
	{
		return full;
	}

	@Override
	public boolean isEmpty()
	{
		return (tail == head && !full);
	}

	/**
	 * Puts an element on top. If the queue is full, the oldest element is removed first.
	 * 
	 * @param element
	 *            The element.
	 * 
	 * @return True if the queue wasn't filled up yet, false if old values were discarded
	 */
	@Override
	public boolean offer(E element) {
		// Null is refused because poll and peek use null to signal an empty queue.
		if (element == null)
		{
			throw new NullPointerException();
		}
		boolean success = true;
		// A full buffer first drops its oldest element; the false result tells callers such as the
		// history policy that a sample was evicted.
		if (full) {
			remove();
			success = false;
		}

		elements[tail++] = element;
		if (tail >= elements.length)
		{
			tail = 0;
		}

		// After writing, tail meeting head means every slot is taken.
		if (tail == head)
		{
			full = true;
		}

		return success;
	}

	@Override
	public boolean add(E element) {
		return this.offer(element);
	}

	@Override
	public E peek()
	{
		return (isEmpty()) ? null : elements[head];
	}

	@Override
	public E poll()
	{
		if (isEmpty())
		{
			return null;
		}
		else {
			Object toReturn = elements[head];
			// The slot is cleared so the queue no longer holds a reference to the taken element.
			elements[head++] = null;
			if (head >= elements.length)
			{
				head = 0;
			}
			full = false;

			return (E) toReturn;
		}
	}

	@Override
	public Iterator<E> iterator() {
		return new RingBufferIterator();
	}

	/**
	 * Walks a snapshot of head and size taken at creation; it does not notice later offers or
	 * polls, and reads slots in order, wrapping at the array end.
	 */
	class RingBufferIterator implements Iterator<E>
	{
		private int remaining;
		private int index;
		
		public RingBufferIterator()
		{
			this.remaining = RingBufferQueue.this.size();
			this.index = RingBufferQueue.this.head;
		}

		@Override
		public boolean hasNext()
		{
			if (remaining > 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		@Override
		public E next()
		{
			Object toReturn;
			if (remaining > 0)
			{
				toReturn = elements[index++];
				remaining--;
				if (index >= elements.length)
				{
					index = 0;
				}
			}
			else
			{
				throw new NoSuchElementException();
			}
			return (E) toReturn;
		}

		@Override
		public void remove()
		{
			// Removing through the iterator is not supported and always throws.
			throw new RuntimeException(RingBufferIterator.class + ".remove is not implemented");
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new RuntimeException(RingBufferQueue.class + ".removeAll is not implemented");
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new RuntimeException(RingBufferQueue.class + ".retainAll is not implemented");
	}

	@Override
	public boolean contains(Object o) {
		throw new RuntimeException(RingBufferQueue.class + ".contains is not implemented");
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		throw new RuntimeException(RingBufferQueue.class + ".containsAll is not implemented");
	}

	@Override
	public Object[] toArray() {
		throw new RuntimeException(RingBufferQueue.class + ".toArray is not implemented");
	}

	@Override
	public <T> T[] toArray(T[] a) {
		throw new RuntimeException(RingBufferQueue.class + ".toArray is not implemented");
	}
}
