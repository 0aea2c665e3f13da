package com.quavivex.cafe.ddsi.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * CORBA-CDR output stream writing into a dynamic (growing) big-endian buffer. Primitives are
 * aligned on their own size, counted from startPosition; the stream writes no encapsulation
 * header itself (see DDSIPayloadOutputStream for the payload form).
 */
public class CDROutputStream extends OutputStream
{
  // --- Constants: --------------------------------------------------------
  private static final int INITIAL_CAPACITY = 256;
  // -----------------------------------------------------------------------

  /** The buffer written into; its readable bytes are the encoded data. */
  protected ChannelBuffer buffer;

  /** Writer index from which alignment is counted. */
  protected int startPosition;


  // --- Constructor: --------------------------------------------------
  /**
   * Create a new empty (dynamic) CORBA-CDR stream.
   */
  public CDROutputStream()
  {
    this.buffer = ChannelBuffers.dynamicBuffer(ByteOrder.BIG_ENDIAN, INITIAL_CAPACITY);
    this.startPosition = this.buffer.writerIndex();
  }


  // --- Other methods: -----------------------------------------------
  /**
   * Return the buffer holding the encoded data.
   */
  public ChannelBuffer getBuffer()
  {
    return buffer;
  }

  /**
   * Return a copy of the encoded bytes.
   */
  public byte[] getBufferCopy()
  {
    byte[] result = new byte[buffer.readableBytes()];
    buffer.getBytes(buffer.readerIndex(), result);
    return result;
  }

  /**
   * Pad with zero bytes until the write position is a multiple of the given size.
   */
  protected void align(int size)
  {
    int pad = (size - ((buffer.writerIndex() - startPosition) % size)) % size;
    if (pad > 0)
      buffer.writeZero(pad);
  }

  /**
   * Return an InputStream reading the data previously written into this
   * OutputStream.
   */
  @Override
  public InputStream create_input_stream()
  {
    ByteBuffer bb = ByteBuffer.wrap(buffer.array(), buffer.arrayOffset() + buffer.readerIndex(),
        buffer.readableBytes());
    bb.order(buffer.order());
    return new CDRInputStream(bb);
  }

  @Override
  public void write_boolean(boolean value)
  {
    buffer.writeByte(value ? 1 : 0);
  }

  @Override
  public void write_char(char value)
  {
    buffer.writeByte((byte) value);
  }

  @Override
  public void write_wchar(char value)
  {
    align(2);
    buffer.writeChar(value);
  }

  @Override
  public void write_octet(byte value)
  {
    buffer.writeByte(value);
  }

  @Override
  public void write_short(short value)
  {
    align(2);
    buffer.writeShort(value);
  }

  @Override
  public void write_ushort(short value)
  {
    write_short(value);
  }

  @Override
  public void write_long(int value)
  {
    align(4);
    buffer.writeInt(value);
  }

  @Override
  public void write_ulong(int value)
  {
    write_long(value);
  }

  @Override
  public void write_longlong(long value)
  {
    align(8);
    buffer.writeLong(value);
  }

  @Override
  public void write_ulonglong(long value)
  {
    write_longlong(value);
  }

  @Override
  public void write_float(float value)
  {
    align(4);
    buffer.writeFloat(value);
  }

  @Override
  public void write_double(double value)
  {
    align(8);
    buffer.writeDouble(value);
  }

  /**
   * A CDR string: its length including the terminating NUL as a long, the UTF-8 bytes, then NUL.
   */
  @Override
  public void write_string(String value)
  {
    if (value == null)
      throw new MARSHAL("Cannot marshal a null string");
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    write_long(bytes.length + 1);
    buffer.writeBytes(bytes);
    buffer.writeByte(0);
  }

  /**
   * A wide string: its number of characters as a long, then each character as a wchar.
   */
  @Override
  public void write_wstring(String value)
  {
    if (value == null)
      throw new MARSHAL("Cannot marshal a null wstring");
    write_long(value.length());
    for (int i = 0; i < value.length(); i++)
      write_wchar(value.charAt(i));
  }

  @Override
  public void write_boolean_array(boolean[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      write_boolean(value[i]);
  }

  @Override
  public void write_char_array(char[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      write_char(value[i]);
  }

  @Override
  public void write_wchar_array(char[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      write_wchar(value[i]);
  }

  @Override
  public void write_octet_array(byte[] value, int offset, int length)
  {
    buffer.writeBytes(value, offset, length);
  }

  @Override
  public void write_short_array(short[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      write_short(value[i]);
  }

  @Override
  public void write_ushort_array(short[] value, int offset, int length)
  {
    write_short_array(value, offset, length);
  }

  @Override
  public void write_long_array(int[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      write_long(value[i]);
  }

  @Override
  public void write_ulong_array(int[] value, int offset, int length)
  {
    write_long_array(value, offset, length);
  }

  @Override
  public void write_longlong_array(long[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      write_longlong(value[i]);
  }

  @Override
  public void write_ulonglong_array(long[] value, int offset, int length)
  {
    write_longlong_array(value, offset, length);
  }

  @Override
  public void write_float_array(float[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      write_float(value[i]);
  }

  @Override
  public void write_double_array(double[] value, int offset, int length)
  {
    for (int i = offset; i < offset + length; i++)
      write_double(value[i]);
  }

  /**
   * Writes one byte, as java.io.OutputStream defines it.
   */
  @Override
  public void write(int b)
  {
    buffer.writeByte(b);
  }

  @Override
  public void write_Object(org.omg.CORBA.Object value)
  {
    throw new NO_IMPLEMENT("CORBA objects are not supported");
  }

  @Override
  public void write_TypeCode(TypeCode value)
  {
    throw new NO_IMPLEMENT("TypeCodes are not supported");
  }

  @Override
  public void write_any(Any value)
  {
    throw new NO_IMPLEMENT("Any is not supported");
  }
}
