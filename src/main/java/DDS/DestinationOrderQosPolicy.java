/*
 * Plain holder for one destination-order policy kind; the no-argument constructor leaves kind null
 * until assigned.
 */
package DDS;

public final class DestinationOrderQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public DestinationOrderQosPolicyKind kind = null;

  public DestinationOrderQosPolicy ()
  {
  } // ctor

  public DestinationOrderQosPolicy (DestinationOrderQosPolicyKind _kind)
  {
    kind = _kind;
  } // ctor

} // class DestinationOrderQosPolicy
