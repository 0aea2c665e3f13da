/*
 * Declares a data-reader QoS policy holding a set of partition names and an enabled switch.
 */
package com.quavivex.cafe.ddsi.core.policy;

import java.util.Collection;
import java.util.Set;

import org.omg.dds.core.policy.QosPolicy;

public interface PartitionPolicy 
    extends 
        QosPolicy.ForDataReader
{
            boolean        isEmpty();
    Set<String>            getPartitions();
    
    PartitionPolicy withEnabled(boolean enable);
    PartitionPolicy withPartitions(Collection<String> partitions);
    /**
     * Partitions can be set either as a whole collection through withPartitions or as varargs
     * names through addPartitions.
     */
    PartitionPolicy addPartitions(String ... partitions);
}
