/*
 * Links an entity's statuses to wait sets. It keeps which status types are enabled and computes
 * the trigger value from the entity's flagged statuses. Through notifyListeners it forwards status
 * changes of enabled types to attached wait sets. The entity must also be a StatusManager, whose
 * values are read as MutableStatus objects for their flag and type. Only the six types in
 * supportedStatuses can be enabled, and none are at first, so a new condition does not trigger.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.core.status.MutableStatus;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.sub.StatusManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;

/**
 * The status condition associated with one specific Entity. Each Entity has a
 * built-in StatusCondition that can be retrieved with
 * org.omg.dds.core.Entity.getStatusCondition. The trigger state of that
 * StatusCondition is the boolean OR of the values of those statuses that are
 * associated with the Entity and set to 'enabled'.
 */
@SuppressWarnings("rawtypes")
public final class StatusConditionImpl<ENTITY extends Entity<?, ?>> extends
        AbstractCondition implements StatusCondition<ENTITY> {

    private final ENTITY entity;

    /**
     * Starts empty; only classes listed in supportedStatuses enter it.
     */
    private Set<Class<? extends Status>> enabledStatuses;

    /**
     * Membership is by exact Class equality, so a class implementing a listed interface, rather
     * than the interface itself, is rejected.
     */
    private static List<Class<? extends Status>> supportedStatuses;
    static {
        supportedStatuses = new ArrayList<Class<? extends Status>>();
        supportedStatuses.add(DataAvailableStatus.class);
        supportedStatuses.add(SubscriptionMatchedStatus.class);
        supportedStatuses.add(PublicationMatchedStatus.class);
        supportedStatuses.add(LivelinessChangedStatus.class);
        supportedStatuses.add(OfferedDeadlineMissedStatus.class);
        supportedStatuses.add(RequestedDeadlineMissedStatus.class);
    }

    public StatusConditionImpl(ENTITY entity) {
        // initially all statuses are disabled!
        this.enabledStatuses = new HashSet<>();
        this.entity = entity;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public final synchronized Set<Class<? extends Status>> getEnabledStatuses() {
        // Returns the field itself, not a copy, so changes made through the result alter this
        // condition.
        return this.enabledStatuses;
    }

    @Override
    public final synchronized void setEnabledStatuses(
            Collection<Class<? extends Status>> statuses) {
        // The old set is cleared first; on an unsupported class, entries added before it stay and
        // the rest are dropped. E.g. [DataAvailableStatus, Foo, LivelinessChangedStatus] throws
        // and leaves only DataAvailableStatus enabled.
        this.enabledStatuses.clear();
        for (Class<? extends Status> status : statuses) {
            if (supportedStatuses.contains(status)) {
                this.enabledStatuses.add(status);
            } else {
                throw new UnsupportedOperationException("Unsupported status : " + status.getName());
            }
        }
    }

    @Override
    public final synchronized void setEnabledStatuses(
            Class<? extends Status>... statuses) {
        // Arrays.asList wraps the varargs array; a call with no arguments disables every status.
        this.setEnabledStatuses((Collection<Class<? extends Status>>) Arrays
                .asList(statuses));
    }

    @Override
    public final ENTITY getParent() {
        return this.entity;
    }

    @Override
    public final synchronized boolean getTriggerValue() {
        // True when at least one status is both flagged and enabled. E.g. with only
        // DataAvailableStatus enabled, a flagged SubscriptionMatchedStatus alone yields false.
        for (Status s : ((StatusManager)this.entity).values()) {
            MutableStatus ms = (MutableStatus) s;
            if (ms.getFlag() == true && enabledStatuses.contains(ms.getStatusType())) {
                return true;
            }
        }
        return false;
    }

    public final synchronized Collection<Status> getActiveStatuses() {
        // Collects the live status objects, not copies, in the entity's iteration order; the
        // listener wait sets copy and reset them afterwards.
        Collection<Status> statuses = new ArrayList<Status>();

        for (Status s : ((StatusManager)this.entity).values()) {
            MutableStatus ms = (MutableStatus) s;
            if (ms.getFlag() == true && enabledStatuses.contains(ms.getStatusType())) {
                statuses.add(s);
            }
        }
        return statuses;
    }

    @SuppressWarnings("unused")
    private synchronized Status firstActiveStatus() {
        for (Status s : ((StatusManager)this.entity).values()) {
            MutableStatus ms = (MutableStatus) s;
            if (ms.getFlag() == true && enabledStatuses.contains(ms.getStatusType())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Notifies the attached wait sets of the given status, provided that its
     * type is enabled on this condition.
     *
     * @param status
     *            the status that changed
     */
    public final void notifyListeners(Status status) {
        // Checks only the status type, not its flag; each attached wait set receives this
        // condition and the status object itself.
        MutableStatus ms = (MutableStatus) status;
        if (enabledStatuses.contains(ms.getStatusType())) {
            for (WaitSetImpl ws : this.waitSets) {
                ws.onConditionTriggered(this, status);
            }
        }
    }


}
