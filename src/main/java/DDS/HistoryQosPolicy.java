/*
 * Holder for a history policy: a kind plus a depth count; the no-argument constructor leaves kind
 * null and depth 0.
 */
package DDS;

public final class HistoryQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public HistoryQosPolicyKind kind = null;

  public int depth = (int)0;

  public HistoryQosPolicy ()
  {
  } // ctor

  public HistoryQosPolicy (HistoryQosPolicyKind _kind, int _depth)
  {
    kind = _kind;
    depth = _depth;
  } // ctor

} // class HistoryQosPolicy
