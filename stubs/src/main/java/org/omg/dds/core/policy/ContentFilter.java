/*
 * Stand-in for org.omg.dds.core.policy.ContentFilter, a policy of the vendor-extended DDS API that the
 * served java5-psm 1.0 lacks. Only the members the project calls.
 */
package org.omg.dds.core.policy;

import org.omg.dds.sub.Filter;

public interface ContentFilter extends QosPolicy.ForDataReader {

    Filter<?> getFilter();

    ContentFilter withFilter(Filter<?> filter);
}
