/*
 * Implements the DurabilityService QoS policy as an immutable value made of a cleanup delay, a
 * history kind and depth, and three resource limits. Each with* method copies the receiver through
 * the private copy constructor and changes one field on the copy. The copy builds its own
 * HistoryPolicy, so the history setters can mutate the copy's history in place without touching
 * the source. read and write move the fields in one fixed order: the delay, then the history
 * encoding, then max samples, max instances and max samples per instance as ints.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

/**
 * Immutable DurabilityService QoS policy: cleanup delay, history settings and resource limits.
 */
public class DurabilityServiceImpl extends BaseQosPolicy implements DurabilityService {

	/* ****************************************  Class Attributes **************************************** */
	private static final long serialVersionUID = -6468490875562002618L;
	/**
	 * Declared as History but always built as a HistoryPolicy here, which is what lets the setters
	 * and the serializer methods cast it to reach setKind, setDepth, read and write.
	 */
	private History history;
	private Duration serviceCleanupDelay;

	private int maxSamples;
	private int maxInstances;
	private int maxSamplesPerInstance;

	/* ****************************************  Constructor **************************************** */

	public DurabilityServiceImpl() {
		// The defaults are KEEP_LAST with depth 1, a zero cleanup delay, and -1 for all three
		// limits.
		history = new HistoryPolicy(History.Kind.KEEP_LAST, 1);
		serviceCleanupDelay = Duration.zeroDuration(getEnvironment());
		maxSamples = -1;
		maxInstances = -1;
		maxSamplesPerInstance = -1;

	}

	// Copy constructor
	private DurabilityServiceImpl(DurabilityService other) {
		
		// A new HistoryPolicy is built from the source's kind and depth rather than sharing its
		// object, because withHistoryKind and withHistoryDepth mutate the copy's history directly.
		history = new HistoryPolicy(other.getHistoryKind(), other.getHistoryDepth());
		
		// The Duration reference is shared with the source, not rebuilt.
		this.serviceCleanupDelay = other.getServiceCleanupDelay();
		this.maxSamples = other.getMaxSamples();
		this.maxInstances = other.getMaxInstances();
		this.maxSamplesPerInstance = other.getMaxSamplesPerInstance();
	}

	/* *******************************************************************************************
	 **********************************  JAVA DDS - Standard Methods *******************************
	 *******************************************************************************************/
	@Override
	public boolean equals(Object other) {
        if (other instanceof DurabilityService) {
            // Compares against any DurabilityService through its getters, so another
            // implementation of the interface can be equal to this one.
            if (!((DurabilityService) other).getHistoryKind().equals(history.getKind()))
                return false;

            // Depth only matters for KEEP_LAST: two KEEP_ALL policies with depths 1 and 10 still
            // compare equal, while two KEEP_LAST policies with those depths do not.
            if (history.getKind().equals(History.Kind.KEEP_ALL)){
                // depth is not compared for KEEP_ALL
            } else { if ( ((DurabilityService) other).getHistoryDepth() != history.getDepth() )
                return false; }

            if( !((DurabilityService) other).getServiceCleanupDelay().equals(this.serviceCleanupDelay) )
                return false;

            if( ((DurabilityService) other).getMaxSamples() != this.maxSamples )
                return false;

            if( ((DurabilityService) other).getMaxInstances() != this.maxInstances )
                return false;

            if( ((DurabilityService) other).getMaxSamplesPerInstance() != this.maxSamplesPerInstance )
                return false;

            return true;
        } else
            return false;
    }

	@Override
	public int hashCode() {
		// Only one field feeds the hash; equal objects always share maxSamplesPerInstance, so the
		// equals contract holds, but policies that differ only in other fields collide.
		return maxSamplesPerInstance;
	}

	@Override
	public final int getParameterId() {
		return 	30;
	}

	/* *******************************************************************************************
	 **********************************  JAVA DDS - Getters  *******************************
	 *******************************************************************************************/

	@Override
	public Duration getServiceCleanupDelay() {
		return serviceCleanupDelay;
	}

	@Override
	public History.Kind getHistoryKind() { return history.getKind(); }

	@Override
	public int getHistoryDepth(){
	    return history.getDepth();
	}


