package com.quavivex.cafe.utils.history;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A non-concurrent circular queue backed by a fixed-size array.
 * Access has to be secured with explicit locks.
 */
public class CircularQueue<E> extends AbstractQueue<E> {
    /** The underlying data array */
    private E[] buffer;

    /** The index of the next element to poll */
    private int readerIdx = 0;
    /** The index of the next slot to put the next written element */
    private int writerIdx = 0;
    /** true iff the differntial between writerIdx and readerIdx reached its capacity */
    private boolean full = false;

    /**
     * Creates a queue with the given capacity
     *
     * @param capacity
     */
    public CircularQueue(int capacity) {
        // Capacity must be at least 1; with 0 the first offer throws
        // ArrayIndexOutOfBoundsException.
        this.buffer = (E[]) new Object[capacity];
    }

    /**
     * Returns the capacity of this queue, i.e., the count of elements that may be hold
     *
     * @return capacity
     */
    public int capacity() {
        return this.buffer.length;
    }

    /**
     * Counts the current count of elements in this queue
     *
     * @return count
     */
    @Override
    public int size() {
        if (readerIdx < writerIdx) {
            return writerIdx - readerIdx;
        } else if (writerIdx == readerIdx) {
            /* If both indexes are the same, this may be interpreted as an empty queue or a full queue */
            return full ? capacity() : 0;
        } else {
            // Wrapped case. Capacity 5, readerIdx 3, writerIdx 1 gives 1 + (5 - 3) = 3 elements,
            // at slots 3, 4 and 0.
            return writerIdx + (capacity() - readerIdx);
        }
    }

    /**
     * true iff the the differential between reader and writer index is of the buffer's size
     *
     * @return full
     */
    public boolean isFull() {
        return this.full;
    }

    /**
     * true iff no elements are inside this instance
     *
     * @return empty
     */
    @Override
    public boolean isEmpty() {
        // Equal indices mean empty only when the full flag is clear.
        return writerIdx == readerIdx && (!full);
    }

    /**
     * Appends the given element to the tail of this queue. If the queue is full, the head of the queue is removed
     * first.
     *
     * @return false iff a head element was removed
     */
    @Override
    public boolean offer(E e) {
        // Nulls are refused because peek and poll return null to signal an empty queue.
        if (null == e) {
            throw new NullPointerException();
        }
        boolean result = true;
        // When full, the oldest element is evicted so the new one always fits. In that case false
        // means an element was evicted, not that e was refused, and the size stays the same.
        if (isFull()) {
            this.remove();
            result = false;
        }
        this.buffer[this.writerIdx++] = e;
        if (this.writerIdx >= this.buffer.length) {
            this.writerIdx = 0;
        }
        // Indices meeting right after a write means full; the same state after a poll means empty,
        // which is why the flag exists.
        if (writerIdx == readerIdx) {
            this.full = true;
        }
        return result;
    }

    /**
     * Delegates to {@link CircularQueue#offer(E)}.
     */
    @Override
    public boolean add(E e) {
        return this.offer(e);
    }

    /**
     * Returns the current head of this queue, the oldest element in this queue. A call to this method does not modify
     * the state of this queue
     *
     * @return the oldest element
     */
    @Override
    public E peek() {
        if (this.isEmpty()) {
            return null;
        }
        return this.buffer[this.readerIdx];
    }

    /**
     * Polls the head of this queue and removes it from the queue.
     *
     * @return the head of this queue
     */
    @Override
    public E poll() {
        if (this.isEmpty()) {
            return null;
        }
        E e = this.buffer[this.readerIdx];
        // Clears the slot so the queue no longer holds a reference to the polled element.
        this.buffer[this.readerIdx++] = null;
        if (this.readerIdx >= this.buffer.length) {
            this.readerIdx = 0;
        }
        // After any poll at least one slot is free.
        this.full = false;
        return e;
    }

    /**
     * Gets an iterator over the elements of the queue.
     * The iterator order this queue in head to tail order, i.e., the first element to be retrieved is the given
     * element from {@link CircularQueue#peek()}. The iterator does neither remove an element
     * (does not support {@link Iterator#remove()}) nor takes care of adding elements.
     *
     * @return Iterator<E>
     */
    @Override
    public Iterator<E> iterator() {
        return new Iter();
    }

    /**
     * Not implemented yet
     */
    @Override
    public boolean removeAll(Collection<?> c) {
        throw new RuntimeException(CircularQueue.class + ".removeAll is not implemented");
    }

    /**
     * Not implemented yet
     */
    @Override
    public boolean retainAll(Collection<?> c) {
        throw new RuntimeException(CircularQueue.class + ".retainAll is not implemented");
    }

    /**
     * Not implemented yet
     */
    @Override
    public boolean contains(Object o) {
        throw new RuntimeException(CircularQueue.class + ".contains is not implemented");

    }

    /**
     * Not implemented yet
     */
    @Override
    public boolean containsAll(Collection<?> c) {
        throw new RuntimeException(CircularQueue.class + ".containsAll is not implemented");
    }

    /**
     * Not implemented yet
     */
    @Override
    public Object[] toArray() {
        throw new RuntimeException(CircularQueue.class + ".toArray is not implemented");
    }

    /**
     * Not implemented yet
     */
    @Override
    public <T> T[] toArray(T[] a) {
        throw new RuntimeException(CircularQueue.class + ".toArray is not implemented");
    }

    // --- INNER CLASSES ---
    private class Iter implements Iterator<E> {
        private int remaining;
        private int nextIdx;

        public Iter() {
            // Size and start index are captured here. Later offers or polls are not tracked by
            // this iterator.
            this.remaining = size();
            this.nextIdx = readerIdx;
        }

        @Override
        public boolean hasNext() {
            return this.remaining > 0;
        }

        @Override
        public E next() {
            if (this.remaining <= 0) {
                throw new NoSuchElementException();
            }
            E elt = buffer[this.nextIdx++];
            this.remaining--;
            if (this.nextIdx >= buffer.length) {
                this.nextIdx = 0;
            }
            return elt;
        }

        @Override
        public void remove() {
            throw new RuntimeException(Iter.class + ".remove is not implemented");
        }
    }
}
