/*
 * Instance handle whose key hash is exposed as two longs, both supplied by subclasses.
 */
package com.quavivex.cafe.ddsi;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ModifiableInstanceHandle;

public abstract class DDSIInstanceHandle extends InstanceHandle
{
    private static final long serialVersionUID = -2583022475261927490L;
    public abstract long getKeyHash1();
    public abstract long getKeyHash2();

    /**
     * Wraps this handle in a ModifiableInstanceHandleImpl to give callers a changeable form.
     */
    public ModifiableInstanceHandle modifiableCopy()
    {
        return new ModifiableInstanceHandleImpl(this);
    }
}
