/*
 * Plain data holder for the presentation policy: an access-scope kind and two flags. The
 * no-argument constructor leaves access_scope null and both flags false.
 */
package DDS;

public final class PresentationQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public PresentationQosPolicyAccessScopeKind access_scope = null;

  public boolean coherent_access = false;

  public boolean ordered_access = false;

  public PresentationQosPolicy ()
  {
  } // ctor

  public PresentationQosPolicy (PresentationQosPolicyAccessScopeKind _access_scope, boolean _coherent_access, boolean _ordered_access)
  {
    access_scope = _access_scope;
    coherent_access = _coherent_access;
    ordered_access = _ordered_access;
  } // ctor

} // class PresentationQosPolicy
