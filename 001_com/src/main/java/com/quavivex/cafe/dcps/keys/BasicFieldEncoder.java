/*
 * Writes one scalar or string key member of a sample into a CDR stream. It reads the member
 * through a chain of reflected fields and hands the result to a single-argument writer method of
 * the stream.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CdrOutputStream2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class BasicFieldEncoder implements com.quavivex.cafe.dcps.keys.FieldEncoder {
    private Field[] fields;
    private Method writer;



    public BasicFieldEncoder(Field[] fields, Method writer) {
        this.fields = fields;
        this.writer = writer;
    }


    @Override
    public final boolean encode(CdrOutputStream2 out, Object userData) {
        try{
            Object value = userData;
            int i = 0;
            for(; i<fields.length;i++)
                value = fields[i].get(value);
            // The value arrives boxed, and reflective invocation unboxes it to the writer's
            // primitive parameter. A null or mismatched value for a primitive parameter makes
            // invoke throw, which ends in a false return.
            writer.invoke(out, value);
            return true;
        }catch(Exception e){
            System.out.println("BASIC ERROR");
            return false;
        }
    }


    public BasicFieldEncoder() {
    }


    public static final String AUTH_PROPERTY = "dds.sec.auth";
    public static final String PARTICIPANT_CRYPTO_TOKENS_PROPERTY = "dds.sec.participant_crypto_tokens";
    public static final String DATAWRITER_CRYPTO_TOKENS_PROPERTY = "dds.sec.datawriter_crypto_tokens";
    public static final String DATAREADER_CRYPTO_TOKENS_PROPERTY = "dds.sec.datareader_crypto_tokens";
}
