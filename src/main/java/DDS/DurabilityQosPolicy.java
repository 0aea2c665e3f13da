/*
 * Plain holder for one durability policy kind; the no-argument constructor leaves kind null until
 * assigned.
 */
package DDS;

public final class DurabilityQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public DurabilityQosPolicyKind kind = null;

  public DurabilityQosPolicy ()
  {
  } // ctor

  public DurabilityQosPolicy (DurabilityQosPolicyKind _kind)
  {
    kind = _kind;
  } // ctor

} // class DurabilityQosPolicy
