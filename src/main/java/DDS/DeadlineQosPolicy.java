/*
 * Wraps one Duration_t period, null by default, which DeadlineQosPolicyHelper reads and writes.
 */
package DDS;

public final class DeadlineQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public Duration_t period = null;

  public DeadlineQosPolicy ()
  {
  } // ctor

  public DeadlineQosPolicy (Duration_t _period)
  {
    period = _period;
  } // ctor

} // class DeadlineQosPolicy
