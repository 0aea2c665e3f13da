/*
 * Pairs a flag that says whether a reader lifespan applies with its Duration_t length, which
 * defaults to null.
 */
package DDS;

public final class ReaderLifespanQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public boolean use_lifespan = false;

  public Duration_t duration = null;

  public ReaderLifespanQosPolicy ()
  {
  } // ctor

  public ReaderLifespanQosPolicy (boolean _use_lifespan, Duration_t _duration)
  {
    use_lifespan = _use_lifespan;
    duration = _duration;
  } // ctor

} // class ReaderLifespanQosPolicy
