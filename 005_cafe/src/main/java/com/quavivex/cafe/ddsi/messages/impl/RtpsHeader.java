package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Arrays;

import org.omg.dds.core.Time;

/**
 * RTPS Message Header.
 */
public final class RtpsHeader {

    public byte majorVersion = DDSIConfiguration.SOURCE_VERSION_MAJOR;
    public byte minorVersion = DDSIConfiguration.SOURCE_VERSION_MINOR;
    public byte vendorIdHigh;
    public byte vendorIdLow;
    /**
     * Defaults to twelve zero bytes; the copy constructor copies into this array, so it must hold
     * at least 12 entries.
     */
    public byte[] guidPrefix = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] guidSuffix = null;

    public Locator[] sourceEntities;

    public Locator[] targetEntities;

    public Time timestamp = null;

    public String label = null;

    /**
     * Empty default constructor.
     */
    public RtpsHeader() {
        // just a no-op
    }

    /**
     * Full constructor.
     *
     * @param vendorId vendor's identifier
     * @param guidPrefix guid prefix
     * @param guidSuffix guid suffix
     */
    private RtpsHeader(final byte[] vendorId, final byte[] guidPrefix, final byte[] guidSuffix) {
        this(vendorId, guidPrefix, guidSuffix, null);
    }

    /**
     * Full constructor.
     *
     * @param vendorId vendor's identifier
     * @param guidPrefix guid prefix
     * @param guidSuffix guid suffix
     * @param timestamp timestamp value
     */
    public RtpsHeader(final byte[] vendorId, final byte[] guidPrefix, final byte[] guidSuffix,
            final Time timestamp) {
        // A null or shorter-than-two vendorId leaves both vendor bytes at zero.
        if (vendorId != null && vendorId.length >= 2) {
            this.vendorIdHigh = vendorId[0];
            this.vendorIdLow = vendorId[1];
        }
        // Arrays are stored by reference, not copied.
        this.guidPrefix = guidPrefix;
        this.guidSuffix = guidSuffix;
        if (timestamp != null) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Needs src.guidPrefix, and src.guidSuffix when non-null, to hold at least 12 bytes. Locator
     * arrays are new but hold the same Locator objects; timestamp and label are shared.
     */
    public RtpsHeader(final RtpsHeader src) {
        majorVersion = src.majorVersion;
        minorVersion = src.minorVersion;
        vendorIdHigh = src.vendorIdHigh;
        vendorIdLow = src.vendorIdLow;
        if (src.guidSuffix != null) {
            guidSuffix = new byte[12];
            for (int n = 0; n < 12; n++) {
                guidPrefix[n] = src.guidPrefix[n];
                guidSuffix[n] = src.guidSuffix[n];
            }
        } else {
            for (int n = 0; n < 12; n++) {
                guidPrefix[n] = src.guidPrefix[n];
            }
        }
        if (src.sourceEntities != null) {
            sourceEntities = new Locator[src.sourceEntities.length];
            System.arraycopy(src.sourceEntities, 0, sourceEntities, 0, src.sourceEntities.length);
        }
        if (src.targetEntities != null) {
            targetEntities = new Locator[src.targetEntities.length];
            System.arraycopy(src.targetEntities, 0, targetEntities, 0, src.targetEntities.length);
        }
        timestamp = src.timestamp;
        label = src.label;
    }

    /**
     * Compares prefix contents, version and vendor id only; suffix, locators, timestamp and label
     * are ignored.
     */
    public final boolean isDifferentFrom(final RtpsHeader other) {
        if (!Arrays.equals(guidPrefix, other.guidPrefix)) {
            return true;
        }
        if (majorVersion != other.majorVersion || minorVersion != other.minorVersion) {
            return true;
        }
        if (vendorIdHigh != other.vendorIdHigh || vendorIdLow != other.vendorIdLow) {
            return true;
        }
        return false;
    }

    /**
     * A null suffix in hdr never counts as different; a null suffix here against a non-null one
     * does.
     */
    public final boolean hasDifferentSuffix(final RtpsHeader hdr) {
        if (hdr.guidSuffix != null && !Arrays.equals(guidSuffix, hdr.guidSuffix)) {
            return true;
        }
        return false;
    }
}
