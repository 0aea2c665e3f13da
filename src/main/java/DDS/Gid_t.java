package DDS;

/**
 * Global id of a durability client or server: two 64-bit halves, 16 bytes in all.
 */
public final class Gid_t implements org.omg.CORBA.portable.IDLEntity
{
  public long prefix = (long)0;

  public long suffix = (long)0;

  public Gid_t ()
  {
  } // ctor

  public Gid_t (long _prefix, long _suffix)
  {
    prefix = _prefix;
    suffix = _suffix;
  } // ctor

} // class Gid_t
