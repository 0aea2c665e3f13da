/*
 * Presents a FIFO chain of buffers as one logical ChannelBuffer. add appends a view of each
 * source's unread bytes and moves the writer index forward, so logical offsets run across the
 * views in the order they were added. Every get and set maps a logical index to a view and an
 * offset through toLocalIndex. Multi-byte values that straddle two views are split into smaller
 * reads or writes, using the first view's byte order. discardReadBytes drops fully read views from
 * the front. Reads and writes go through the views to the sources' content, except where copy, a
 * spanning slice or a spanning toByteBuffer gathers bytes into a new buffer.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.util.LinkedList;

import org.jboss.netty.buffer.AbstractChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferFactory;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.buffer.HeapChannelBufferFactory;

/**
 * Writes can only land inside existing views. Past the writer index, only the spare room of the
 * last view counts, so the chain grows only through add.
 */
public class FifoCompositeChannelBuffer extends AbstractChannelBuffer {

  /**
   * Each element is a view of the added buffer from its reader index: it shares that buffer's
   * content but keeps its own indexes.
   */
  private LinkedList<ChannelBuffer> buffers;
  /**
   * Kept by hand rather than derived: it is the readable bytes of every view plus the spare room
   * of the last one. add and discardReadBytes recompute it.
   */
  private int capacity;
  /**
   * Marks are kept here for the mark and reset overrides; discardReadBytes shifts them down and
   * clear zeroes them.
   */
  private int markedReaderIndex;
  private int markedWriterIndex;
  
  public FifoCompositeChannelBuffer() {
    buffers = new LinkedList<ChannelBuffer>();
    capacity = 0;
    markedReaderIndex = 0;
    markedWriterIndex = 0;
  }

  /**
   * Creates a duplicated instance of the given FifoCompositeChannelBuffer.
   * 
   * @param buffer
   *            the buffer to be duplicated
   */
  private FifoCompositeChannelBuffer(FifoCompositeChannelBuffer buffer) {
    // A shallow clone: the duplicate lists the same view objects, so both share content and the
    // views' own indexes.
    this.buffers = (LinkedList<ChannelBuffer>) buffer.buffers.clone();
    this.capacity = buffer.capacity;
    this.markedReaderIndex = buffer.markedReaderIndex;
    this.markedWriterIndex = buffer.markedWriterIndex;
  }

  
  /**
   * Sum of the capacities of the sub-buffers.
   */
  @Override
  public int capacity() {
    return capacity;
  }
  
  @Override
  public void markReaderIndex() {
    markedReaderIndex = readerIndex();
  }
  
  @Override
  public void resetReaderIndex() {
    readerIndex(markedReaderIndex);
  }
  
  @Override
  public void markWriterIndex() {
    markedWriterIndex = writerIndex();
  }
  
  @Override
  public void resetWriterIndex() {
    writerIndex(markedWriterIndex);
  }
  
  @Override
  public void clear() {
    // Indexes drop to 0 before capacity does, then every view is forgotten.
    super.clear();
    buffers.clear();
    capacity = 0;
    markedReaderIndex = 0;
    markedWriterIndex = 0;
  }

  /**
   * The only way to add a ChannelBuffer to a FifoCompositeChannelBuffer. This
   * add the new ChannelBuffer to the end of it. The added ChannelBuffer is
   * actually a view of the provided one. Dynamic sized buffers will
   * <b>not</b> be resized to match the writerIndex of this
   * FifoCompositeChannelBuffer, so in order to be able to
   * {@link #writeByte(int) } additional data to this FifoCompositeChannelBuffer,
   * you need to explicitly add dynamic sized buffers using this method.
   * 
   * @param buffer
   *          the buffer to add.
   */
  public void add(ChannelBuffer buffer) {
    // Every view must share the first one's byte order, because a split multi-byte access takes
    // its order from a single view.
    if (!buffers.isEmpty() && !buffers.peek().order().equals(buffer.order())) {
      throw new IllegalArgumentException(
          "Cannot add buffer with different endianness than other ones.");
    }
    // A view that starts at the source's reader index, so only its readable region counts as
    // content and offsets inside it are counted from its first unread byte.
    ChannelBuffer b = buffer.slice(buffer.readerIndex(), buffer.capacity() - buffer.readerIndex());
    // The view's content is exactly the source's readable bytes, and the rest is spare room. E.g.
    // a source with reader index 2, writer index 6 and capacity 10 gives a view of capacity 8
    // holding 4 bytes.
    b.writerIndex(buffer.readableBytes());
    // The old last view's spare room stops counting once another view follows it, since only the
    // last view's room is writable.
    int previouslyWriteableBytes = buffers.isEmpty() ? 0 : buffers.getLast()
        .writableBytes();

    if (buffers.add(b)) {
      // Example: a first view holding 4 bytes with 2 spare gives capacity 6 and writer index 4.
      // Adding one with 3 bytes and 5 spare gives 6 - 2 + 3 + 5 = 12 and writer index 7. Capacity
      // is raised first because the writer index is checked against it.
      capacity = capacity - previouslyWriteableBytes + b.readableBytes()
          + b.writableBytes();
      writerIndex(writerIndex() + b.readableBytes());
    }
  }
  
