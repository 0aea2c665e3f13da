/*
 * Implements the WriterDataLifecycle QoS policy as an immutable value made of an auto-dispose flag
 * and two delays, purge and unregister. The public and private with* methods copy the receiver and
 * change one field on the copy. The wire form is the flag padded to four bytes, followed by the
 * two delays. read accepts a short form that omits the delays, and tells the two forms apart by
 * peeking at the two bytes in front of its start position.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.WriterDataLifecycle;

import com.quavivex.cafe.ddsi.messages.parameters.BooleanSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

/**
 * Immutable WriterDataLifecycle QoS policy: auto-dispose flag plus the auto-purge and
 * auto-unregister delays.
 */
public class WriterDataLifecycleImpl extends QoSPolicyImpl implements WriterDataLifecycle  {

	private static final long serialVersionUID = 4041392486014481733L;

	/**
	 * The fields are package-private, so classes in this package can read them without going
	 * through the accessors.
	 */
	boolean autDisposeUnregisteredInstances;
	Duration  autoPurgeSuspendedSamplesDelay;
	/**
	 * This initializer also runs in the copy constructor before the copied value replaces it, so
	 * the field is never null at construction unless the source's delay was.
	 */
	Duration autoUnregisterInstanceDelay = Duration.infiniteDuration(getEnvironment());

	/* ******************************* Constructors ****************************************** */
	public WriterDataLifecycleImpl() {
		// The defaults are: auto-dispose on, and both delays infinite.
		autDisposeUnregisteredInstances = true;
		autoPurgeSuspendedSamplesDelay = Duration.infiniteDuration(this.getEnvironment());
		this.autoUnregisterInstanceDelay = Duration.infiniteDuration(this.getEnvironment());
	}

	// Copy constructor 
	private WriterDataLifecycleImpl(WriterDataLifecycleImpl other) {
		// The Duration objects are shared with the source rather than rebuilt.
		autDisposeUnregisteredInstances = other.isAutDisposeUnregisteredInstances();
		autoPurgeSuspendedSamplesDelay = other.getAutoPurgeSuspendedSamplesDelay();
		autoUnregisterInstanceDelay	= other.getAutoUnregisterInstanceDelay();
	}


	/* ******************************* Getters ****************************************** */

	@Override
	public boolean isAutDisposeUnregisteredInstances() {
		return autDisposeUnregisteredInstances;
	}
  
	/**
	 * These accessors are private; outside the class, only the flag is exposed through a getter.
	 */
	private Duration getAutoPurgeSuspendedSamplesDelay() {
		return autoPurgeSuspendedSamplesDelay;
	}

	private Duration getAutoUnregisterInstanceDelay() {
		return autoUnregisterInstanceDelay;
	}


	/* ******************************* JAVA-DDS External setters ****************************************** */

	@Override
    public WriterDataLifecycle withAutDisposeUnregisteredInstances(boolean autDisposeUnregisteredInstances) {
	    WriterDataLifecycleImpl wdl = new WriterDataLifecycleImpl(this);
	    wdl.autDisposeUnregisteredInstances = autDisposeUnregisteredInstances;
	    return wdl;
    }
  
	private WriterDataLifecycle withAutoPurgeSuspendedSamplesDelay(Duration autoPurgeSuspendedSamplesDelay) {
		WriterDataLifecycleImpl wdl = new WriterDataLifecycleImpl(this);
		wdl.autoPurgeSuspendedSamplesDelay = autoPurgeSuspendedSamplesDelay;
		return wdl;
	}		

	/**
	 * Builds the Duration in this policy's environment from the delay and unit before storing it
	 * on the copy.
	 */
	private WriterDataLifecycle withAutoPurgeSuspendedSamplesDelay(long delay, TimeUnit unit) {
		WriterDataLifecycleImpl wdl = new WriterDataLifecycleImpl(this);
		wdl.autoPurgeSuspendedSamplesDelay = Duration.newDuration(delay, unit, getEnvironment());
		return wdl;
	}		

  private WriterDataLifecycle withAutoUnregisterInstanceDelay(Duration autoUnregisterInstanceDelay) {
      WriterDataLifecycleImpl wdl = new WriterDataLifecycleImpl(this);
      wdl.autoUnregisterInstanceDelay = autoUnregisterInstanceDelay;
      return wdl;
  }

  private WriterDataLifecycle withAutoUnregisterInstanceDelay(long delay, TimeUnit unit) {
      WriterDataLifecycleImpl wdl = new WriterDataLifecycleImpl(this);
      wdl.autoUnregisterInstanceDelay = Duration.newDuration(delay, unit, this.getEnvironment());
      return wdl;
  }
  
  /* ******************************* Serializer Bindings ****************************************** */
  
  /**
	 * Decodes the policy; the two delays are only present when the parameter length is 20.
	 */
  @Override
  public void read(ChannelBuffer buffer) {
    // getShort at an absolute index does not move the reader, so this peeks at the two bytes just
    // before the body, which the check below treats as the parameter length.
    short paramLength = buffer.getShort(buffer.readerIndex()-2);
    autDisposeUnregisteredInstances = BooleanSerializer.GetInstance().readValue(buffer);
    // The flag occupies one byte and the next three are padding, so the delays that follow start
    // on a four-byte boundary.
    buffer.skipBytes(3);
    
    // A length of 20 covers the four-byte flag word plus both delays; for any other length, such
    // as 4, the delays are not read and keep their current values (infinite on a fresh instance).
    if (paramLength == 20) {
    	autoPurgeSuspendedSamplesDelay = DurationSerializer.GetInstance().readValue(buffer);
    	autoUnregisterInstanceDelay =  DurationSerializer.GetInstance().readValue(buffer);
    }
  }
  
  /**
	 * Encodes the flag, three padding bytes and both delays.
	 */
  @Override
  public void write(ChannelBuffer buffer) {
    BooleanSerializer.GetInstance().writeValue(buffer, autDisposeUnregisteredInstances);
    // These three zero bytes are the padding that read skips.
    buffer.writeByte(0);
	buffer.writeByte(0);
	buffer.writeByte(0);
    // Both delays are always written, so output from this method is the long form that read
    // decodes only when the length field says 20.
    DurationSerializer.GetInstance().writeValue(buffer, autoPurgeSuspendedSamplesDelay);
    DurationSerializer.GetInstance().writeValue(buffer, autoUnregisterInstanceDelay);
  }

  /* ******************************* Getters ****************************************** */
  @Override
  public final int PID() {
	  return PID.PID_QUAVIVEX_WRITER_DATA_LIFECYCLE;
  }

  @Override
  public final Class<? extends QosPolicy> getPolicyClass() {
	  return WriterDataLifecycle.class;
  }
  
  @Override
  public String toString() {
	  String retString = "\tWriterDataLifeCycle:\n";
    	retString += "\t\tAutoDisposeUnregisteredInstances = " + isAutDisposeUnregisteredInstances() + "\n";
    	retString += "\t\tAutoPurgeSuspendedSamplesDelay = " + autoPurgeSuspendedSamplesDelay.toString() + "\n";
    	retString += "\t\tAutoUnregisterInstanceDelay = " + autoUnregisterInstanceDelay.toString();
    	return retString;
  }
}
