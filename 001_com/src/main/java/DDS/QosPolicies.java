package DDS;

/**
 * Every field starts null or false and nothing here checks them. durabilityKind can only hold one
 * of the four DurabilityQosPolicyKind instances.
 */
public final class QosPolicies
    implements org.omg.CORBA.portable.IDLEntity
{
    public ReliabilityQosPolicyKind reliabilityKind = null;
    public OwnershipQosPolicy ownership = null;
    public DestinationOrderQosPolicyKind destinationOrderKind = null;
    // writer_data_lifecycle - autodispose_unregistered_instances
    public boolean writerLifecycleAutoDisposeUnregisteredInstances = false;
    public DurabilityQosPolicyKind durabilityKind = null;
    public PresentationQosPolicy presentation = null;
    public LatencyBudgetQosPolicy latencyBudget = null;
    public DeadlineQosPolicy deadline = null;
    public LivelinessQosPolicy liveliness = null;
    public LifespanQosPolicy lifespan = null;
    public TransportPriorityQosPolicy transportPriority = null;
}
