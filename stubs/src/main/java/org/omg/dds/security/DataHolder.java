/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

import java.util.Set;

/** Generic token container exchanged between security plugins (identity, permissions, handshake, crypto tokens). */
public class DataHolder {

    public String classId;
    public Set<Property> stringProperties;
    public Set<BinaryProperty> binaryProperties;
    public Set<String> stringValues;
    public byte[] binaryValue1;
    public byte[] binaryValue2;
    public long[] longlongsValue;

    public DataHolder(String classId, Set<Property> stringProperties, Set<BinaryProperty> binaryProperties,
            Set<String> stringValues, byte[] binaryValue1, byte[] binaryValue2, long[] longlongsValue) {
        this.classId = classId;
        this.stringProperties = stringProperties;
        this.binaryProperties = binaryProperties;
        this.stringValues = stringValues;
        this.binaryValue1 = binaryValue1;
        this.binaryValue2 = binaryValue2;
        this.longlongsValue = longlongsValue;
    }
}
