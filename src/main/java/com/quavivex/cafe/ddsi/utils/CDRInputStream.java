package com.quavivex.cafe.ddsi.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;

/**
 * CORBA-CDR input stream reading from a ByteBuffer, in the buffer's byte order. Primitives are
 * aligned on their own size, counted from startPosition (the buffer position when the stream was
 * made, moved past an encapsulation header by DDSIPayloadInputStream).
 */
public class CDRInputStream extends InputStream
{
  /** The buffer read from. */
  protected ByteBuffer buffer;

  /** Buffer position from which alignment is counted. */
  protected int startPosition;


  // --- Constructor: ------------------------------------------------------
  /**
   * Construct a CDRInputStream from a given CORBA-CDR buffer.
   *
   * @param buffer The CORBA-CDR buffer from which the stream will be constructed.
   */
  public CDRInputStream(ByteBuffer buffer)
  {
    this.buffer = buffer;
    this.startPosition = buffer.position();
  }


  // --- Other methods: -----------------------------------------------
  /**
   * Skip padding until the read position is a multiple of the given size.
   */
  protected void align(int size)
  {
    int pad = (size - ((buffer.position() - startPosition) % size)) % size;
    if (pad > 0)
      buffer.position(buffer.position() + pad);
  }

  @Override
  public int available()
  {
    return buffer.remaining();
  }

  /**
   * Reads one byte (0 to 255), or -1 at the end, as java.io.InputStream defines it.
   */
  @Override
  public int read()
  {
    if (!buffer.hasRemaining())
      return -1;
    return buffer.get() & 0xFF;
  }

  @Override
  public int read(byte[] b, int off, int len)
  {
    if (len == 0)
      return 0;
    if (!buffer.hasRemaining())
      return -1;
    int n = Math.min(len, buffer.remaining());
    buffer.get(b, off, n);
    return n;
  }

  @Override
  public boolean read_boolean()
  {
    return buffer.get() != 0;
  }

  @Override
  public char read_char()
  {
    return (char) (buffer.get() & 0xFF);
  }

  @Override
  public char read_wchar()
  {
    align(2);
    return buffer.getChar();
  }

  @Override
  public byte read_octet()
  {
    return buffer.get();
  }

  @Override
  public short read_short()
  {
    align(2);
    return buffer.getShort();
  }

  @Override
  public short read_ushort()
  {
    return read_short();
  }

  @Override
  public int read_long()
  {
    align(4);
    return buffer.getInt();
  }

  @Override
  public int read_ulong()
  {
    return read_long();
  }

  @Override
  public long read_longlong()
  {
    align(8);
    return buffer.getLong();
  }

  @Override
  public long read_ulonglong()
  {
    return read_longlong();
  }

  @Override
  public float read_float()
  {
    align(4);
    return buffer.getFloat();
  }

  @Override
  public double read_double()
  {
    align(8);
    return buffer.getDouble();
  }

  /**
   * A CDR string: its length including the terminating NUL as a long, the UTF-8 bytes, then NUL.
   */
  @Override
  public String read_string()
  {
    int length = read_long();
    if (length < 0 || length > buffer.remaining())
      throw new MARSHAL("Invalid string length " + length);
    if (length == 0)
      return "";
    byte[] bytes = new byte[length];
    buffer.get(bytes);
    // The last byte is the terminating NUL.
    return new String(bytes, 0, length - 1, StandardCharsets.UTF_8);
  }

  /**
   * A wide string: its number of characters as a long, then each character as a wchar.
   */
  @Override
  public String read_wstring()
  {
    int length = read_long();
    if (length < 0 || length > buffer.remaining() / 2)
      throw new MARSHAL("Invalid wstring length " + length);
    char[] chars = new char[length];
    read_wchar_array(chars, 0, length);
    return new String(chars);
  }

  @Override
  public void read_boolean_array(boolean[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      value[i] = read_boolean();
  }

  @Override
  public void read_char_array(char[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      value[i] = read_char();
  }

  @Override
  public void read_wchar_array(char[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      value[i] = read_wchar();
  }

  @Override
  public void read_octet_array(byte[] value, int offset, int length)
  {
    buffer.get(value, offset, length);
  }

  @Override
  public void read_short_array(short[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      value[i] = read_short();
  }

  @Override
  public void read_ushort_array(short[] value, int offset, int length)
  {
    read_short_array(value, offset, length);
  }

  @Override
  public void read_long_array(int[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      value[i] = read_long();
  }

  @Override
  public void read_ulong_array(int[] value, int offset, int length)
  {
    read_long_array(value, offset, length);
  }

  @Override
  public void read_longlong_array(long[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      value[i] = read_longlong();
  }

  @Override
  public void read_ulonglong_array(long[] value, int offset, int length)
  {
    read_longlong_array(value, offset, length);
  }

  @Override
  public void read_float_array(float[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      value[i] = read_float();
  }

  @Override
  public void read_double_array(double[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      value[i] = read_double();
  }

  @Override
  public org.omg.CORBA.Object read_Object()
  {
    throw new NO_IMPLEMENT("CORBA objects are not supported");
  }

  @Override
  public TypeCode read_TypeCode()
  {
    throw new NO_IMPLEMENT("TypeCodes are not supported");
  }

  @Override
  public Any read_any()
  {
    throw new NO_IMPLEMENT("Any is not supported");
  }
}
