/*
 * Holds the liveliness policy as a kind plus a lease duration, defaulting to AUTOMATIC with an
 * infinite lease. with* methods copy this object through a private copy constructor and change one
 * field. The wire form is the kind as an enum value followed by the lease duration. compareTo
 * orders policies for requested/offered matching, first by kind and then by lease.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.QosPolicy;

/**
 * LIVELINESS QoS policy implementation class
 * 
 *
 */
public class LivelinessImpl extends QoSPolicyImpl implements Liveliness {
	private static final long serialVersionUID = 412940018964229407L;
	private Kind kind;
	private Duration leaseDuration;
	
	public LivelinessImpl() {
		this.kind = Kind.AUTOMATIC;
		this.leaseDuration = Duration.infiniteDuration(this.getEnvironment());
	}
	
	/**
	 * Copy constructor for the with* methods; both fields are taken from the source, so only the
	 * field a method sets differs.
	 */
	private LivelinessImpl(Liveliness qos) {
		this.kind = qos.getKind();
		this.leaseDuration = qos.getLeaseDuration();
	}

	@Override
	public Comparable<Liveliness> requestedOfferedContract() {		
		return this;
	}

	@Override
	public int compareTo(Liveliness o) {
		// Differing kinds decide the order by enum position alone, whatever the leases are.
		if(this.getKind() != o.getKind())
			return this.getKind().compareTo(o.getKind());
		// Same kind: reversed duration comparison, so with this at 1 s and o at 5 s the result is
		// positive and the shorter lease ranks higher.
		return o.getLeaseDuration().compareTo(this.getLeaseDuration());
	}

	@Override
	public boolean equals(Object o)
	{
		if(o instanceof Liveliness)
		{
			// Equal only when both kind and lease duration match; the concrete class does not
			// matter.
			return (((Liveliness)o).getKind().equals(this.getKind()) && ((Liveliness)o).getLeaseDuration().equals(this.getLeaseDuration()));
		}
		return false;
	}


	@Override
	public Kind getKind() {
		return this.kind;
	}

	@Override
	public Duration getLeaseDuration() {
		return this.leaseDuration;
	}
	
	@Override
	public Liveliness withKind(Kind kind) {
		LivelinessImpl result = new LivelinessImpl(this);
		result.kind = kind;
		return result;
	}

	@Override
	public Liveliness withLeaseDuration(Duration leaseDuration) {
		LivelinessImpl result = new LivelinessImpl(this);
		result.leaseDuration = leaseDuration;
		return result;
	}

	
	@Override
	public Liveliness withLeaseDuration(long leaseDuration, TimeUnit unit) {
		// Creates the Duration in this policy's environment, then reuses the Duration overload so
		// the kind is kept.
		return this.withLeaseDuration(Duration.newDuration(leaseDuration, unit, this.getEnvironment()));
	}

	@Override
	public Liveliness withAutomatic() {
		return this.withKind(Kind.AUTOMATIC);
	}

	@Override
	public Liveliness withManualByParticipant() {
		return this.withKind(Kind.MANUAL_BY_PARTICIPANT);
	}

	@Override
	public Liveliness withManualByTopic() {
		return this.withKind(Kind.MANUAL_BY_TOPIC);
	}

    @Override
    public int PID() {
        return PID.PID_LIVELINESS;
    }


    @Override
    public void read(ChannelBuffer buffer) {
        // The kind precedes the lease on the wire, so it is read first even though it is applied
        // after the duration.
        int kind = EnumSerializer.read(buffer);
        this.leaseDuration = DurationSerializer.GetInstance().readValue(buffer);
        switch (kind)
        {
	        case 1:
	        	this.kind = Kind.MANUAL_BY_PARTICIPANT;
	        	break;
	        case 2:
	        	this.kind = Kind.MANUAL_BY_TOPIC;
	        	break;
	        // Values other than 1 and 2, including 0 and unknown codes, fall back to AUTOMATIC.
	        case 0:
	        default:
	            this.kind = Kind.AUTOMATIC;
	        	break;
        }
    }

    @Override
    public void write(ChannelBuffer buffer) {
        // Sends the kind's ordinal, which read decodes only while the enum order matches the 0, 1,
        // 2 mapping above.
        EnumSerializer.write(buffer,this.getKind().ordinal());
        DurationSerializer.GetInstance().writeValue(buffer,this.getLeaseDuration());
    }

    @Override
    public Class<? extends QosPolicy> getPolicyClass() {
        return Liveliness.class;
    }
}
