/*
 * Wraps one Duration_t, the minimum separation, which the no-argument constructor leaves null and
 * the other constructor stores by reference.
 */
package DDS;

public final class TimeBasedFilterQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public Duration_t minimum_separation = null;

  public TimeBasedFilterQosPolicy ()
  {
  } // ctor

  public TimeBasedFilterQosPolicy (Duration_t _minimum_separation)
  {
    minimum_separation = _minimum_separation;
  } // ctor

} // class TimeBasedFilterQosPolicy
