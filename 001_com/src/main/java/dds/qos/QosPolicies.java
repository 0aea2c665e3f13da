package dds.qos;

/**
 * Every field starts null or false and nothing here checks them. durabilityKind can only hold one
 * of the four IntEnum instances.
 */
public final class QosPolicies
    implements org.omg.CORBA.portable.IDLEntity
{
    public ReliabilityKind reliabilityKind = null;
    public OwnershipQos ownership = null;
    public HistoryKind destinationOrderKind = null;
    // writer_data_lifecycle - autodispose_unregistered_instances
    public boolean writerLifecycleAutoDisposeUnregisteredInstances = false;
    public IntEnum durabilityKind = null;
    public PresentationQos presentation = null;
    public LatencyBudgetQos latencyBudget = null;
    public DeadlineQos deadline = null;
    public LivelinessQos liveliness = null;
    public LifespanQos lifespan = null;
    public TransportPriorityQos transportPriority = null;
}
