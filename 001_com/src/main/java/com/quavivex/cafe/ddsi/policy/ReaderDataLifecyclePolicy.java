/*
 * Reader data lifecycle QoS policy with two purge delays, both infinite by default, and an
 * invalid-sample visibility held as 1, 2 or 3, with 2 as the default. With-methods copy the
 * current settings through the private copy constructor and change one field, while read fills the
 * receiver in place. The encoded value is the two delays followed by the visibility shifted down
 * by one. When reading, that trailing int is consumed only when the parameter is 20 bytes long.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ReaderDataLifecycle;

public class ReaderDataLifecyclePolicy extends BaseQosPolicy implements ReaderDataLifecycle {
	
	private static final long serialVersionUID = -499056920780169396L;
	
	/**
	 * Package-private fields, so other classes in this package can read and set them without going
	 * through the getters.
	 */
	Duration autoPurgeNoWriterSamplesDelay;
	Duration autoPurgeDisposedSamplesDelay;
	int invalidSampleVisibility;
	
	public ReaderDataLifecyclePolicy() {
		super();
		this.autoPurgeNoWriterSamplesDelay = Duration.infiniteDuration(this.getEnvironment());
		this.autoPurgeDisposedSamplesDelay = Duration.infiniteDuration(this.getEnvironment());
		// Stored one above its wire value; write subtracts 1 and read adds the offset back, so 2
		// goes out as 1.
		this.invalidSampleVisibility = 2;
	}
	
	private ReaderDataLifecyclePolicy(ReaderDataLifecyclePolicy toCopy)
	{
		super();
		// Copies the Duration references rather than building new Duration objects.
		this.autoPurgeNoWriterSamplesDelay = toCopy.getAutoPurgeNoWriterSamplesDelay();
		this.autoPurgeDisposedSamplesDelay = toCopy.getAutoPurgeDisposedSamplesDelay();
		this.invalidSampleVisibility = toCopy.invalidSampleVisibility;
	}
	
	public enum Choice 
	{
		;
		public static int flagOne;
		public static int flagTwo;
		public static int flagThree;
		private static final int[] values = {1, 2, 3};
		private static int[] copyValues() {return values.clone();}
	}
	
	@Override
	public Duration getAutoPurgeNoWriterSamplesDelay() {
		return this.autoPurgeNoWriterSamplesDelay;
	}

	@Override
	public Duration getAutoPurgeDisposedSamplesDelay() {
		return this.autoPurgeDisposedSamplesDelay;
	}
	
	public final int getInvalidSampleVisibility() {
		return this.invalidSampleVisibility;
	}

	@Override
	public ReaderDataLifecycle withAutoPurgeNoWriterSamplesDelay(
			Duration autoPurgeDelay) {
		ReaderDataLifecyclePolicy p = new ReaderDataLifecyclePolicy(this);
		p.autoPurgeNoWriterSamplesDelay = autoPurgeDelay;
		return p;
	}

	@Override
	public ReaderDataLifecycle withAutoPurgeNoWriterSamplesDelay(
			long autoPurgeDelay, TimeUnit unit) {
		ReaderDataLifecyclePolicy p = new ReaderDataLifecyclePolicy(this);
		p.autoPurgeNoWriterSamplesDelay = Duration.newDuration(autoPurgeDelay, unit,getEnvironment());
		return p;
	}

	@Override
	public ReaderDataLifecycle withAutoPurgeDisposedSamplesDelay(
			Duration autoPurgeDelay) {
		ReaderDataLifecyclePolicy p = new ReaderDataLifecyclePolicy(this);
		p.autoPurgeDisposedSamplesDelay = autoPurgeDelay;
		return p;
	}

	@Override
	public ReaderDataLifecycle withAutoPurgeDisposedSamplesDelay(
			long autoPurgeDelay, TimeUnit unit) {
		ReaderDataLifecyclePolicy p = new ReaderDataLifecyclePolicy(this);
		p.autoPurgeDisposedSamplesDelay = Duration.newDuration(autoPurgeDelay, unit, getEnvironment());
		return p;
	}
	
	private ReaderDataLifecycle withInvalidSampleVisibility(int choice) {
		ReaderDataLifecyclePolicy p = new ReaderDataLifecyclePolicy(this);
		p.invalidSampleVisibility = choice;
		return p;
	}

	@Override
	public void read(ChannelBuffer t_buf) {
		// the parameter length precedes the value; only the 20-byte form carries the visibility
		short length = t_buf.getShort(t_buf.readerIndex()-2);
		DurationSerializer.getInstance();
		this.autoPurgeNoWriterSamplesDelay = DurationSerializer.readDuration(t_buf);
		DurationSerializer.getInstance();
		this.autoPurgeDisposedSamplesDelay = DurationSerializer.readDuration(t_buf);
		// With any other length the visibility keeps its current value, which is 2 for a freshly
		// built instance.
		if(length == 20)
		{
			// Maps wire 0 to 1 and wire 2 to 3; wire 1 and any unknown value give 2, so the values
			// 1, 2 and 3 pass through write and back unchanged.
			switch(t_buf.readInt())
			{
			case 0: 
				this.invalidSampleVisibility = 1;
			break;
			case 2:
				this.invalidSampleVisibility = 3;
			break;
			default:
				this.invalidSampleVisibility = 2;
			break;
			}
		}
	}

	@Override
	public void write(ChannelBuffer t_buf) {
		DurationSerializer.getInstance();
		// Always writes the visibility int after the two delays, so the output carries it even
		// though read also accepts the shorter form.
		DurationSerializer.writeDuration(t_buf, this.autoPurgeNoWriterSamplesDelay);
		DurationSerializer.getInstance();
		DurationSerializer.writeDuration(t_buf, this.autoPurgeDisposedSamplesDelay);
		// the wire value is zero-based
		t_buf.writeInt(invalidSampleVisibility-1);
	}
	
    @Override
	public final int getParameterId() 
	{
		return 32770;
	}
    
    @Override
	public final Class<? extends QosPolicy> getPolicyClass()
	{
		return ReaderDataLifecycle.class;
	}
    

    
    @Override
    public String toString()
    {
    	String ret;
    	
    	ret = "\tReaderDataLifeCycle:\n";
    	// The visibility is left out of the string.
    	ret += "\t\tAutoPurgeDisposedSamplesDelay = "+this.autoPurgeDisposedSamplesDelay+"\n";
    	ret += "\t\tAutoPurgeNoWriterSamplesDelay = "+this.autoPurgeNoWriterSamplesDelay;
    	
    	return ret;
    }
}
