/*
 * Entry points the DDS API uses to create the factory, type supports, nil handles, guard
 * conditions and WaitSets, adding these on top of the inherited DDSI service provider.
 */
package com.quavivex.cafe.core;

import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.WaitSet;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.type.TypeSupport;

import com.quavivex.cafe.dcps.keys.ByteKeyHash;
import com.quavivex.cafe.domain.CafeParticipantFactory;
import com.quavivex.cafe.type.ReflectiveTypeSupport;

public final class ServiceProviderImpl 
extends com.quavivex.cafe.ddsi.core.ServiceProviderImpl 
implements ServiceEnvironment.ServiceProviderInterface {
    

    /**
     * Builds a new CafeParticipantFactory on each call, so callers do not share one instance
     * through this method.
     */
    @Override
    public final DomainParticipantFactory getParticipantFactory() {
        return new CafeParticipantFactory();
    }
    

    @Override
    public final <TYPE> TypeSupport<TYPE> newTypeSupport(Class<TYPE> element, String typeName) {
        return new ReflectiveTypeSupport<TYPE>(element, typeName);
    }

    /**
     * Returns a new ByteKeyHash on each call.
     */
    @Override
    public final InstanceHandle nilHandle() {
        return new ByteKeyHash();
    }


    @Override
    public final GuardCondition newGuardCondition() {
        return new GuardConditionImpl();
    }


    /**
     * WaitSets created here are the same WaitSetImpl type the conditions in this package notify.
     */
    @Override
    public final WaitSet newWaitSet() {
        return new WaitSetImpl();
    }

}
