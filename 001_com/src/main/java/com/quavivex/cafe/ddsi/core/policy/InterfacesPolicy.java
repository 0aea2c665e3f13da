package com.quavivex.cafe.ddsi.core.policy;

import java.util.Collection;
import java.util.Set;

import org.omg.dds.core.policy.QosPolicy;

/**
 * Reader policy that holds a set of interface names and a transient flag. setInterfaces replaces
 * the set and addInterfaces adds to it; being a Set, it keeps no duplicates.
 */
public interface InterfacesPolicy extends QosPolicy.ForDataReader {
    /**
     * 
     * @return Whether the values are transient.
     */
    
    public boolean isTransient();

    /**
     * 
     * @return The interface values
     */
    public Set<String> getInterfaces();
    
    /**
     * Sets whether the values are transient.
     * 
     * @param interfaceTransient whether the values should be transient.
     * @return the used policy;
     */
    public InterfacesPolicy setTransient(boolean interfaceTransient);
    
    /**
     *  Sets the values.
     * 
     * @param interfaces the values to set
     * @return the used policy;
     */
    public InterfacesPolicy setInterfaces(Collection<String> interfaces);

    /**
     * Adds the given values.
     * 
     * @param interfaces
     * @return the used policy;
     */
    public InterfacesPolicy addInterfaces(String... interfaces);

}
