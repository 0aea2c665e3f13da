/*
 * Plain holder for one invalid-sample-visibility kind; the no-argument constructor leaves kind
 * null until it is assigned.
 */
package DDS;

public final class InvalidSampleVisibilityQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public InvalidSampleVisibilityQosPolicyKind kind = null;

  public InvalidSampleVisibilityQosPolicy ()
  {
  } // ctor

  public InvalidSampleVisibilityQosPolicy (InvalidSampleVisibilityQosPolicyKind _kind)
  {
    kind = _kind;
  } // ctor

} // class InvalidSampleVisibilityQosPolicy
