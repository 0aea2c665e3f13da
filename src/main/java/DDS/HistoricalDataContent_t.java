package DDS;

/**
 * Union carried by a historical data reply: discriminator 0 holds a bead (one stored sample),
 * 1 holds the link that closes a reply. Any other discriminator carries no body. Reading a branch
 * before any setter has run throws BAD_OPERATION.
 */
public final class HistoricalDataContent_t implements org.omg.CORBA.portable.IDLEntity
{
  private DDS.DataMessage ___bead;
  private DDS.SampleStatus ___link;
  private short __discriminator;
  private boolean __uninitialized = true;

  public HistoricalDataContent_t ()
  {
  }

  public short discriminator ()
  {
    if (__uninitialized)
      throw new org.omg.CORBA.BAD_OPERATION ();
    return __discriminator;
  }

  public DDS.DataMessage bead ()
  {
    if (__uninitialized)
      throw new org.omg.CORBA.BAD_OPERATION ();
    verifybead (__discriminator);
    return ___bead;
  }

  public void bead (DDS.DataMessage value)
  {
    __discriminator = 0;
    ___bead = value;
    __uninitialized = false;
  }

  private void verifybead (short discriminator)
  {
    if (discriminator != 0)
      throw new org.omg.CORBA.BAD_OPERATION ();
  }

  public DDS.SampleStatus link ()
  {
    if (__uninitialized)
      throw new org.omg.CORBA.BAD_OPERATION ();
    verifylink (__discriminator);
    return ___link;
  }

  public void link (DDS.SampleStatus value)
  {
    __discriminator = 1;
    ___link = value;
    __uninitialized = false;
  }

  private void verifylink (short discriminator)
  {
    if (discriminator != 1)
      throw new org.omg.CORBA.BAD_OPERATION ();
  }

  /**
   * Selects a discriminator that has no branch; only the raw value is kept.
   */
  public void __default (short discriminator)
  {
    if (discriminator == 0 || discriminator == 1)
      throw new org.omg.CORBA.BAD_OPERATION ();
    __discriminator = discriminator;
    __uninitialized = false;
  }

} // class HistoricalDataContent_t
