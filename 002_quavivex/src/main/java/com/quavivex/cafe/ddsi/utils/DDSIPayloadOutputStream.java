package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.CORBA.portable.InputStream;

public class DDSIPayloadOutputStream extends CDROutputStream
{


  // --- Constants: --------------------------------------------------------
  static final short CDR_BE = 0;
  static final short CDR_LE = 1;
  // -----------------------------------------------------------------------


  // --- Constructor: --------------------------------------------------
  /**
   * Create a new empty (dynamic) CORBA-CDR stream.
   */
  public DDSIPayloadOutputStream()
  {
    super();
    // The header goes in first, ahead of any payload, and declares the data big-endian.
    writeEncodingFlags(ByteOrder.BIG_ENDIAN, this.buffer);
    // CDR alignment counts from the first byte after the header, as DDSIPayloadInputStream reads it.
    this.startPosition = this.buffer.writerIndex();
  }

  
  // --- Other methods: -----------------------------------------------
  public static void writeEncodingFlags(ByteOrder endianess, ChannelBuffer buffer) {
    // Any order other than BIG_ENDIAN, including null, is written as CDR_LE.
    if(endianess == ByteOrder.BIG_ENDIAN) {
      buffer.writeShort(CDR_BE);
    } else {
      buffer.writeShort(CDR_LE);
    }
    // The options are always written as zero.
    buffer.writeShort(0); // options
  }
  
  /**
   * Return an InputStream reading the data previously written into this
   * OutputStream.
   */
  @Override
  public InputStream create_input_stream()
  {
	  try {
		// Wraps only the region between reader and writer index, so the header written by the
		// constructor is parsed again by the input stream.
		return new DDSIPayloadInputStream(ByteBuffer.wrap(buffer.array(),
				buffer.readerIndex(), buffer.writerIndex() - buffer.readerIndex()));
	  } catch (DDSIException e) {
		// DDSIException is checked and create_input_stream declares none, so it is rethrown
		// unchecked.
		throw new RuntimeException(e);
	  }
  }


}