  @Override
  public void discardReadBytes() {

	// Nothing has been read, so there is nothing to drop.
	if (readerIndex() == 0) {
	  return;
	}
	
    // Everything written has been read, so every view is simply dropped.
    if (readableBytes() == 0) {
      clear();
      return;
    }

    // Locates the local indexes
    LocalIndex idx = toLocalIndex(readerIndex());

    // then pop all the buffers before it
    while (idx.bufferIdx > 0) {
      buffers.pop();
      idx.bufferIdx--;
    }
    // and "chop" the first remaining buffer.
    if(idx.byteIdx!=0) {
        ChannelBuffer b = buffers.get(0);
        int length = b.readableBytes() - idx.byteIdx;
        // The replacement view starts at the first unread byte and holds only that view's unread
        // bytes.
        buffers.set(0, b.slice(idx.byteIdx, length));
    }

    // Example: views holding 4 and 6 bytes, reader index 5, writer index 10. The local index is
    // (1,1), the first view is popped, the second is cut to its last 5 bytes, and the indexes
    // become 0 and 5.
    int discardedBytes = readerIndex();
    // And update capacity, reader- and writer- indexes.
    int newWriterIndex = writerIndex() - discardedBytes;
    // Capacity is rebuilt from the remaining content plus the last view's spare room, the same
    // rule add keeps.
    capacity = newWriterIndex + buffers.getLast().writableBytes();
    readerIndex(0);
    writerIndex(newWriterIndex);

    // The reader/writer- index marks may be adjusted.
    markedReaderIndex = Math.max(markedReaderIndex - discardedBytes, 0);
    // Marks that pointed into discarded bytes clamp to 0.
    markedWriterIndex = Math.max(markedWriterIndex - discardedBytes, 0);
    
  }
  
  @Override
  public boolean hasArray() {
    // No single backing array covers the chain, so callers must use the get and set methods; array
    // and arrayOffset refuse.
    return false;
  }

  @Override
  public byte[] array() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int arrayOffset() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ChannelBufferFactory factory() {
    // Buffers made by copy are heap buffers in this chain's byte order.
    return HeapChannelBufferFactory.getInstance(order());
  }

  @Override
  public ByteOrder order() {
    if (buffers.isEmpty()) {
      // With no views there is no byte order to report.
      return null;
    } else {
      return buffers.peek().order();
    }

  }

  @Override
  public boolean isDirect() {
    return false;
  }

  /**
   * A logical offset translated into the position of a view in the list and the offset inside that
   * view.
   */
  private static class LocalIndex {
    int bufferIdx;
    int byteIdx;

    LocalIndex(int bufferIndex, int byteIndex) {
      bufferIdx = bufferIndex;
      byteIdx   = byteIndex;
    }
    
    @Override
    public String toString(){
  	  return "LocalIndex("+bufferIdx+","+byteIdx+")";
    }
    
  }
  
