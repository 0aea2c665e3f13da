/*
 * Holder for a liveliness policy: a kind plus a lease duration, both null after the no-argument
 * constructor.
 */
package DDS;

public final class LivelinessQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public LivelinessQosPolicyKind kind = null;

  public Duration_t lease_duration = null;

  public LivelinessQosPolicy ()
  {
  } // ctor

  public LivelinessQosPolicy (LivelinessQosPolicyKind _kind, Duration_t _lease_duration)
  {
    kind = _kind;
    lease_duration = _lease_duration;
  } // ctor

} // class LivelinessQosPolicy
