/*
 * Marshals the aggregate QosPolicies by walking its eleven fields in one fixed order. Kind fields
 * are written as 32-bit ordinals, and each nested policy is handed to its own helper on the same
 * stream. read and write share that order, so each step consumes exactly the bytes its partner
 * produced, and any step that reads too few or too many bytes shifts every field after it.
 */
package DDS;

abstract public class QosPoliciesHelper
{
  private static String  _id = "IDL:DDS/QosPolicies:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.QosPolicies read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.QosPolicies value = new DDS.QosPolicies ();
    // Each kind ordinal goes through its own from_int, so an unknown number throws BAD_PARAM and
    // leaves the remaining fields unread.
    value.reliabilityKind = DDS.ReliabilityQosPolicyKind.from_int (istream.read_long ());
    value.ownership = DDS.OwnershipQosPolicyHelper.read (istream);
    value.destinationOrderKind = DDS.DestinationOrderQosPolicyKind.from_int (istream.read_long ());
    value.writerLifecycleAutoDisposeUnregisteredInstances = istream.read_boolean ();
    value.durabilityKind = DDS.DurabilityQosPolicyKind.from_int (istream.read_long ());
    value.presentation = DDS.PresentationQosPolicyHelper.read (istream);
    value.latencyBudget = DDS.LatencyBudgetQosPolicyHelper.read (istream);
    value.deadline = DDS.DeadlineQosPolicyHelper.read (istream);
    value.liveliness = DDS.LivelinessQosPolicyHelper.read (istream);
    value.lifespan = DDS.LifespanQosPolicyHelper.read (istream);
    value.transportPriority = DDS.TransportPriorityQosPolicyHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.QosPolicies value)
  {
    ostream.write_long (value.reliabilityKind.value ());
    DDS.OwnershipQosPolicyHelper.write (ostream, value.ownership);
    // A null destinationOrderKind or durabilityKind throws from value() after the fields before it
    // are already on the stream, leaving a partial record behind.
    ostream.write_long (value.destinationOrderKind.value ());
    ostream.write_boolean (value.writerLifecycleAutoDisposeUnregisteredInstances);
    ostream.write_long (value.durabilityKind.value ());
    DDS.PresentationQosPolicyHelper.write (ostream, value.presentation);
    DDS.LatencyBudgetQosPolicyHelper.write (ostream, value.latencyBudget);
    DDS.DeadlineQosPolicyHelper.write (ostream, value.deadline);
    DDS.LivelinessQosPolicyHelper.write (ostream, value.liveliness);
    DDS.LifespanQosPolicyHelper.write (ostream, value.lifespan);
    DDS.TransportPriorityQosPolicyHelper.write (ostream, value.transportPriority);
  }

} // class QosPoliciesHelper
