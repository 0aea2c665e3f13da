/*
 * Holds the per-message context shared by submessages: protocol version, vendor id, GUID prefix,
 * optional secondary prefix, locators and timestamp. The fields are public and mutable, and
 * InfoSourceCodec and InfoTimestampCodec read them into or out of the same instance. The copy
 * constructor gives the new header its own prefix and locator arrays. Two comparison methods
 * report whether the base identity or the secondary prefix differs from another header.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Arrays;

import org.omg.dds.core.Time;

public final class RtpsHeader {

    public byte protocolVersionMajor = DDSIConfiguration.SOURCE_VERSION_MAJOR;
    public byte protocolVersionMinor = DDSIConfiguration.SOURCE_VERSION_MINOR;
    public byte vendorIdHigh;
    public byte vendorIdLow;
    /**
     * Twelve zero bytes by default. InfoSourceCodec reads into this array in place, so any
     * replacement must be at least 12 bytes long.
     */
    public byte[] guidPrefix = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] secondaryGuidPrefix = null;
    public Locator[] unicastLocators;
    public Locator[] multicastLocators;
    public Time timestamp = null;

    public RtpsHeader() {

    }
    /**
     * Same as the four-argument constructor with no timestamp.
     */
    private RtpsHeader(final byte[] vendorId,
                        final byte[] guidPrefix, final byte[] secondaryGuidPrefix) {
        this(vendorId, guidPrefix, secondaryGuidPrefix, null);
    }

    // with timestamp
    public RtpsHeader(final byte[] vendorId,
                       final byte[] guidPrefix, final byte[] secondaryGuidPrefix, Time timestamp) {

        // A vendorId shorter than two bytes leaves both vendor bytes at 0.
        if(vendorId != null && vendorId.length>=2) {
            this.vendorIdHigh = vendorId[0];
            this.vendorIdLow = vendorId[1];
        }
        // The arrays are stored by reference, not copied.
        this.guidPrefix = guidPrefix;
        this.secondaryGuidPrefix = secondaryGuidPrefix;

        if(timestamp != null) {
            this.timestamp = timestamp;
        }
    }

    public RtpsHeader(final RtpsHeader header) {

        this.protocolVersionMajor = header.protocolVersionMajor;
        this.protocolVersionMinor = header.protocolVersionMinor;
        this.vendorIdHigh = header.vendorIdHigh;
        this.vendorIdLow = header.vendorIdLow;

        if(header.secondaryGuidPrefix != null) {
            this.secondaryGuidPrefix = new byte[12];
            for(int i=0;i<12;i++) {
                // Copies into this header's own default array, so the copy shares no prefix array
                // with the source. The source prefix must have at least 12 bytes.
                this.guidPrefix[i] = header.guidPrefix[i];
                this.secondaryGuidPrefix[i] = header.secondaryGuidPrefix[i];
            }
        }
        else {
            for(int i=0;i<12;i++) {
                this.guidPrefix[i] = header.guidPrefix[i];
            }
        }

        if(header.unicastLocators != null) {
            this.unicastLocators = new Locator[header.unicastLocators.length];
            // Copies the array but not the Locator objects, which stay shared with the source.
            System.arraycopy(header.unicastLocators, 0, this.unicastLocators, 0, header.unicastLocators.length);
        }
        if(header.multicastLocators != null) {
            this.multicastLocators = new Locator[header.multicastLocators.length];
            System.arraycopy(header.multicastLocators, 0, this.multicastLocators, 0, header.multicastLocators.length);
        }

        // The Time reference is shared, not copied.
        this.timestamp = header.timestamp;

    }

    /**
     * Compares only prefix, version and vendor; the secondary prefix, locators and timestamp are
     * ignored.
     */
    public final boolean isDifferentBaseHeader(final RtpsHeader otherHeader) {
        if (!Arrays.equals(this.guidPrefix, otherHeader.guidPrefix)) {
            return true;
        }
        if (this.protocolVersionMajor != otherHeader.protocolVersionMajor || this.protocolVersionMinor != otherHeader.protocolVersionMinor) {
            return true;
        }
        if (this.vendorIdHigh != otherHeader.vendorIdHigh || this.vendorIdLow != otherHeader.vendorIdLow) {
            return true;
        }
        return false;
    }

    public final boolean isDifferentSecondaryGuid(final RtpsHeader otherHeader) {
        // Returns false when the other header has no secondary prefix, even if this one has one. A
        // non-null prefix is compared by content.
        if (otherHeader.secondaryGuidPrefix != null && !Arrays.equals(this.secondaryGuidPrefix, otherHeader.secondaryGuidPrefix)) {
            return true;
        }
        return false;
    }



}
