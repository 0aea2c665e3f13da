/*
 * Groups fifteen reader QoS policy objects into one value. Each policy field is public and starts
 * null. The full constructor assigns all fifteen in declaration order. DataReaderQosHelper reads
 * and writes them in that same order.
 */
package DDS;

/**
 * QoS of the reader that asks for historical data, sent inside the request.
 */
public final class DataReaderQos implements org.omg.CORBA.portable.IDLEntity
{
  /**
   * Each field is stored by reference, so the same policy object can be shared between several
   * DataReaderQos values.
   */
  public DurabilityQosPolicy durability = null;

  public DeadlineQosPolicy deadline = null;

  public LatencyBudgetQosPolicy latency_budget = null;

  public LivelinessQosPolicy liveliness = null;

  public ReliabilityQosPolicy reliability = null;

  public DestinationOrderQosPolicy destination_order = null;

  public HistoryQosPolicy history = null;

  public ResourceLimitsQosPolicy resource_limits = null;

  public UserDataQosPolicy user_data = null;

  public OwnershipQosPolicy ownership = null;

  public TimeBasedFilterQosPolicy time_based_filter = null;

  public ReaderDataLifecycleQosPolicy reader_data_lifecycle = null;

  public SubscriptionKeyQosPolicy subscription_keys = null;

  public ReaderLifespanQosPolicy reader_lifespan = null;

  public ShareQosPolicy share = null;

  /**
   * The no-argument constructor leaves all fifteen fields null, and DataReaderQosHelper.write
   * passes each null straight to its policy helper.
   */
  public DataReaderQos ()
  {
  } // ctor

  /**
   * The parameters follow the field order, so swapping two arguments of the same type would go
   * unnoticed by the compiler.
   */
  public DataReaderQos (DurabilityQosPolicy _durability, DeadlineQosPolicy _deadline, LatencyBudgetQosPolicy _latency_budget, LivelinessQosPolicy _liveliness, ReliabilityQosPolicy _reliability, DestinationOrderQosPolicy _destination_order, HistoryQosPolicy _history, ResourceLimitsQosPolicy _resource_limits, UserDataQosPolicy _user_data, OwnershipQosPolicy _ownership, TimeBasedFilterQosPolicy _time_based_filter, ReaderDataLifecycleQosPolicy _reader_data_lifecycle, SubscriptionKeyQosPolicy _subscription_keys, ReaderLifespanQosPolicy _reader_lifespan, ShareQosPolicy _share)
  {
    durability = _durability;
    deadline = _deadline;
    latency_budget = _latency_budget;
    liveliness = _liveliness;
    reliability = _reliability;
    destination_order = _destination_order;
    history = _history;
    resource_limits = _resource_limits;
    user_data = _user_data;
    ownership = _ownership;
    time_based_filter = _time_based_filter;
    reader_data_lifecycle = _reader_data_lifecycle;
    subscription_keys = _subscription_keys;
    reader_lifespan = _reader_lifespan;
    share = _share;
  } // ctor

} // class DataReaderQos