  private LocalIndex toLocalIndex(int index) {
	  // An index equal to capacity passes this check.
	  if (index < 0 || index > capacity) {
	      throw new IndexOutOfBoundsException("Index "+index+" is out of bound (capacity="+capacity+")");
	  }
      int currentBuffer = 0;
      // Walks the views front to back, subtracting each one's readable length. E.g. with views
      // holding 4 and 6 bytes, index 5 skips the first and becomes (1,1). The >= sends an index on
      // a boundary to offset 0 of the next view.
      while (index >= buffers.get(currentBuffer).readableBytes()) {
          index -= buffers.get(currentBuffer).readableBytes();
          currentBuffer++;
      }
      return new LocalIndex(currentBuffer, index);
  }

  private int getLocalReadableBytes(LocalIndex index) {
    // Bytes from the local offset to the end of that view's content.
    return buffers.get(index.bufferIdx).writerIndex()
        - (index.byteIdx);
  }

  private boolean checkLocalReadableBytes(LocalIndex index, int minimumLength) {
    return getLocalReadableBytes(index) >= minimumLength;

  }

  private int getLocalWritableBytes(LocalIndex index) {
    // Room from the local offset up to the last sub-buffer's capacity, or up to the writer index
    // of any other sub-buffer.
    ChannelBuffer b = buffers.get(index.bufferIdx);
    int end = index.bufferIdx == buffers.size() - 1 ? b.capacity() : b.writerIndex();
    return end - (index.byteIdx);
  }

  private boolean checkLocalWritableBytes(LocalIndex index, int minimumLength) {
    return getLocalWritableBytes(index) >= minimumLength;

  }

  @Override
  public byte getByte(int index) {
    LocalIndex i = toLocalIndex(index);
    return buffers.get(i.bufferIdx).getByte(i.byteIdx);
  }

  @Override
  public short getShort(int index) {
    LocalIndex i = toLocalIndex(index);
    ChannelBuffer b = buffers.get(i.bufferIdx);
    // Fast path when both bytes lie in one view; otherwise the second byte is the first byte of
    // the next view.
    if (checkLocalReadableBytes(i, 2)) {
      return b.getShort(i.byteIdx);
    } else {
      ChannelBuffer b2 = buffers.get(i.bufferIdx + 1);
      if (b.order() == ByteOrder.BIG_ENDIAN) {
        // Example: 0x12 ending one view and 0x34 starting the next read as 0x1234 in big-endian
        // and 0x3412 in little-endian.
        return (short) (((b.getByte(i.byteIdx) & 0xff) << 8) | ((b2.getByte(0) & 0xff) << 0));
      } else {
        return (short) (((b.getByte(i.byteIdx) & 0xff) << 0) | ((b2.getByte(0) & 0xff) << 8));
      }
    }
  }

  @Override
  public int getUnsignedMedium(int index) {
    LocalIndex i = toLocalIndex(index);
    ChannelBuffer b = buffers.get(i.bufferIdx);
    if (checkLocalReadableBytes(i, 3)) {
      return b.getUnsignedMedium(i.byteIdx);
    } else {
      // The value spans two sub-buffers: assemble it from smaller reads.

      if (b.order() == ByteOrder.BIG_ENDIAN) {
        // Reuses getShort, which itself handles a split between the first two bytes. E.g.
        // big-endian bytes 01 02 03 give (0x0102 << 8) | 0x03 = 0x010203.
        return (((getShort(index) & 0xFFFF) << 8) | (getByte(index + 2) & 0xFF));
      } else {
        // Little-endian: the first two bytes are the low half and the third byte becomes bits 16
        // to 23.
        return (((getShort(index) & 0xFFFF) << 0) | (getByte(index + 2) & 0xFF) << 16);
      }

    }

  }

  @Override
  public int getInt(int index) {
    LocalIndex i = toLocalIndex(index);
    ChannelBuffer b = buffers.get(i.bufferIdx);
    if (checkLocalReadableBytes(i, 4)) {
      return b.getInt(i.byteIdx);
    } else {
      // The value spans two sub-buffers: assemble it from smaller reads.

      if (b.order() == ByteOrder.BIG_ENDIAN) {
        // Two 16-bit halves, either of which may itself straddle views. The masks stop sign
        // extension of the low half from spilling into the high half.
        return (((getShort(index) & 0xFFFF) << 16) | (getShort(index + 2) & 0xFFFF));
      } else {
        return (((getShort(index) & 0xFFFF) << 0) | (getShort(index + 2) & 0xFFFF) << 16);
      }

    }
  }

