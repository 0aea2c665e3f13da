/*
 * Plain holder for one ownership policy kind; null after the no-argument constructor.
 */
package DDS;

public final class OwnershipQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public OwnershipQosPolicyKind kind = null;

  public OwnershipQosPolicy ()
  {
  } // ctor

  public OwnershipQosPolicy (OwnershipQosPolicyKind _kind)
  {
    kind = _kind;
  } // ctor

} // class OwnershipQosPolicy
