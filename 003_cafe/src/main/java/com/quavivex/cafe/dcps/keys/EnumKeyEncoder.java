/*
 * Writes one enum-typed key member as a CDR long by walking the field chain to the enum value and
 * calling the stored method, which KeyEncoderFactory sets to the enum's value(), to get its
 * integer. Any failure along the way, including a null member, makes encode return false.
 */
package com.quavivex.cafe.dcps.keys;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteOrder;

import com.quavivex.cafe.ddsi.utils.CdrWriter;

import org.jboss.netty.buffer.ChannelBuffer;

public final class EnumKeyEncoder implements KeyFieldEncoder {
    private Field[] fields;
    private Method keyMethod;

    public EnumKeyEncoder(Field[] fields, Method keyMethod) {
        this.fields = fields;
        this.keyMethod = keyMethod;
    }

    @Override
    public final boolean encode(CdrWriter cdr, Object o) {
        try {
            Object val = o; 
            int i;
            // The loop stops one field short, so afterwards i indexes the last field, which is
            // read separately from its owner.
            for (i=0; i<fields.length-1; i++)
                val = fields[i].get(val);
            Object fv = fields[i].get(val);
            Integer kv = (Integer)keyMethod.invoke(fv);
            cdr.write_long(kv.intValue());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
	public EnumKeyEncoder() {
	}
	
    private static int readKeyShort(ChannelBuffer cb, byte h) {
        boolean typeE = isLittleEndian(h);
        boolean bufferE = (cb.order() == ByteOrder.LITTLE_ENDIAN) ? true : false;

        // When the byte orders differ, the two bytes are combined low byte first, e.g. bytes 0x34
        // 0x12 give 0x1234.
        if (typeE == bufferE)
            return cb.readUnsignedShort();
        else
            return cb.readUnsignedByte() + (cb.readUnsignedByte() << 8);

    }
    
    /**
     * Bit 0 of the given header byte set means little-endian, e.g. 0x03 gives true and 0x02 false.
     */
    public static boolean isLittleEndian(byte smHdr) {
        return  ((smHdr & 1) == 1) ? true : false;
    }


}