  @Override
  public long getLong(int index) {
    LocalIndex i = toLocalIndex(index);
    ChannelBuffer b = buffers.get(i.bufferIdx);
    if (checkLocalReadableBytes(i, 8)) {
      return b.getLong(i.byteIdx);
    } else {
      // The value spans two sub-buffers: assemble it from smaller reads.

      if (b.order() == ByteOrder.BIG_ENDIAN) {
        // Same split into 32-bit halves. Masking to an unsigned long before shifting keeps a
        // negative low half from filling the upper 32 bits.
        return (((getInt(index) & 0xFFFFFFFFL) << 32) | (getInt(index + 4) & 0xFFFFFFFFL));
      } else {
        return (((getInt(index) & 0xFFFFFFFFL) << 0) | (getInt(index + 4) & 0xFFFFFFFFL) << 32);
      }

    }
  }

  @Override
  public void getBytes(int index, byte[] dst, int dstIndex, int length) {
    // The range must end at or before the writer index, and fit in dst.
    if (index > writerIndex() - length || dstIndex > dst.length - length) {
      throw new IndexOutOfBoundsException();
    }

    // Copies what the current view holds, then recurses for the rest, which starts at offset 0 of
    // the following view. There is one level of recursion per view crossed.
    LocalIndex i = toLocalIndex(index);
    if (checkLocalReadableBytes(i, length)) {
      buffers.get(i.bufferIdx).getBytes(i.byteIdx, dst, dstIndex, length);
    } else {
      int subLength = getLocalReadableBytes(i);
      buffers.get(i.bufferIdx).getBytes(i.byteIdx, dst, dstIndex, subLength);
      getBytes(index + subLength, dst, dstIndex + subLength, length - subLength);
    }
  }

  @Override
  public void getBytes(int index, ChannelBuffer dst, int dstIndex, int length) {
    if (index > writerIndex() - length || dstIndex > dst.capacity() - length) {
      throw new IndexOutOfBoundsException();
    }

    LocalIndex i = toLocalIndex(index);
    if (checkLocalReadableBytes(i, length)) {
      buffers.get(i.bufferIdx).getBytes(i.byteIdx, dst, dstIndex, length);
    } else {
      // Same split as the byte-array variant, with dstIndex advancing past the part already
      // copied.
      int subLength = getLocalReadableBytes(i);
      buffers.get(i.bufferIdx).getBytes(i.byteIdx, dst, dstIndex, subLength);
      getBytes(index + subLength, dst, dstIndex + subLength, length - subLength);
    }

  }

  @Override
  public void getBytes(int index, ByteBuffer dst) {
    // Stream, channel and NIO buffer transfers are refused in both directions; byte arrays and
    // ChannelBuffers are the supported bulk transfers.
    throw new UnsupportedOperationException();
  }

  @Override
  public void getBytes(int index, OutputStream out, int length)
      throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getBytes(int index, GatheringByteChannel out, int length)
      throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setByte(int index, int value) {
    // Writes through the view, so the byte lands in the content of the buffer that was added.
    LocalIndex i = toLocalIndex(index);
    buffers.get(i.bufferIdx).setByte(i.byteIdx, value);
  }

  @Override
  public void setShort(int index, int value) {
    LocalIndex i = toLocalIndex(index);
    ChannelBuffer b = buffers.get(i.bufferIdx);
    // Room is measured by getLocalWritableBytes: up to the writer index for inner views, up to
    // capacity for the last one.
    if (checkLocalWritableBytes(i, 2)) {
      b.setShort(i.byteIdx, value);
    } else {
      ChannelBuffer b2 = buffers.get(i.bufferIdx + 1);
      if (b.order() == ByteOrder.BIG_ENDIAN) {
        // Splits the value across two views in the first view's byte order. E.g. big-endian 0x1234
        // puts 0x12 last in this view and 0x34 first in the next.
        b.setByte(i.byteIdx, (byte) (value >>> 8));
        b2.setByte(0, (byte) (value));
      } else {
        b.setByte(i.byteIdx, (byte) (value));
        b2.setByte(0, (byte) (value >>> 8));
      }
    }
  }

