/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

/** A name/bytes property. */
public class BinaryProperty {

    public String key;
    public byte[] value;

    public BinaryProperty() {
    }

    public BinaryProperty(String key, byte[] value) {
        this.key = key;
        this.value = value;
    }
}