	@Override
	public int getMaxSamples() {
		return maxSamples;
	}
	@Override
	public int getMaxInstances() {
		return maxInstances;
	}
	@Override
	public int getMaxSamplesPerInstance() {
		return maxSamplesPerInstance;
	}

	/* *******************************************************************************************
	 **********************************   JAVA DDS - External Setters   ****************************
	 *******************************************************************************************/

	@Override
	public DurabilityService withServiceCleanupDelay(Duration serviceCleanupDelay) {
		// The copy carries every other field across, so chaining with* calls accumulates changes
		// across several new objects.
		DurabilityServiceImpl newDS = new DurabilityServiceImpl(this);
		newDS.serviceCleanupDelay = serviceCleanupDelay;
		return newDS;
	}

    @Override
    public DurabilityService withServiceCleanupDelay(long delay, TimeUnit unit) {
        // Converts the delay and unit into a Duration in this policy's environment, then delegates
        // to the Duration overload.
        return this.withServiceCleanupDelay(Duration.newDuration(delay, unit, this.getEnvironment()));
    }

    @Override
	public DurabilityService withHistoryKind(History.Kind hk) {
        // The cast works because the copy constructor always installs a HistoryPolicy; the kind is
        // set on the copy's own history, never on the source's.
        DurabilityServiceImpl newDS = new DurabilityServiceImpl(this);
	    ((HistoryPolicy)newDS.history).setKind(hk);
        return newDS;
    }

    @Override
	public DurabilityService withHistoryDepth(int d) {
        // The new depth is kept even when the kind is KEEP_ALL, although equals then ignores it.
        DurabilityServiceImpl newDS = new DurabilityServiceImpl(this);
        ((HistoryPolicy)newDS.history).setDepth(d);
        return newDS;
	}

    @Override
	public DurabilityService withMaxSamples(int maxSamples) {
        DurabilityServiceImpl newDS = new DurabilityServiceImpl(this);
        newDS.maxSamples=maxSamples;
        return newDS;
	}

	@Override
	public DurabilityService withMaxInstances(int maxInstances) {
        DurabilityServiceImpl newDS = new DurabilityServiceImpl(this);
        newDS.maxInstances=maxInstances;
        return newDS;
	}

	@Override
	public DurabilityService withMaxSamplesPerInstance(int maxSamplesPerInstance) {
        DurabilityServiceImpl newDS = new DurabilityServiceImpl(this);
        newDS.maxSamplesPerInstance=maxSamplesPerInstance;
        return newDS;
	}

	/* *******************************************************************************************
	 ********************************  JAVA DDS - Serializer Bindings        *******************************
	 *******************************************************************************************/

    @Override
    public void read(ChannelBuffer buffer){
        // The field order here must mirror write exactly, because the buffer carries no tags
        // between the parts.
        serviceCleanupDelay = DurationSerializer.getInstance().readDuration(buffer);
        ((HistoryPolicy)history).read(buffer);
	    maxSamples = buffer.readInt();
	    maxInstances = buffer.readInt();
	    maxSamplesPerInstance = buffer.readInt();
    }

    @Override
	public void write(ChannelBuffer buffer){
        // The delay is written first, then the history encoding, then the three limit ints, which
        // is the same order read consumes them in.
        DurationSerializer.getInstance().writeDuration(buffer, this.getServiceCleanupDelay());
        ((HistoryPolicy)history).write(buffer);
        buffer.writeInt(this.getMaxSamples());
        buffer.writeInt(this.getMaxInstances());
        buffer.writeInt(this.getMaxSamplesPerInstance());
	}

    /* *******************************************************************************************
     ********************************  JAVA DDS - Utilities        *******************************
     *******************************************************************************************/
    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return DurabilityService.class;
    }

	@Override
	public String toString() {
        String retString = "\tDurabilityService:\n";
        retString += "\t\tHistoryDepth = " + history.getDepth() + ", HistoryKind = " + history.getKind().toString() + "\n";
        retString += "\t\tMaxInstances = " + this.maxInstances + ", MaxSamples = " + this.maxSamples + "\n";
        retString += "\t\tMaxSamplesPerInstance = " + this.maxSamplesPerInstance;
        return retString;
	}

}