  @Override
  public void setMedium(int index, int value) {
    LocalIndex i = toLocalIndex(index);
    ChannelBuffer b = buffers.get(i.bufferIdx);
    if (checkLocalWritableBytes(i, 3)) {
      b.setMedium(i.byteIdx, value);
    } else {
      // The value spans two sub-buffers: split it into smaller writes.
      
      if (b.order() == ByteOrder.BIG_ENDIAN) {
      // Big-endian: the top two bytes go first through setShort, which may split them again, then
      // the low byte.
      setShort(index, (short) (value >> 8  ));
      setByte(index + 2,(byte)  (value >> 0  ));
      } else {
        // Little-endian: the low two bytes go first, then bits 16 to 23.
        setShort(index, (short) (value ));
        setByte(index + 2,(byte)  (value >>> 16  ));
      }

    }
  }

  @Override
  public void setInt(int index, int value) {
    LocalIndex i = toLocalIndex(index);
    ChannelBuffer b = buffers.get(i.bufferIdx);
    if (checkLocalWritableBytes(i, 4)) {
      b.setInt(i.byteIdx, value);
    } else {
      // The value spans two sub-buffers: split it into smaller writes.
      
      if (b.order() == ByteOrder.BIG_ENDIAN) {
      // High 16 bits at index, low 16 bits at index + 2; each setShort handles its own split.
      setShort(index, (short) ((value & 0xFFFFFFFF) >>> 16  ));
      setShort(index + 2,(short)  ((value & 0xFFFFFFFF) >> 0  ));
      } else {
        // Little-endian stores the low half first.
        setShort(index, (short) (value ));
        setShort(index + 2,(short)  ((value & 0xFFFFFFFF) >>> 16  ));
      }

    }
  }

  @Override
  public void setLong(int index, long value) {
    LocalIndex i = toLocalIndex(index);
    ChannelBuffer b = buffers.get(i.bufferIdx);
    if (checkLocalWritableBytes(i, 8)) {
      b.setLong(i.byteIdx, value);
    } else {
      // The value spans two sub-buffers: split it into smaller writes.
      
      if (b.order() == ByteOrder.BIG_ENDIAN) {
      // The halves are written as ints, each of which may split further down to single bytes.
      setInt(index, (int) ((value & 0xFFFFFFFFFFFFFFFFL) >>> 32  ));
      setInt(index + 4,(int)  ((value & 0xFFFFFFFFFFFFFFFFL) >> 0  ));
      } else {
        setInt(index, (int) (value ));
        setInt(index + 4,(int)  ((value & 0xFFFFFFFFFFFFFFFFL) >>> 32  ));
      }

    }
  }

  @Override
  public void setBytes(int index, byte[] src, int srcIndex, int length) {
    // Bounded by capacity rather than the writer index, so the last view's spare room can be
    // written.
    if (index > capacity() - length || srcIndex > src.length - length) {
      throw new IndexOutOfBoundsException();
    }

    LocalIndex i = toLocalIndex(index);
    // Writes the part up to the end of the current view's content, then recurses for the rest
    // starting at the following view.
    if (checkLocalWritableBytes(i, length)) {
      buffers.get(i.bufferIdx).setBytes(i.byteIdx, src, srcIndex, length);
    } else {
      int subLength = getLocalReadableBytes(i);
      buffers.get(i.bufferIdx).setBytes(i.byteIdx, src, srcIndex, subLength);
      setBytes(index + subLength, src, srcIndex + subLength, length
          - subLength);
    }

  }

  @Override
  public void setBytes(int index, ChannelBuffer src, int srcIndex, int length) {
    // Same bounds and split as the byte-array variant.
    if (index > capacity() - length || srcIndex > src.capacity() - length) {
      throw new IndexOutOfBoundsException();
    }

    LocalIndex i = toLocalIndex(index);
    if (checkLocalWritableBytes(i, length)) {
      buffers.get(i.bufferIdx).setBytes(i.byteIdx, src, srcIndex, length);
    } else {
      int subLength = getLocalReadableBytes(i);
      buffers.get(i.bufferIdx).setBytes(i.byteIdx, src, srcIndex, subLength);
      setBytes(index + subLength, src, srcIndex + subLength, length
          - subLength);
    }
  }

