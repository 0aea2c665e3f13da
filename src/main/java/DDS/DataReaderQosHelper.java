/*
 * Marshals a DataReaderQos to and from a CORBA stream. Each of the fifteen fields is handed to its
 * own policy helper in a fixed order. The stream carries no field tags or counts, so only that
 * order ties the bytes to the fields.
 */
package DDS;

abstract public class DataReaderQosHelper
{
  /**
   * This repository id is returned unchanged by id().
   */
  private static String  _id = "IDL:DDS/DataReaderQos:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.DataReaderQos read (org.omg.CORBA.portable.InputStream istream)
  {
    // Starts from the empty instance, and each of the fifteen assignments below replaces one null
    // field.
    DDS.DataReaderQos value = new DDS.DataReaderQos ();
    value.durability = DDS.DurabilityQosPolicyHelper.read (istream);
    value.deadline = DDS.DeadlineQosPolicyHelper.read (istream);
    value.latency_budget = DDS.LatencyBudgetQosPolicyHelper.read (istream);
    value.liveliness = DDS.LivelinessQosPolicyHelper.read (istream);
    value.reliability = DDS.ReliabilityQosPolicyHelper.read (istream);
    value.destination_order = DDS.DestinationOrderQosPolicyHelper.read (istream);
    value.history = DDS.HistoryQosPolicyHelper.read (istream);
    value.resource_limits = DDS.ResourceLimitsQosPolicyHelper.read (istream);
    value.user_data = DDS.UserDataQosPolicyHelper.read (istream);
    value.ownership = DDS.OwnershipQosPolicyHelper.read (istream);
    value.time_based_filter = DDS.TimeBasedFilterQosPolicyHelper.read (istream);
    value.reader_data_lifecycle = DDS.ReaderDataLifecycleQosPolicyHelper.read (istream);
    value.subscription_keys = DDS.SubscriptionKeyQosPolicyHelper.read (istream);
    value.reader_lifespan = DDS.ReaderLifespanQosPolicyHelper.read (istream);
    value.share = DDS.ShareQosPolicyHelper.read (istream);
    return value;
  }

  /**
   * Writes the fields in exactly the order read uses; moving one line here without moving its
   * counterpart in read shifts every later field. A null field reaches its helper as null. For
   * example, DeadlineQosPolicyHelper.write reads value.period, so a null deadline throws a
   * NullPointerException before any later field is written.
   */
  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.DataReaderQos value)
  {
    DDS.DurabilityQosPolicyHelper.write (ostream, value.durability);
    DDS.DeadlineQosPolicyHelper.write (ostream, value.deadline);
    DDS.LatencyBudgetQosPolicyHelper.write (ostream, value.latency_budget);
    DDS.LivelinessQosPolicyHelper.write (ostream, value.liveliness);
    DDS.ReliabilityQosPolicyHelper.write (ostream, value.reliability);
    DDS.DestinationOrderQosPolicyHelper.write (ostream, value.destination_order);
    DDS.HistoryQosPolicyHelper.write (ostream, value.history);
    DDS.ResourceLimitsQosPolicyHelper.write (ostream, value.resource_limits);
    DDS.UserDataQosPolicyHelper.write (ostream, value.user_data);
    DDS.OwnershipQosPolicyHelper.write (ostream, value.ownership);
    DDS.TimeBasedFilterQosPolicyHelper.write (ostream, value.time_based_filter);
    DDS.ReaderDataLifecycleQosPolicyHelper.write (ostream, value.reader_data_lifecycle);
    DDS.SubscriptionKeyQosPolicyHelper.write (ostream, value.subscription_keys);
    DDS.ReaderLifespanQosPolicyHelper.write (ostream, value.reader_lifespan);
    DDS.ShareQosPolicyHelper.write (ostream, value.share);
  }

} // class DataReaderQosHelper
