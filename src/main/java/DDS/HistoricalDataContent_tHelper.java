package DDS;

abstract public class HistoricalDataContent_tHelper
{
  private static String  _id = "IDL:DDS/HistoricalDataContent_t:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * The discriminator (an unsigned short) comes first, then only the body of the selected branch.
   * For any other discriminator no body is read.
   */
  public static DDS.HistoricalDataContent_t read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.HistoricalDataContent_t value = new DDS.HistoricalDataContent_t ();
    short _dis0 = istream.read_ushort ();
    switch (_dis0)
    {
      case 0:
        value.bead (DDS.DataMessageHelper.read (istream));
        break;
      case 1:
        value.link (DDS.SampleStatusHelper.read (istream));
        break;
      default:
        value.__default (_dis0);
        break;
    }
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.HistoricalDataContent_t value)
  {
    ostream.write_ushort (value.discriminator ());
    switch (value.discriminator ())
    {
      case 0:
        DDS.DataMessageHelper.write (ostream, value.bead ());
        break;
      case 1:
        DDS.SampleStatusHelper.write (ostream, value.link ());
        break;
      default:
        break;
    }
  }

} // class HistoricalDataContent_tHelper
