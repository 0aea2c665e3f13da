/*
 * Minimal add-only collection, passed to get_historical_changes of DDSIWriterHistoryCache.
 */
package com.quavivex.cafe.ddsi;

public interface Collection<T>
{
    public boolean add(
        T  o);
}
