package com.quavivex.cafe.ddsi.core.policy;

import org.omg.dds.core.policy.QosPolicy;

/**
 * Reader policy that holds a name and an enabled flag; each setter returns the resulting policy,
 * as documented below.
 */
public interface NamedPolicy extends QosPolicy.ForDataReader {
    /**
     * 
     * @return The name.
     */
    public String getName();
    
    /**
     * 
     * @return Whether the policy is enabled. 
     */
    public boolean isEnabled();
    
    /**
     * Sets the name.
     * 
     * @param name the name to set
     * @return the used policy;
     */
    public NamedPolicy setName(String name);
    
    /**
     * Sets whether the policy is enabled.
     * 
     * @param enabled
     * @return the used policy;
     */
    public NamedPolicy setEnabled(boolean enabled);
    
}
