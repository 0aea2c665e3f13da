/*
 * Base for parsed and outgoing RTPS submessages: it holds the shared RtpsHeader context, the flags
 * byte and the length field, and provides the static dispatcher that cuts one submessage out of a
 * message buffer. parse reads the 4-byte submessage header, wraps the submessage bytes in a view
 * ordered by the flags' endianness, and either hands that view to a concrete parse method or
 * updates the shared context in place. The caller's buffer is then advanced past the whole
 * submessage. The subclasses shown call readSubMessageHeader first in readFrom, so the view's
 * reader index moves past the header before their fields are read.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.EnumKeyEncoder;
import com.quavivex.cafe.ddsi.entities.RemoteEntity;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.parameters.TimeCodec;
import com.quavivex.cafe.ddsi.messages.utilities.SubmessageKind;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;

public abstract class AbstractSubMessage implements SubMessage {

	private static final Logger LOG = LoggerHolder.logger;
	/**
	 * Shared per-message state: parse writes the timestamp, source version, vendor, GUID prefix,
	 * secondary prefix and locators into this same object, so later submessages of the message see
	 * those values.
	 */
	private RtpsHeader context;
	public long receivedTimestamp;
	
	/**
	 * flags (8 bits)
	 * The LSB defines the endianness of the message (little endian if set).
	 * The other bits are submessage specific.
	 */
	protected byte flags;
	
	/**
	 * octetsToNextHeader (16 bits)
	 *     The number of octets from the first byte that follows this field up to 
	 *     the first byte of the next Submessage in the Message. 
	 */
	protected int  octetsToNextHeader;

	public AbstractSubMessage(RtpsHeader context){
		this.context = context;
	}
	
	@Override
	public final RtpsHeader getContext() {
		return context;
	}
	
	@SuppressWarnings("unused")
	private void setContext(RtpsHeader context) {
		this.context = context;
	}
	
	@Override
	public final byte[] getContextBytes() {
		// Returns the context's guidPrefix array itself, so writes through it change the shared
		// header.
		return this.context.guidPrefix;
	}
	
	
    @Override
    public final boolean isLittleEndian() {
        // Bit 0 of flags; for example, flags 0x03 gives true and 0x02 gives false.
        if ((this.flags  &  0x01) == 1) {
        	return true;
        }
        return false;
    }
    
    /**
     * @see com.quavivex.cafe.ddsi.messages.SubMessage#getOctetsToNextHeader()
     */
    @Override
    public final int getOctetsToNextHeader() {
        return this.octetsToNextHeader;
    }
	
	@Override
	public String toString(){
	    StringBuilder toReturn = new StringBuilder("SubMessageId: ");
	    toReturn.append(SubmessageKind.nameOf(getSubmessageId())) 
	    		.append(" , EndianFlag: ")
	    		.append(isLittleEndian())
	    		.append(" , OctetsToNextHeader: ")
	    		.append(octetsToNextHeader);
	    return toReturn.toString();
	}
	
	/**
	 * Peeks at the id byte without moving the reader index. It is true only for ids 9, 12, 13, 14
	 * and 15, which parse handles without returning a message. An empty buffer gives false.
	 */
	public static boolean isKnownSubMessage (ChannelBuffer cb) {
	    if (cb.readableBytes() > 0) {
	        byte aByte = 0x00;
	        try{
	            aByte = cb.getByte(cb.readerIndex());
	        } catch (IndexOutOfBoundsException e){
	            return false;
	        }
            switch (aByte) {
                case 14:   
                case 9:      
                case 15:
                case 13: 
                case 12: 
                                        return true;
            }
	    } 
        return false;	    
	}
	
	/**
	 * Consumes the 4-byte header: the id byte is skipped, flags are kept, and the length is read
	 * as unsigned 16 bits in the buffer's order. parse sets that order from the flags, so the
	 * value comes out right.
	 */
	protected final void readSubMessageHeader (final ChannelBuffer cb) {
		cb.readByte();//submessgeId
		flags = cb.readByte();
		octetsToNextHeader = cb.readUnsignedShort();
	}

    public static AbstractSubMessage parse(RtpsHeader context, ChannelBuffer cb, DDSIConfiguration conf) {
        AbstractSubMessage toReturn = null;
        // The mark lets the reader index go back to the submessage id once the length has been
        // read and checked.
        cb.markReaderIndex();
        byte smType = cb.readByte();
        byte smFlags = cb.readByte();
        int len = 0;
        // When the flags' byte order matches the buffer's, the length is read directly; otherwise
        // the two bytes are combined low byte first, so 0x1C 0x00 gives 28.
        if     (     EnumKeyEncoder.isLittleEndian(smFlags)
                 ==  (cb.order()==ByteOrder.LITTLE_ENDIAN) ) {
            len = cb.readUnsignedShort();
        } else {
            len = (cb.readUnsignedByte() + (cb.readUnsignedByte() << 8));
        }
        
        // Rejects a length that runs past the bytes readable after the header, before any view is
        // built; callers see an IndexOutOfBoundsException.
        if (cb.readableBytes() < len) {
            throw new IndexOutOfBoundsException();
        }
        
        cb.resetReaderIndex();
        // a zero length extends the submessage to the end of the message
        if (len == 0 && smType != 9 && smType != 1){
            // After the reset, the readable bytes include the 4 header bytes, hence the
            // subtraction; 40 readable bytes gives len 36. Ids 9 and 1 keep a zero length.
            len = cb.readableBytes() - 4;
        }
        
        // A view over the same backing array, so cb must be array-backed. It starts at the id
        // byte, is len + 4 bytes long, and uses the order given by flag bit 0. Reads on the view
        // don't move cb.
        ChannelBuffer smCb = ChannelBuffers.wrappedBuffer(EnumKeyEncoder.isLittleEndian(smFlags)? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN, cb.array(), cb.arrayOffset()+cb.readerIndex(), len + 4);
        // Each concrete parser starts at the id byte and reads its own header. The cases that only
        // touch the context leave toReturn null.
        switch (smType) {
        case 6:      toReturn = AckNackMessageImpl.parse(context, smCb); break;
        case 21:     toReturn = DataSubmessage.parse(context, smCb); break;
        // Only skips 8 bytes on the view and yields no message.
        case -127:   smCb.readerIndex(smCb.readerIndex()+8);break;
        case 7:      toReturn = HeartbeatMessageImpl.parse(context, smCb); break;
        case 8:      toReturn = GapSubmessage.parse(context, smCb); break;
        case 18:     toReturn = NackFragSubmessage.parse(context, smCb);break;
        case 22:     toReturn = DataFragSubmessage.parse(context, smCb, conf);break;
        case 19:     toReturn = HeartbeatFragMessageImpl.parse(context, smCb); break;
        case 9:{
            // The flags are read at absolute index 1 before the header is skipped.
            byte smFlag = smCb.getByte(1);
            smCb.readerIndex(smCb.readerIndex() + 4);
            // If the 0x2 flag bit is set, the timestamp is invalid.
            if ((smFlag&0x2) == 0) {
                context.timestamp = TimeCodec.readTime(smCb);
            } else {
                context.timestamp = null;
            }
        }break;
        case 12:{
            // protocol version, vendor id and guid prefix of the source
            smCb.readerIndex(smCb.readerIndex() + 8);
            // Reached after skipping the header plus 4 more bytes. The reads below take 2 version,
            // 2 vendor and 12 prefix bytes, overwriting the shared context for the rest of the
            // message.
            context.protocolVersionMajor = smCb.readByte();
            context.protocolVersionMinor = smCb.readByte();
            context.vendorIdHigh = smCb.readByte();
            context.vendorIdLow = smCb.readByte();
            smCb.readBytes(context.guidPrefix,0,12);
        } break;
        case 14:{
            smCb.readerIndex(smCb.readerIndex() + 4);
            // The secondary prefix array is allocated on first use, then overwritten in place by
            // later submessages of this kind.
            if (context.secondaryGuidPrefix == null){
                context.secondaryGuidPrefix = new byte[12];
            }
            smCb.readBytes(context.secondaryGuidPrefix,0,12);
        } break;
        case 13: 
            LOG.debug(" [This SubMessage  type: INFO_REPLY_IP4 Is Not implemented\n");
            break;
        case 15:{
            RemoteEntity.readLocators(context, smCb);
        } break;
        case -126:{
            toReturn = RtpsMessage.parseExtension(context, smCb);
        } break;
        default:{
            LOG.trace(String.format("Received unknown SubMessage %02x",smType));
        }
        }
        // Advances cb by the header plus len, however much the sub-parser consumed, so the next
        // submessage starts at the declared boundary.
        cb.readerIndex(cb.readerIndex()+ 4 + len);
        // Null for every case that only updates the context, skips or logs.
        return toReturn;
    }
}
