/*
 * Stand-in for DataReader.Filter of the vendor-extended DDS API. java5-psm 1.0 has no such nested type
 * and a nested type can't be added to its DataReader, so it stands here as a top-level type.
 */
package org.omg.dds.sub;

public interface Filter<T> {

    boolean match(T sample, Object... parameters);
}
