/*
 * Holder for a lifespan expressed as one duration, null until assigned or passed in.
 */
package DDS;

public final class LifespanQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public Duration_t duration = null;

  public LifespanQosPolicy ()
  {
  } // ctor

  public LifespanQosPolicy (Duration_t _duration)
  {
    duration = _duration;
  } // ctor

} // class LifespanQosPolicy
