/*
 * Presents a FIFO list of Netty ChannelBuffers as one contiguous buffer whose capacity is the sum
 * of the parts' capacities. add appends a duplicate of each incoming buffer and advances the
 * writer index by that buffer's full capacity, so appended bytes become readable at once. Every
 * absolute index goes through toLocalIndex, which walks the list to a (part, offset) pair.
 * Primitive and bulk accessors delegate to one part when the value fits there and otherwise split
 * it across parts using the byte order. discardReadBytes drops consumed parts from the front and
 * shifts the indices and the marks held here down by the number of bytes read.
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

public class FifoCompositeChannelBuffer extends AbstractChannelBuffer {

    /**
     * Parts in reading order; the head supplies order() and is what add compares byte order
     * against.
     */
    private LinkedList<ChannelBuffer> buffers;
    /**
     * Sum of the capacities of all parts: add raises it, discardReadBytes lowers it by the bytes
     * dropped, and clear zeroes it.
     */
    private int capacity;
    /**
     * Marks are kept here rather than in the superclass so that discardReadBytes can shift them
     * and clear can reset them.
     */
    private int markedReaderIndex;
    private int markedWriterIndex;

    public FifoCompositeChannelBuffer() {
        this.buffers = new LinkedList<ChannelBuffer>();
        this.capacity = 0;
        this.markedReaderIndex = 0;
        this.markedWriterIndex = 0;
    }

    private FifoCompositeChannelBuffer(FifoCompositeChannelBuffer buffer) {
        // LinkedList.clone copies only the list. The duplicate therefore shares the part buffers,
        // so writes show in both, but adding or discarding parts in one leaves the other's list
        // unchanged.
        this.buffers = (LinkedList<ChannelBuffer>) buffer.buffers.clone();
        this.capacity = buffer.capacity;
        this.markedReaderIndex = buffer.markedReaderIndex;
        this.markedWriterIndex = buffer.markedWriterIndex;
    }

    @Override
    public int capacity() {
        return this.capacity;
    }

    @Override
    public void markReaderIndex() {
        this.markedReaderIndex = readerIndex();
    }

    @Override
    public void resetReaderIndex() {
        readerIndex(this.markedReaderIndex);
    }

    @Override
    public void markWriterIndex() {
        this.markedWriterIndex = writerIndex();
    }

    @Override
    public void resetWriterIndex() {
        writerIndex(this.markedWriterIndex);
    }

    @Override
    public void clear() {
        // super.clear resets the reader and writer index; the parts are then dropped so that
        // capacity starts from zero again.
        super.clear();
        this.buffers.clear();
        this.capacity = 0;
        this.markedReaderIndex = 0;
        this.markedWriterIndex = 0;
    }

    public void add(ChannelBuffer buffer) {
        // All parts must share one byte order, because cross-part reads and writes assemble values
        // using the order of the first part they touch.
        if ((!this.buffers.isEmpty()) && (!this.buffers.peek().order().equals(buffer.order()))) {
            throw new IllegalArgumentException("Cannot add buffer with different endianness than other ones.");
        }
        ChannelBuffer b = buffer.duplicate();
        // The whole capacity of the part counts as written data, whatever its own reader and
        // writer indices are; e.g. adding parts of 4 and 6 bytes gives capacity 10 and writer
        // index 10.
        if (this.buffers.add(b.duplicate())) {
            this.capacity += b.capacity();
            writerIndex(writerIndex() + b.capacity());
        }
    }

    @Override
    public void discardReadBytes() {
        // Nothing to discard
        if (readerIndex() == 0) {
            return;
        }
        // Everything has already been read: clear everything
        if (readerIndex() >= capacity()) {
            clear();
            return;
        }

        // Example with three 4-byte parts and reader index 6: the local index is (1,2), so the
        // loop pops the first part and the second part is sliced to its last 2 bytes. Capacity
        // drops from 12 to 6 and the writer index is lowered by 6.
        LocalIndex idx = toLocalIndex(readerIndex());

        ChannelBuffer b;
        // Discard all the useless buffers
        while (idx.bufferIdx > 0) {
            this.buffers.pop();
            idx.bufferIdx--;
        }

        // Remove the part of the first buffer that has already been read
        if (idx.byteIdx != 0) {
            b = this.buffers.get(0);
            int length = b.capacity() - idx.byteIdx;
            this.buffers.set(0, b.slice(idx.byteIdx, length));
        }

        // Update the capacity, reader index, writer index, marked reader index and marked writer index
        int discardedBytes = readerIndex();
        this.capacity -= discardedBytes;
        readerIndex(0);
        writerIndex(writerIndex() - discardedBytes);
        // Marks that pointed into the discarded region are clamped to 0 rather than going
        // negative.
        this.markedReaderIndex = Math.max(this.markedReaderIndex - discardedBytes, 0);
        this.markedWriterIndex = Math.max(this.markedWriterIndex - discardedBytes, 0);
    }

    @Override
    public boolean hasArray() {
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
        return HeapChannelBufferFactory.getInstance(order());
    }

    @Override
    public ByteOrder order() {
        // The byte order comes from the head part; with no parts there is none.
        if (this.buffers.isEmpty()) {
            return null;
        }
        return this.buffers.peek().order();
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    /**
     * Position of an absolute index, given as the part's place in the list and the offset inside
     * that part.
     */
    private static class LocalIndex {
        int bufferIdx;
        int byteIdx;

        LocalIndex(int bufferIndex, int byteIndex) {
            this.bufferIdx = bufferIndex;
            this.byteIdx = byteIndex;
        }

        public String toString() {
            return "LocalIndex(" + this.bufferIdx + "," + this.byteIdx + ")";
        }
    }

    /**
     * Subtracts part capacities in list order until the remainder falls inside a part. With two
     * 4-byte parts, index 5 gives (1,1) and index 4 gives (1,0), since an index equal to a part's
     * capacity belongs to the next part. Each call walks the list from the head.
     */
    private LocalIndex toLocalIndex(int index) {
        if ((index < 0) || (index > this.capacity)) {
            throw new IndexOutOfBoundsException("Index " + index + " is out of bound (capacity=" + this.capacity + ")");
        }
        int currentBuffer = 0;
        while (index >= this.buffers.get(currentBuffer).capacity()) {
            index = index - this.buffers.get(currentBuffer).capacity();
            currentBuffer++;
        }
        return new LocalIndex(currentBuffer, index);
    }

    /**
     * Bytes from the local index to the end of its part, e.g. 1 for offset 3 in a 4-byte part.
     */
    private int getLocalCapacity(LocalIndex index) {
        return this.buffers.get(index.bufferIdx).capacity() - index.byteIdx;
    }

    private boolean checkLocalCapacity(LocalIndex index, int minimumLength) {
        return getLocalCapacity(index) >= minimumLength;
    }

    @Override
    public byte getByte(int index) {
        LocalIndex i = toLocalIndex(index);
        return this.buffers.get(i.bufferIdx).getByte(i.byteIdx);
    }

    @Override
    public short getShort(int index) {
        LocalIndex i = toLocalIndex(index);
        ChannelBuffer b = this.buffers.get(i.bufferIdx);
        // Fast path: both bytes lie in one part, so that part's own getShort and byte order apply.
        if (checkLocalCapacity(i, 2)) {
            return b.getShort(i.byteIdx);
        }
        // A 2-byte value crosses at most one boundary, so its second byte is the first byte of the
        // next part. With big-endian order the last byte of the current part is the high byte. The
        // masks stop sign extension before the bytes are combined.
        ChannelBuffer b2 = this.buffers.get(i.bufferIdx + 1);
        if (b.order() == ByteOrder.BIG_ENDIAN) {
            return (short) (((b.getByte(i.byteIdx) & 0xFF) << 8) | ((b2.getByte(0) & 0xFF)));
        }
        return (short) ((b.getByte(i.byteIdx) & 0xFF) | ((b2.getByte(0) & 0xFF) << 8));
    }

    @Override
    public int getUnsignedMedium(int index) {
        LocalIndex i = toLocalIndex(index);
        ChannelBuffer b = this.buffers.get(i.bufferIdx);
        if (checkLocalCapacity(i, 3)) {
            return b.getUnsignedMedium(i.byteIdx);
        }
        // Split into a short and a byte, each read through this composite so that each finds its
        // own part. The boundary may therefore fall after the first or after the second byte.
        if (b.order() == ByteOrder.BIG_ENDIAN) {
            return (((getShort(index) & 0xFFFF) << 8) | ((getByte(index + 2) & 0xFF)));
        }
        return ((getShort(index) & 0xFFFF) | ((getByte(index + 2) & 0xFF) << 16));
    }

    @Override
    public int getInt(int index) {
        LocalIndex i = toLocalIndex(index);
        ChannelBuffer b = this.buffers.get(i.bufferIdx);
        if (checkLocalCapacity(i, 4)) {
            return b.getInt(i.byteIdx);
        }
        // The two halves are read as shorts at index and index+2, and each half may itself span a
        // boundary, which getShort handles. Big-endian puts the first short in the high 16 bits.
        if (b.order() == ByteOrder.BIG_ENDIAN) {
            return (((getShort(index) & 0xFFFF) << 16) | ((getShort(index + 2) & 0xFFFF)));
        }
        return ((getShort(index) & 0xFFFF) | ((getShort(index + 2) & 0xFFFF) << 16));
    }

    @Override
    public long getLong(int index) {
        LocalIndex i = toLocalIndex(index);
        ChannelBuffer b = this.buffers.get(i.bufferIdx);
        if (checkLocalCapacity(i, 8)) {
            return b.getLong(i.byteIdx);
        }
        // Same split into two 4-byte halves, recursing through getInt. Each half is masked to 32
        // bits so the low half does not sign-extend into the high half.
        if (b.order() == ByteOrder.BIG_ENDIAN) {
            return (((getInt(index) & 0xFFFFFFFFL) << 32) | ((getInt(index + 4) & 0xFFFFFFFFL)));
        }
        return ((getInt(index) & 0xFFFFFFFFL) | ((getInt(index + 4) & 0xFFFFFFFFL) << 32));
    }

    @Override
    public void getBytes(int index, byte[] dst, int dstIndex, int length) {
        // The whole range is checked once up front, so a bad range throws before any byte is
        // copied.
        if ((index > capacity() - length) || (dstIndex > dst.length - length)) {
            throw new IndexOutOfBoundsException();
        }

        LocalIndex i = toLocalIndex(index);
        if (checkLocalCapacity(i, length)) {
            this.buffers.get(i.bufferIdx).getBytes(i.byteIdx, dst, dstIndex, length);
        }
        else {
            // Copies what remains of the current part, then recurses with the index moved to the
            // start of the next part; e.g. 10 bytes from offset 2 of 4-byte parts are copied as 2,
            // 4 and 4.
            int subLength = getLocalCapacity(i);
            this.buffers.get(i.bufferIdx).getBytes(i.byteIdx, dst, dstIndex, subLength);
            getBytes(index + subLength, dst, dstIndex + subLength, length - subLength);
        }
    }

    @Override
    public void getBytes(int index, ChannelBuffer dst, int dstIndex, int length) {
        if ((index > capacity() - length) || (dstIndex > dst.capacity() - length)) {
            throw new IndexOutOfBoundsException();
        }

        LocalIndex i = toLocalIndex(index);
        if (checkLocalCapacity(i, length)) {
            this.buffers.get(i.bufferIdx).getBytes(i.byteIdx, dst, dstIndex, length);
        }
        else {
            // Same part-by-part recursion as the byte-array variant, with the destination index
            // advanced by the bytes already copied.
            int subLength = getLocalCapacity(i);
            this.buffers.get(i.bufferIdx).getBytes(i.byteIdx, dst, dstIndex, subLength);
            getBytes(index + subLength, dst, dstIndex + subLength, length - subLength);
        }
    }

    @Override
    public void getBytes(int index, ByteBuffer dst) {
        // NIO-buffer, stream and channel transfers are not implemented for the composite and
        // always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBytes(int index, OutputStream out, int length) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getBytes(int index, GatheringByteChannel out, int length) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setByte(int index, int value) {
        LocalIndex i = toLocalIndex(index);
        this.buffers.get(i.bufferIdx).setByte(i.byteIdx, value);
    }

    @Override
    public void setShort(int index, int value) {
        LocalIndex i = toLocalIndex(index);
        ChannelBuffer b = this.buffers.get(i.bufferIdx);
        // Mirrors getShort: within one part that part's setShort is used; otherwise the two bytes
        // go to the end of this part and the start of the next, in the part's byte order.
        if (checkLocalCapacity(i, 2)) {
            b.setShort(i.byteIdx, value);
        }
        else {
            ChannelBuffer b2 = this.buffers.get(i.bufferIdx + 1);
            if (b.order() == ByteOrder.BIG_ENDIAN) {
                b.setByte(i.byteIdx, (byte) (value >>> 8));
                b2.setByte(0, (byte) value);
            }
            else {
                b.setByte(i.byteIdx, (byte) value);
                b2.setByte(0, (byte) (value >>> 8));
            }
        }
    }

    @Override
    public void setMedium(int index, int value) {
        LocalIndex i = toLocalIndex(index);
        ChannelBuffer b = this.buffers.get(i.bufferIdx);
        if (checkLocalCapacity(i, 3)) {
            b.setMedium(i.byteIdx, value);
        }
        else if (b.order() == ByteOrder.BIG_ENDIAN) {
            setShort(index, (short) (value >> 8));
            setByte(index + 2, (byte) value);
        }
        else {
            setShort(index, (short) value);
            setByte(index + 2, (byte) (value >>> 16));
        }
    }

    @Override
    public void setInt(int index, int value) {
        LocalIndex i = toLocalIndex(index);
        ChannelBuffer b = this.buffers.get(i.bufferIdx);
        if (checkLocalCapacity(i, 4)) {
            b.setInt(i.byteIdx, value);
        }
        else if (b.order() == ByteOrder.BIG_ENDIAN) {
            setShort(index, (short) (value >>> 16));
            setShort(index + 2, (short) value);
        }
        else {
            setShort(index, (short) value);
            setShort(index + 2, (short) (value >>> 16));
        }
    }

    @Override
    public void setLong(int index, long value) {
        LocalIndex i = toLocalIndex(index);
        ChannelBuffer b = this.buffers.get(i.bufferIdx);
        if (checkLocalCapacity(i, 8)) {
            b.setLong(i.byteIdx, value);
        }
        else if (b.order() == ByteOrder.BIG_ENDIAN) {
            setInt(index, (int) (value >>> 32));
            setInt(index + 4, (int) value);
        }
        else {
            setInt(index, (int) value);
            setInt(index + 4, (int) (value >>> 32));
        }
    }

    @Override
    public void setBytes(int index, byte[] src, int srcIndex, int length) {
        if ((index > capacity() - length) || (srcIndex > src.length - length)) {
            throw new IndexOutOfBoundsException();
        }

        LocalIndex i = toLocalIndex(index);
        if (checkLocalCapacity(i, length)) {
            this.buffers.get(i.bufferIdx).setBytes(i.byteIdx, src, srcIndex, length);
        }
        else {
            // Fills the rest of the current part, then recurses for the remaining bytes starting
            // at the next part.
            int subLength = getLocalCapacity(i);
            this.buffers.get(i.bufferIdx).setBytes(i.byteIdx, src, srcIndex, subLength);
            setBytes(index + subLength, src, srcIndex + subLength, length - subLength);
        }
    }

    @Override
    public void setBytes(int index, ChannelBuffer src, int srcIndex, int length) {
        if ((index > capacity() - length) || (srcIndex > src.capacity() - length)) {
            throw new IndexOutOfBoundsException();
        }

        LocalIndex i = toLocalIndex(index);
        if (checkLocalCapacity(i, length)) {
            this.buffers.get(i.bufferIdx).setBytes(i.byteIdx, src, srcIndex, length);
        }
        else {
            // Same recursion as the byte-array variant, with the source index advanced past the
            // bytes already written.
            int subLength = getLocalCapacity(i);
            this.buffers.get(i.bufferIdx).setBytes(i.byteIdx, src, srcIndex, subLength);
            setBytes(index + subLength, src, srcIndex + subLength, length - subLength);
        }
    }

    @Override
    public void setBytes(int index, ByteBuffer src) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int setBytes(int index, InputStream in, int length) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int setBytes(int index, ScatteringByteChannel in, int length) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ChannelBuffer copy(int index, int length) {
        if (index > capacity() - length) {
            throw new IndexOutOfBoundsException();
        }
        // The copy is an independent heap buffer in the same byte order as the parts, filled
        // through getBytes.
        ChannelBuffer dst = factory().getBuffer(order(), length);
        getBytes(index, dst, 0, length);
        return dst;
    }

    @Override
    public ChannelBuffer slice(int index, int length) {
        // A zero-length slice returns the shared empty buffer before any bounds check or index
        // mapping.
        if (length == 0) {
            return ChannelBuffers.EMPTY_BUFFER;
        }
        if ((index < 0) || (index > capacity() - length)) {
            throw new IndexOutOfBoundsException();
        }
        LocalIndex i = toLocalIndex(index);
        // Within one part the result is a view of that part, so writes through it reach this
        // composite.
        if (checkLocalCapacity(i, length)) {
            return this.buffers.get(i.bufferIdx).slice(i.byteIdx, length);
        }

        // We have to make a copy of the data as requested
        ChannelBuffer buffer = new DynamicChannelBuffer(order(), length);
        while (length > getLocalCapacity(i)) {
            ChannelBuffer subBuffer = this.buffers.get(i.bufferIdx);
            System.arraycopy(subBuffer.array(), i.byteIdx + subBuffer.arrayOffset(), buffer.array(), buffer.writerIndex() + buffer.arrayOffset(), getLocalCapacity(i));
            buffer.writerIndex(buffer.writerIndex() + getLocalCapacity(i));
            length -= getLocalCapacity(i);
            i.bufferIdx++;
            i.byteIdx = 0;
        }
        ChannelBuffer subBuffer = this.buffers.get(i.bufferIdx);
        System.arraycopy(subBuffer.array(), i.byteIdx + subBuffer.arrayOffset(), buffer.array(), buffer.writerIndex() + buffer.arrayOffset(), length);
        buffer.writerIndex(buffer.writerIndex() + length);
        return buffer;
    }

    @Override
    public ChannelBuffer duplicate() {
        ChannelBuffer duplicate = new FifoCompositeChannelBuffer(this);
        // The constructor copies the parts and the marks; the reader and writer indices live in
        // the superclass and are set here.
        duplicate.setIndex(readerIndex(), writerIndex());
        return duplicate;
    }

    @Override
    public ByteBuffer toByteBuffer(int index, int length) {
        LocalIndex i = toLocalIndex(index);
        // As with slice, the result is a view of one part when the range fits there, otherwise a
        // new heap ByteBuffer holding a copy in this composite's byte order.
        if (checkLocalCapacity(i, length)) {
            return this.buffers.get(i.bufferIdx).toByteBuffer(i.byteIdx, length);
        }
        ByteBuffer result = ByteBuffer.allocate(length).order(order());
        getBytes(index, result.array(), 0, length);
        return result;
    }

    public String toString() {
        // Reuses the superclass text, dropping its final character and appending the part count
        // before a closing parenthesis.
        String result = super.toString();
        result = result.substring(0, result.length() - 1);
        return result + ", buffers=" + this.buffers.size() + ")";
    }
}
