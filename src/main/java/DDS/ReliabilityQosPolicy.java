/*
 * Reliability settings: a kind, a maximum blocking Duration_t and a synchronous flag. The
 * no-argument constructor leaves kind and max_blocking_time null.
 */
package DDS;

public final class ReliabilityQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public ReliabilityQosPolicyKind kind = null;

  public Duration_t max_blocking_time = null;

  public boolean synchronous = false;

  public ReliabilityQosPolicy ()
  {
  } // ctor

  public ReliabilityQosPolicy (ReliabilityQosPolicyKind _kind, Duration_t _max_blocking_time, boolean _synchronous)
  {
    kind = _kind;
    max_blocking_time = _max_blocking_time;
    synchronous = _synchronous;
  } // ctor

} // class ReliabilityQosPolicy
