/*
 * Holds the DurabilityService settings: a history kind and depth, a cleanup delay and three
 * resource limits. Each with method copies the receiver through the private copy constructor and
 * changes one field of the copy, so the receiver never changes. read and write instead act on the
 * receiver and move the fields through a buffer in a fixed order. The history is kept as one
 * HistoryImpl object rather than two fields, and the kind and depth getters read through it.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Describes the implementation class for DurabilityService QoS policy
 * 
 * {@code<xs:complexType name="DurabilityService"> 
 * 		<xs:sequence> 
 * 			<xs:element name="history" type="History" minOccurs="0"/> 
 *          <xs:element name="serviceCleanupDelay" type="Duration" minOccurs="0" />
 *          <xs:element name="maxSamples" type="xs:int" minOccurs="0" />
 *          <xs:element name="maxInstances" type="xs:int" minOccurs="0" />
 *          <xs:element name="maxSamplesPerInstance" type="xs:int" minOccurs="0" /> 
 * 		</xs:sequence>
 * 	</xs:complexType>}
 * 
 */

public class DurabilityServiceImpl extends QoSPolicyImpl implements
		DurabilityService {
	private static final long serialVersionUID = -6468490875562002618L;
	private History history;
	private Duration serviceCleanupDelay;
	private int maxSamples;
	private int maxInstances;
	private int maxSamplesPerInstance;

	/**
	 * Creates an instance of DurabilityService QoS Policy. The resource limits
	 * are set to unlimited (-1), the cleanup delay to zero and History to
	 * KEEP_LAST 1.
	 */
	public DurabilityServiceImpl() {
		history = new HistoryImpl(History.Kind.KEEP_LAST, 1);
		serviceCleanupDelay = Duration.zeroDuration(getEnvironment());
		maxSamples = -1;
		maxInstances = -1;
		maxSamplesPerInstance = -1;
	}

	/**
	 * Used only to support immutable nature of the class(for with pattern).
	 * Creates a new DurabilityService policy by copying the fields of the given
	 * DurabilityService
	 * 
	 * @param qos
	 */
	private DurabilityServiceImpl(DurabilityService qos) {
		// A fresh HistoryImpl is built from the kind and depth instead of sharing the source's
		// history object. This is what lets withHistoryKind and withHistoryDepth call setters on
		// the copy without changing the original. The Duration reference is shared as it is.
		history = new HistoryImpl(qos.getHistoryKind(), qos.getHistoryDepth());
		serviceCleanupDelay = qos.getServiceCleanupDelay();
		maxSamples = qos.getMaxSamples();
		maxInstances = qos.getMaxInstances();
		maxSamplesPerInstance = qos.getMaxSamplesPerInstance();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		// Compares all five values one by one. The history is compared through its kind and depth,
		// so any other DurabilityService implementation with the same values counts as equal.
		if (o instanceof DurabilityService) {
			return ((DurabilityService) o).getHistoryKind().equals(
					history.getKind())
					&& ((DurabilityService) o).getHistoryDepth() == history
							.getDepth()
					&& ((DurabilityService) o).getServiceCleanupDelay().equals(
							serviceCleanupDelay)
					&& ((DurabilityService) o).getMaxSamples() == maxSamples
					&& ((DurabilityService) o).getMaxInstances() == maxInstances
					&& ((DurabilityService) o).getMaxSamplesPerInstance() == maxSamplesPerInstance;
		} else {
			return false;
		}
	}

	@Override
	public int PID() {
		return PID.PID_DURABILITY_SERVICE;
	}

	@Override
	public Duration getServiceCleanupDelay() {
		return serviceCleanupDelay;
	}

	@Override
	public History.Kind getHistoryKind() {
		return history.getKind();
	}

	@Override
	public int getHistoryDepth() {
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

	@Override
	public DurabilityService withServiceCleanupDelay(
			Duration serviceCleanupDelay) {
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		result.serviceCleanupDelay = serviceCleanupDelay;
		return result;
	}

	@Override
	public DurabilityService withServiceCleanupDelay(
			long serviceCleanupDelay, TimeUnit unit) {
		// The amount and unit become a Duration in this policy's environment, then the Duration
		// form makes the copy.
		return withServiceCleanupDelay(Duration.newDuration(
				serviceCleanupDelay, unit, getEnvironment()));
	}

	@Override
	public DurabilityService withHistoryKind(History.Kind historyKind) {
		// The cast holds because both constructors store a HistoryImpl, and the setter changes
		// only the copy's own history.
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		((HistoryImpl) result.history).setKind(historyKind);
		return result;
	}

	@Override
	public DurabilityService withHistoryDepth(int historyDepth) {
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		((HistoryImpl) result.history).setDepth(historyDepth);
		return result;
	}

	@Override
	public DurabilityService withMaxSamples(int maxSamples) {
		// For example, withMaxSamples(100) on a default instance gives KEEP_LAST depth 1, zero
		// delay, maxSamples 100 and the other two limits at -1, while the receiver still has
		// maxSamples -1.
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		result.maxSamples = maxSamples;
		return result;
	}

	@Override
	public DurabilityService withMaxInstances(int maxInstances) {
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		result.maxInstances = maxInstances;
		return result;
	}

	@Override
	public DurabilityService withMaxSamplesPerInstance(int maxSamplesPerInstance) {
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		result.maxSamplesPerInstance = maxSamplesPerInstance;
		return result;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// The order on the wire is the cleanup delay, then the history, then three 4-byte ints:
		// maxSamples, maxInstances and maxSamplesPerInstance. write below uses the same order, so
		// any change must be made in both methods.
		this.serviceCleanupDelay = DurationSerializer.GetInstance().readValue(buffer);
		((HistoryImpl)history).read(buffer);
		this.maxSamples = buffer.readInt();
		this.maxInstances = buffer.readInt();
		this.maxSamplesPerInstance = buffer.readInt();
	}

	@Override
	public void write(ChannelBuffer buffer) {
		DurationSerializer.GetInstance().writeValue(buffer, getServiceCleanupDelay());
		((HistoryImpl)history).write(buffer);
		buffer.writeInt(getMaxSamples());
		buffer.writeInt(getMaxInstances());
		buffer.writeInt(getMaxSamplesPerInstance());
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return DurabilityService.class;
	}
}
