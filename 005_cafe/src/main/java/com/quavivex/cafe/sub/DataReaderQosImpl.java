/*
 * Keeps a DDS data reader's QoS policies in a map from each policy interface to its policy object,
 * and answers the DataReaderQos getters by looking up that map. The public constructor fills the
 * map with default policies that are built once from a shared PolicyFactory, so every default
 * instance holds the same policy objects. withPolicy and withPolicies leave the receiver
 * unchanged: they copy its entries through the private constructor, then add the given policies to
 * the copy under the policy class that each one reports.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.policy.QosPolicyBase;
import com.quavivex.cafe.domain.ServiceEnvironmentHolder;

import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.policy.DataRepresentation;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TimeBasedFilter;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.sub.DataReaderQos;

public final class DataReaderQosImpl
	extends HashMap<Class<? extends QosPolicy.ForDataReader>, QosPolicy.ForDataReader>
	implements DataReaderQos
{
	private static final long serialVersionUID = 2947183470934226415L;

	/**
	 * Built once when the class loads, from the holder's service environment; each default policy
	 * below and getPolicyFactory use it.
	 */
	private final static PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(ServiceEnvironmentHolder.getServiceEnvironment());

	private final static Durability durability = policyFactory.Durability();
	private final static Deadline deadline = policyFactory.Deadline();
	private final static LatencyBudget latencyBudget = policyFactory.LatencyBudget();
	private final static Liveliness liveliness = policyFactory.Liveliness();
	private final static Reliability reliability = policyFactory.Reliability();
	private final static DestinationOrder destinationOrder = policyFactory.DestinationOrder();
	private final static History history = policyFactory.History();
	private final static ResourceLimits resourceLimits = policyFactory.ResourceLimits();
	private final static UserData userData = policyFactory.UserData();
	private final static Ownership ownership = policyFactory.Ownership();
	private final static TimeBasedFilter timeBasedFilter = policyFactory.TimeBasedFilter();
	private final static ReaderDataLifecycle readerDataLifecycle = policyFactory.ReaderDataLifecycle();
	/**
	 * No default DataRepresentation or TypeConsistencyEnforcement policy is built, so a default
	 * instance maps both keys to null, and getRepresentation and getTypeConsistency return null
	 * until a policy of that kind is added.
	 */
	private static DataRepresentation representation = null;
	private static TypeConsistencyEnforcement typeConsistency = null;
	private final static ContentFilter contentFilter = policyFactory.ContentFilter();

	/**
	 * All fifteen keys are put even when the value is null, so containsKey is true for each of
	 * them.
	 */
	public DataReaderQosImpl()
	{
		super();
		put(Durability.class, durability);
		put(Deadline.class, deadline);
		put(LatencyBudget.class, latencyBudget);
		put(Liveliness.class, liveliness);
		put(Reliability.class, reliability);
		put(DestinationOrder.class, destinationOrder);
		put(History.class, history);
		put(ResourceLimits.class, resourceLimits);
		put(UserData.class, userData);
		put(Ownership.class, ownership);
		put(TimeBasedFilter.class, timeBasedFilter);
		put(ReaderDataLifecycle.class, readerDataLifecycle);
		put(DataRepresentation.class, representation);
		put(TypeConsistencyEnforcement.class, typeConsistency);
		put(ContentFilter.class, contentFilter);
	}

	/**
	 * Reads the source through its getters rather than its map, so any DataReaderQos
	 * implementation can be copied. Only these fifteen kinds are carried over, and the copy stores
	 * whatever object each getter returns.
	 */
	private DataReaderQosImpl(DataReaderQos qos)
	{
		super();
		put(Durability.class, qos.getDurability());
		put(Deadline.class, qos.getDeadline());
		put(LatencyBudget.class, qos.getLatencyBudget());
		put(Liveliness.class, qos.getLiveliness());
		put(Reliability.class, qos.getReliability());
		put(DestinationOrder.class, qos.getDestinationOrder());
		put(History.class, qos.getHistory());
		put(ResourceLimits.class, qos.getResourceLimits());
		put(UserData.class, qos.getUserData());
		put(Ownership.class, qos.getOwnership());
		put(TimeBasedFilter.class, qos.getTimeBasedFilter());
		put(ReaderDataLifecycle.class, qos.getReaderDataLifecycle());
		put(DataRepresentation.class, qos.getRepresentation());
		put(TypeConsistencyEnforcement.class, qos.getTypeConsistency());
		put(ContentFilter.class, qos.getContentFilter());
	}

	/**
	 * The unchecked cast relies on each value being an instance of its key class; the result is
	 * null for a missing key or a key mapped to null.
	 */
	private <POLICY extends QosPolicy.ForDataReader> POLICY getPolicy(Class<POLICY> c)
	{
		return (POLICY) super.get(c);
	}

	@Override
	public final PolicyFactory getPolicyFactory()
	{
		return policyFactory;
	}

	@Override
	public final ServiceEnvironment getEnvironment()
	{
		// Looked up on every call, unlike the policy factory, which is fixed when the class loads.
		return ServiceEnvironmentHolder.getServiceEnvironment();
	}

	@Override
	public final Durability getDurability()
	{
		return this.getPolicy(Durability.class);
	}

	@Override
	public final Deadline getDeadline()
	{
		return this.getPolicy(Deadline.class);
	}

	@Override
	public final LatencyBudget getLatencyBudget()
	{
		return this.getPolicy(LatencyBudget.class);
	}

	@Override
	public final Liveliness getLiveliness()
	{
		return this.getPolicy(Liveliness.class);
	}

	@Override
	public final DestinationOrder getDestinationOrder()
	{
		return this.getPolicy(DestinationOrder.class);
	}

	@Override
	public final History getHistory()
	{
		return this.getPolicy(History.class);
	}

	@Override
	public final ResourceLimits getResourceLimits()
	{
		return this.getPolicy(ResourceLimits.class);
	}

	@Override
	public final UserData getUserData()
	{
		return this.getPolicy(UserData.class);
	}

	@Override
	public final Ownership getOwnership()
	{
		return this.getPolicy(Ownership.class);
	}

	@Override
	public final TimeBasedFilter getTimeBasedFilter()
	{
		return this.getPolicy(TimeBasedFilter.class);
	}

	@Override
	public final ReaderDataLifecycle getReaderDataLifecycle()
	{
		return this.getPolicy(ReaderDataLifecycle.class);
	}

	@Override
	public final DataRepresentation getRepresentation()
	{
		return this.getPolicy(DataRepresentation.class);
	}

	@Override
	public final TypeConsistencyEnforcement getTypeConsistency()
	{
		return this.getPolicy(TypeConsistencyEnforcement.class);
	}

	@Override
	public final Reliability getReliability()
	{
		return this.getPolicy(Reliability.class);
	}

	@Override
	public final ContentFilter getContentFilter()
	{
		return this.getPolicy(ContentFilter.class);
	}

	/**
	 * Changes this map in place, so only withPolicy and withPolicies call it, and only on their
	 * fresh copies. A null policy is ignored. The key is the class from getPolicyClass, so a new
	 * policy replaces the entry of its kind; for example, adding a Reliability policy replaces the
	 * default stored under Reliability.class.
	 */
	private void addPolicy(QosPolicy.ForDataReader policy)
	{
		if (policy == null) {
			return;
		}
		// Only a QosPolicyBase can report a policy class to use as the key, so any other
		// implementation is rejected with a RuntimeException.
		if (!(policy instanceof QosPolicyBase)) {
			throw new RuntimeException("The specified policy (" + policy + ") is not compatible (not implemented by Vortex Cafe).");
		} else {
			QosPolicyBase policy_base = (QosPolicyBase) policy;
			Class<? extends Object> policyClass = policy_base.getPolicyClass();
			try {
				// asSubclass fails when the reported class is not a data reader policy type; that
				// failure is rethrown with the policy's class name.
				this.put(policyClass.asSubclass(QosPolicy.ForDataReader.class), policy);
			} catch (ClassCastException e) {
				throw new RuntimeException("Internal Error: unable to add policy " + policy.getClass().getName(), e);
			}
		}
	}

	@Override
	public final DataReaderQos withPolicy(QosPolicy.ForDataReader policy)
	{
		// Copying first keeps the receiver unchanged for anyone else who holds it.
		DataReaderQosImpl result = new DataReaderQosImpl(this);
		result.addPolicy(policy);
		return result;
	}

	@Override
	public final DataReaderQos withPolicies(QosPolicy.ForDataReader... policies)
	{
		DataReaderQosImpl result = new DataReaderQosImpl(this);
		// Policies are added in argument order, so of two policies of the same kind the later one
		// wins.
		for (QosPolicy.ForDataReader policy : policies) {
			result.addPolicy(policy);
		}
		return result;
	}

}