  @Override
  public void setBytes(int index, ByteBuffer src) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int setBytes(int index, InputStream in, int length)
      throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int setBytes(int index, ScatteringByteChannel in, int length)
      throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public ChannelBuffer copy(int index, int length) {
    // The range must lie within written content.
    if (index > writerIndex() - length) {
      throw new IndexOutOfBoundsException();
    }
    // The result is a separate buffer, so later changes to either side are not shared.
    ChannelBuffer dst = factory().getBuffer(order(), length);
    getBytes(index, dst, 0, length);
    return dst;
  }

  @Override
  public ChannelBuffer slice(int index, int length) {
    // A zero length returns the shared empty buffer before the index is checked.
    if (length == 0) {
      return ChannelBuffers.EMPTY_BUFFER;
    }

    if (index < 0 || index > writerIndex() - length) {
      throw new IndexOutOfBoundsException();
    }
    
    LocalIndex i = toLocalIndex(index);
    // Within one view the result is a view sharing that content.
    if (checkLocalReadableBytes(i, length)) return buffers.get(i.bufferIdx).slice(i.byteIdx, length);
    
    // When the range spans views, the bytes are copied into a new buffer, so writes to it do not
    // reach this chain.
    ChannelBuffer buffer = new DynamicChannelBuffer(order(), length);
    // Each pass copies the rest of one view straight from its backing array, so every view crossed
    // must expose array(). After the first pass, copying starts at offset 0.
    while( length > getLocalReadableBytes(i) ) {
    	ChannelBuffer subBuffer = buffers.get(i.bufferIdx);
    	System.arraycopy(subBuffer.array(), i.byteIdx+subBuffer.readerIndex()+subBuffer.arrayOffset(), buffer.array(), buffer.writerIndex()+buffer.arrayOffset(), getLocalReadableBytes(i));
    	buffer.writerIndex(buffer.writerIndex()+getLocalReadableBytes(i));
    	length -= getLocalReadableBytes(i);
    	i.bufferIdx++;
    	i.byteIdx = 0;
    }
    {
	    // Copies the remaining length from the view where the range ends.
	    ChannelBuffer subBuffer = buffers.get(i.bufferIdx);
	    System.arraycopy(subBuffer.array(), i.byteIdx+subBuffer.readerIndex()+subBuffer.arrayOffset(), buffer.array(), buffer.writerIndex()+buffer.arrayOffset(), length);
	    buffer.writerIndex(buffer.writerIndex()+(length));
    }
    
    return buffer;
  }

  @Override
  public ChannelBuffer duplicate() {
    //  The metadata (reader/writer indexes and marked indexes) are copied to
    // the new duplicated buffer.
    ChannelBuffer duplicate = new FifoCompositeChannelBuffer(this);
    // The duplicate gets its own reader and writer indexes, starting from this buffer's values.
    duplicate.setIndex(readerIndex(), writerIndex());
    return duplicate;
  }
  
  @Override
  public ByteBuffer toByteBuffer(int index, int length) {
    LocalIndex i = toLocalIndex(index);
    // Inside one view this delegates to that view. Otherwise the bytes are gathered into a new
    // heap ByteBuffer in this chain's order.
    if (checkLocalReadableBytes(i, length)) return buffers.get(i.bufferIdx).toByteBuffer(i.byteIdx, length);
    else {
      ByteBuffer result = ByteBuffer.allocate(length).order(order());
      getBytes(index, result.array(), 0, length);
      return result;
    }
  }
  
  @Override
  public String toString() {
	  String result = super.toString();
	  // Drops the last character of the base description so the view count can be appended before
	  // a closing parenthesis.
	  result = result.substring(0,result.length() - 1);
	  return result + ", buffers=" + buffers.size() + ")";
  }
  
  public String hexaToReadableString() {
	  StringBuilder result = new StringBuilder(this.toString());
	  result.append('\n');
	  // Appends a rendering of each view, in FIFO order, after the summary line.
	  for(ChannelBuffer b : buffers) {
		  result.append(BufferHelper.BufferToReadableString(b));
	  }
	  return result.toString();
  }
  
}
