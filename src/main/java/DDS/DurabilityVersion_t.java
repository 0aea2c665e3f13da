package DDS;

/**
 * Version of the durability protocol, sent with every request and reply.
 */
public final class DurabilityVersion_t implements org.omg.CORBA.portable.IDLEntity
{
  public short major = (short)0;

  public short minor = (short)0;

  public VendorId_t vendorId = null;

  public DurabilityVersion_t ()
  {
  } // ctor

  public DurabilityVersion_t (short _major, short _minor, VendorId_t _vendorId)
  {
    major = _major;
    minor = _minor;
    vendorId = _vendorId;
  } // ctor

} // class DurabilityVersion_t
