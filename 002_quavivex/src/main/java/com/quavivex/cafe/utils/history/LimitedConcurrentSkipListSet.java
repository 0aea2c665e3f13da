package com.quavivex.cafe.utils.history;

import java.util.Collection;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A ConcurrentSkipListSet that can have a capacity limit and is also a Queue.
 *
 * @param <TYPE>
 */
public class LimitedConcurrentSkipListSet<TYPE> extends ConcurrentSkipListSet<TYPE> implements Queue<TYPE>
{
    /**
     * generated serial Version ID
     */
    private static final long serialVersionUID = 6687139307042248806L;
    
	// the capacity in number of objects that this set can contain.
	int capacity = -1;

	/**
	 * A capacity of -1 means unbounded. Order follows the natural order or the comparator, so
	 * "first" is the smallest element, not the oldest inserted.
	 */
	public LimitedConcurrentSkipListSet()
	{
		this(-1);
	}

	public LimitedConcurrentSkipListSet(int cap)
	{
		super();
		this.capacity = cap;
	}

	public LimitedConcurrentSkipListSet(Comparator<? super TYPE> comparator)
	{
		this(-1, comparator);
	}

	public LimitedConcurrentSkipListSet(int cap, Comparator<? super TYPE> comparator)
	{
		super(comparator);
		this.capacity = cap;
	}

    @Override
    public synchronized boolean add(TYPE e)
    {
		// And now add it to the set.
		boolean result = super.add(e);

		// Critical: We have to prevent the list from going beyond the limit.
		if (capacity >= 0)
		{
			// For example, with capacity 3, adding a fourth element evicts the smallest one, which
			// may be the element just added.
			while (this.size() > capacity)
			{
				pollFirst();
			}
		}

		return result;
	}
	
    @Override
	public boolean addAll(Collection<? extends TYPE> c)
	{
        // Bulk adds are refused so every insert goes through the capacity check.
        throw new UnsupportedOperationException();
    }

    public boolean isFull()
    {
        // With capacity -1 this is never true.
        return (size() == capacity);
    }

    public synchronized boolean offer(TYPE e)
    {
      super.add(e);

      TYPE evicted = null;
      // Critical: We have to prevent the list from going beyond the limit.
      if (capacity >= 0)
      {
          while (size() > capacity)
          {
              evicted = pollFirst();
          }
      }

      // Returns false exactly when an element was evicted to keep the capacity.
      return (evicted == null);
    }

    /**
     * Follows Queue semantics: throws when empty, where poll returns null.
     */
    public TYPE remove()
    {
      TYPE first = pollFirst();
      if (first == null)
      {
          throw new NoSuchElementException();
      }
      return first;
    }

    public TYPE poll()
    {
      return pollFirst();
    }

    public TYPE element()
    {
      return first();
    }

    public TYPE peek()
    {
      try
      {
        // first() throws on an empty set, and Queue.peek must return null instead.
        return first();
      }
      catch (NoSuchElementException nsee)
      {
        return null;
      }
    }

    @Override
    public boolean equals(Object o)
    {
        return super.equals(o);
    }
}
