/*
 * Holder for a latency budget expressed as one duration; the no-argument constructor leaves it
 * null.
 */
package DDS;

public final class LatencyBudgetQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public Duration_t duration = null;

  public LatencyBudgetQosPolicy ()
  {
  } // ctor

  public LatencyBudgetQosPolicy (Duration_t _duration)
  {
    duration = _duration;
  } // ctor

} // class LatencyBudgetQosPolicy
