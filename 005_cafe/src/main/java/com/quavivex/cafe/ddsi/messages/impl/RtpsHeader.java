package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Arrays;

import org.omg.dds.core.Time;

/**
 * RTPS Message Header.
 */
public final class RtpsHeader {

    public byte protocolVersionMajor = DDSIConfiguration.SOURCE_VERSION_MAJOR;
    public byte protocolVersionMinor = DDSIConfiguration.SOURCE_VERSION_MINOR;
    public byte vendorIdMajor;
    public byte vendorIdMinor;
    /**
     * Defaults to twelve zero bytes; the copy constructor copies into this array, so it must hold
     * at least 12 entries.
     */
    public byte[] guidPrefix = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] infoDstGuidPrefix = null;

    public Locator[] locators;

    public Locator[] secondaryLocators;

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
            this.vendorIdMajor = vendorId[0];
            this.vendorIdMinor = vendorId[1];
        }
        // Arrays are stored by reference, not copied.
        this.guidPrefix = guidPrefix;
        this.infoDstGuidPrefix = guidSuffix;
        if (timestamp != null) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Needs src.guidPrefix, and src.infoDstGuidPrefix when non-null, to hold at least 12 bytes.
     * Locator arrays are new but hold the same Locator objects; timestamp and label are shared.
     */
    public RtpsHeader(final RtpsHeader src) {
        protocolVersionMajor = src.protocolVersionMajor;
        protocolVersionMinor = src.protocolVersionMinor;
        vendorIdMajor = src.vendorIdMajor;
        vendorIdMinor = src.vendorIdMinor;
        if (src.infoDstGuidPrefix != null) {
            infoDstGuidPrefix = new byte[12];
            for (int n = 0; n < 12; n++) {
                guidPrefix[n] = src.guidPrefix[n];
                infoDstGuidPrefix[n] = src.infoDstGuidPrefix[n];
            }
        } else {
            for (int n = 0; n < 12; n++) {
                guidPrefix[n] = src.guidPrefix[n];
            }
        }
        if (src.locators != null) {
            locators = new Locator[src.locators.length];
            System.arraycopy(src.locators, 0, locators, 0, src.locators.length);
        }
        if (src.secondaryLocators != null) {
            secondaryLocators = new Locator[src.secondaryLocators.length];
            System.arraycopy(src.secondaryLocators, 0, secondaryLocators, 0,
                    src.secondaryLocators.length);
        }
        timestamp = src.timestamp;
        label = src.label;
    }

    /**
     * Compares prefix contents, version and vendor id only; infoDstGuidPrefix, locators, timestamp
     * and label are ignored.
     */
    public final boolean isDifferentFrom(final RtpsHeader other) {
        if (!Arrays.equals(guidPrefix, other.guidPrefix)) {
            return true;
        }
        if (protocolVersionMajor != other.protocolVersionMajor
                || protocolVersionMinor != other.protocolVersionMinor) {
            return true;
        }
        if (vendorIdMajor != other.vendorIdMajor || vendorIdMinor != other.vendorIdMinor) {
            return true;
        }
        return false;
    }

    /**
     * A null infoDstGuidPrefix in hdr never counts as different; a null one here against a non-null
     * one does.
     */
    public final boolean hasDifferentSuffix(final RtpsHeader hdr) {
        if (hdr.infoDstGuidPrefix != null
                && !Arrays.equals(infoDstGuidPrefix, hdr.infoDstGuidPrefix)) {
            return true;
        }
        return false;
    }
}
