/*
 * Holds one sample change: the writer GUID, change-kind bits, instance handle, sequence number,
 * payload, timestamps and ownership strength. Ordering, equality and hashing use the sequence
 * number alone. Two changes with the same number therefore match whatever their payloads.
 * fragmentData splits a large payload into numbered DataFragment views over the same bytes and
 * keeps them for later calls. getSerializedInlineQoS builds the key-hash and status-info
 * parameters for a change. Java serialization stores the non-transient fields followed by the
 * payload bytes.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DataFragment;
import com.quavivex.cafe.ddsi.entities.data.DataValue;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.KindFlags;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterRegistry;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.Time;
import org.omg.dds.core.policy.OwnershipStrength;
import org.slf4j.Logger;

public class CacheChange implements com.quavivex.cafe.ddsi.CacheChange, Comparable<CacheChange> {
    
    private static final Logger LOG = LoggerHolder.LOGGER;

    private static final long                                             serialVersionUID = -4559634492096054639L;
    
    /**
     * Maps each parameter id to the public setter that accepts that parameter's value type, so a
     * setter can be invoked by reflection.
     */
    public static TIntObjectMap<Method> paramSetters = new TIntObjectHashMap<Method>();
    
    // Parameter ids: 113 status info, 112 key hash, 6 ownership strength
    static {
        try {
            // Integer.TYPE selects the setKind(int) overload, not setKind(ChangeKind_t).
            paramSetters.put(113, CacheChange.class.getMethod("setKind", Integer.TYPE));
            paramSetters.put(112, CacheChange.class.getMethod("setInstanceHandle", DDSIInstanceHandle.class));
            paramSetters.put(6, CacheChange.class.getMethod("setOwnershipStrength", OwnershipStrength.class));
        } catch (Exception e) {
            // If a lookup fails, entries put before it stay in the map and later ones are missing.
            LOG.error("Unable to initialise CacheChange parameter setters");
        }
    }
    
    public transient Guid       writerGuid;
    public          int         kind;
    public transient DDSIInstanceHandle instanceHandle;
    /**
     * Starts at 1, but after deserialization it is 0, because transient fields get Java defaults
     * rather than their initializers.
     */
    public transient long       sequenceNumber   =  1;
    private transient Data     data_value;
    public transient Time       reader_timestamp;
    public transient Time       writer_timestamp;
    public transient boolean    read             =  false;
    /**
     * Stays null until fragmentData has actually split the payload.
     */
    private transient TLongObjectMap<DataFragment> fragments = null;
    public transient OwnershipStrength    strength = null;
    public RtpsHeader context          = null;
    public transient boolean    sent = false;
    
    /**
     * getSerializedInlineQoS reads it before checking anything else in its second branch. It must
     * therefore be non-null whenever the handle is set or kind is nonzero and the data is not a
     * DataValue.
     */
    public DDSIConfiguration conf;
    
    public CacheChange(DDSIConfiguration conf) {
        this.conf = conf;
    }
    
    public Time getReaderTimestamp() {
      return this.reader_timestamp;
    }

    public void setData_value(Data data) 
    {
        this.data_value = data;
    }

    public Data getData_value() 
    {
        return data_value;
    }

    /**
     * Orders changes by sequence number only. This agrees with equals, so sorted collections treat
     * equal numbers as duplicates.
     */
    public int compareTo(CacheChange other) {
        if (sequenceNumber > other.sequenceNumber )
            return 1;
        if (sequenceNumber < other.sequenceNumber)
            return -1;
        
        return 0;
    }

    public boolean equals(Object o) {
        if(o instanceof CacheChange) {
            if (this.sequenceNumber == ((CacheChange) o).sequenceNumber)
                return true;
            return false;
        }
        
        return false;
    }
    
    public int hashCode() {
        // The cast keeps the low 32 bits. Numbers 5 and 5 + 2^32 share a hash but are still
        // unequal under equals.
        return (int) this.sequenceNumber;
    }
    
    // kind: -1 undefined, flag 1 disposed, flag 2 unregistered
    public ChangeKind_t getKind() {
        // The combined case must be tested first: kind 3 has both bits and would otherwise be
        // caught by a single-flag test. -1 is excluded because in two's complement every bit is
        // set.
        if ((this.kind != -1) && ((kind & 1) == 1) && ((kind & 2) == 2))
            return ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED;
        
        if (KindFlags.isDisposed(kind))
            return ChangeKind_t.NOT_ALIVE_DISPOSED;
        
        if ((this.kind != -1) && ((kind & 2) == 2))
            return ChangeKind_t.NOT_ALIVE_UNREGISTERED;

        return ChangeKind_t.ALIVE;
    }
    
    public void setKind(ChangeKind_t kind) {
            // ALIVE maps to 0, DISPOSED to 1, UNREGISTERED to 2 and both to 3. Any other value,
            // including null, leaves kind unchanged.
            if (kind == ChangeKind_t.ALIVE)
                this.kind = 0;
            else if (kind == ChangeKind_t.NOT_ALIVE_UNREGISTERED)
                this.kind = 2;
            else if (kind == ChangeKind_t.NOT_ALIVE_DISPOSED)
                this.kind = 1;
            else if (kind == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED)
                this.kind = 3;
    }
    
    public void setKind(int kind) {
        this.kind = kind;
    }
    
    public void setOwnershipStrength(OwnershipStrength strength) {
        this.strength = strength;
    }

    public DDSIInstanceHandle getInstanceHandle() {
        return this.instanceHandle;
    }

    public void setInstanceHandle(DDSIInstanceHandle instanceHandle) {
        this.instanceHandle = instanceHandle;
    }
    
    public boolean isRead() {
        return read;
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        // Must mirror writeObject: first an int byte count, then exactly that many payload bytes.
        // The payload is rebuilt into a new Data.
        int length = in.readInt();
        DynamicChannelBuffer buf = new DynamicChannelBuffer(length);
        buf.writeBytes(in, length);
        this.data_value = new Data(buf);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Writes only the readable bytes, from readerIndex to writerIndex, so any bytes before the
        // reader index are not preserved.
        out.writeInt(this.data_value.getSerializedPayload().readableBytes());
        // getBytes copies the payload without moving its reader index, so after serializing, the
        // payload still reads in full.
        this.data_value.getSerializedPayload().getBytes(this.data_value.getSerializedPayload().readerIndex(), out, 
                this.data_value.getSerializedPayload().readableBytes());
    }
    
    public TLongObjectMap<DataFragment> getFragments() {
        return this.fragments;
    }
    
    DataFragment getFragmentData(long fragmentNumber) {
        // Reads the map built by fragmentData; before that call fragments is null.
        return this.fragments.get(fragmentNumber);
    }
    
    public boolean isFragmentationNeeded(int max) {
        if ((data_value == null) || (data_value.getSerializedPayload() == null))
            return false;
        
        // The test is strictly greater: a 1000-byte payload with max 1000 needs no fragmentation.
        if (data_value.getSerializedPayload().readableBytes() > max)
            return true;
        return false;
    }

    public TLongObjectMap<DataFragment> fragmentData(int max) {
        // Once built, the cached map is returned on every later call, even if max differs from the
        // first call.
        if (this.fragments == null) {
            TLongObjectMap<DataFragment> fragments = new TLongObjectHashMap<DataFragment>();
            
            if (!this.isFragmentationNeeded(max)) {
                // Returns null without caching anything, so fragments stays null and the next call
                // checks again.
                return null;
            }
            
            ChannelBuffer buffer = data_value.getSerializedPayload();
            
            // The loop advances the payload's reader index. The saved value restores it afterwards
            // so the payload still reads in full.
            int originalIdx = buffer.readerIndex();
            int fragmentNumber = 1;
            // Example with 2500 readable bytes and max 1000: fragments 1 and 2 take 1000 bytes
            // each and the tail below adds fragment 3 with 500. With exactly 2000 bytes, the loop
            // makes fragment 1 and the tail makes fragment 2 of 1000.
            while (buffer.readableBytes() > max) {
                // wrappedBuffer shares the backing array without copying. The payload must be
                // array-backed, and arrayOffset is added so slices start at the right byte.
                ChannelBuffer fragment = ChannelBuffers.wrappedBuffer(buffer.order(), buffer.array(), buffer.arrayOffset() + buffer.readerIndex(), max);
                buffer.readerIndex(buffer.readerIndex() + max);
                DataFragment df = new DataFragment(fragment, fragmentNumber, this);
                fragments.put(df.getFragmentNumber(), df);
                fragmentNumber++;
            }

            // We still have some data on the buffer that should fit in a not complete fragment.
            if (buffer.readableBytes() > 0) {
                // The last fragment takes whatever remains, which is at most max bytes.
                ChannelBuffer fragment = ChannelBuffers.wrappedBuffer(buffer.order(), buffer.array(), buffer.arrayOffset() + buffer.readerIndex(), buffer.readableBytes());
                DataFragment df = new DataFragment(fragment, fragmentNumber, this);
                fragments.put(df.getFragmentNumber(), df);
            }
            
            buffer.readerIndex(originalIdx);
            this.fragments = fragments;
            return this.fragments; 
        }
        else 
            return this.fragments;
    }

    public Time getWriterTimestamp() {
        return this.writer_timestamp;
    }

    public void setWriterTimestamp(Time timestamp) {
        this.writer_timestamp = timestamp;
    }

    public ChannelBuffer getSerializedInlineQoS() {
        ChannelBuffer ret = null;
        // A DataValue supplies its own inline QoS; the fields below are used only for other Data
        // types.
        if (this.getData_value() instanceof DataValue)
             ret = ((DataValue)this.getData_value()).getSerializedInlineQoS();
        else if ((instanceHandle != null) || (this.kind != 0)) {
            List<PidValue<?>> params = new ArrayList<PidValue<?>>();
            // 112: key hash, 113: status info
            if ((conf.WRITERS_SEND_KEY_HASH.value) && (instanceHandle != null))
                params.add(new PidValue<DDSIInstanceHandle>(112, instanceHandle));
            // Status info is added only for non-alive kinds, since kind 0 means alive.
            if (this.kind != 0)
                params.add(new PidValue<Integer>(113, this.kind));
            // 100 is only the initial capacity; a DynamicChannelBuffer grows as parameters are
            // written.
            ret = new DynamicChannelBuffer(100);
            ParameterRegistry.writeParameterList(ret, params);
        }
        // Null when the data is not a DataValue, there is no instance handle and kind is 0.
        return ret;
    }

    @Override
    public DDSIInstanceHandle getWriterInstanceHandle() {
        // The writer GUID serves as the writer's instance handle.
        return this.writerGuid;
    }

    @Override
    public OwnershipStrength getStrength() {
        return strength;
    }

    @Override
    public long getSequenceNumber() {
        return sequenceNumber;
    }

}
