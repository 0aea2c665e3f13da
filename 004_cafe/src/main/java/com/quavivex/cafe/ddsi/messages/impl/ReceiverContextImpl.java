package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Arrays;

import org.omg.dds.core.Time;

/**
 * Receiver context: source, destination, reply locators and timestamp state.
 */
public class ReceiverContextImpl
{

    /** The source version major. */
    public byte sourceVersionMajor = DDSIConfiguration.SOURCE_VERSION_MAJOR;

    /** The source version minor. */
    public byte sourceVersionMinor = DDSIConfiguration.SOURCE_VERSION_MINOR;

    /** The source vendor id major. */
    public byte sourceVendorIdMajor;

    /** The source vendor id minor. */
    public byte sourceVendorIdMinor;

    /** The source guid prefix. */
    public byte[] sourceGuidPrefix = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** The dest guid prefix. */
    public byte[] destGuidPrefix = null;

    /** The unicast reply locator list. */
    public Locator[] unicastReplyLocatorList;

    /** The multicast reply locator list. */
    public Locator[] multicastReplyLocatorList;

    /** The have time stamp. */
    public boolean haveTimeStamp = false;

    /** The timestamp. */
    public Time timestamp = null;

    /**
     * Constructor.
     */
    public ReceiverContextImpl()
    {

    }

    /**
     * Parametric Constructor
     * 
     * @param vendorId
     *            Vendor ID
     * @param sourceGuidPrefix
     *            Source GUID Prefix
     * @param destGuidPrefix
     *            Detination GUID Prefix
     * @param haveTimeStamp
     *            Have Time Stamp flag
     */
    public ReceiverContextImpl(byte[] vendorId, byte[] sourceGuidPrefix, byte[] destGuidPrefix, boolean haveTimeStamp)
    {
        // The current time is always taken, but the delegate keeps it only when haveTimeStamp is
        // true.
        this(vendorId, sourceGuidPrefix, destGuidPrefix, haveTimeStamp, TimeImpl.GetCurrentTime());
    }

    /**
     * Parametric Constructor
     * 
     * @param vendorId
     *            Vendor ID
     * @param sourceGuidPrefix
     *            Source GUID Prefix
     * @param destGuidPrefix
     *            Detination GUID Prefix
     * @param haveTimeStamp
     *            Have Time Stamp flag
     * @param currentTime
     *            Current Time
     */
    public ReceiverContextImpl(byte[] vendorId, byte[] sourceGuidPrefix, byte[] destGuidPrefix, boolean haveTimeStamp,
        Time currentTime)
    {
        // A null or shorter vendor id leaves both vendor bytes at 0. The version fields keep the
        // DDSIConfiguration defaults.
        if (vendorId != null && vendorId.length >= 2)
        {
            sourceVendorIdMajor = vendorId[0];
            sourceVendorIdMinor = vendorId[1];
        }
        // Both prefixes are stored by reference, not copied, so this context shares contents with
        // the caller's arrays.
        this.sourceGuidPrefix = sourceGuidPrefix;
        this.destGuidPrefix = destGuidPrefix;
        this.haveTimeStamp = haveTimeStamp;
        // Without the flag the timestamp stays null.
        if (haveTimeStamp)
            this.timestamp = currentTime;

    }

    /**
     * Copy Constructor
     * 
     * @param ctx
     *            Receiver Context to copy
     */
    public ReceiverContextImpl(ReceiverContextImpl ctx)
    {
        sourceVersionMajor = ctx.sourceVersionMajor;
        sourceVersionMinor = ctx.sourceVersionMinor;
        sourceVendorIdMajor = ctx.sourceVendorIdMajor;
        sourceVendorIdMinor = ctx.sourceVendorIdMinor;

        // Source prefix bytes go into this object's own 12-byte array. The destination prefix gets
        // a new array only when ctx has one; otherwise it stays null. Both loops need at least 12
        // bytes in the copied arrays.
        if (ctx.destGuidPrefix != null)
        {
            destGuidPrefix = new byte[12];
            for (int i = 0; i < 12; i++)
            {
                sourceGuidPrefix[i] = ctx.sourceGuidPrefix[i];
                destGuidPrefix[i] = ctx.destGuidPrefix[i];
            }

        }
        else
        {
            for (int i = 0; i < 12; i++)
            {
                sourceGuidPrefix[i] = ctx.sourceGuidPrefix[i];
            }

        }

        if (ctx.unicastReplyLocatorList != null)
        {
            // The arrays are new, but the Locator objects in them are shared with ctx.
            unicastReplyLocatorList = new Locator[ctx.unicastReplyLocatorList.length];
            System.arraycopy(ctx.unicastReplyLocatorList, 0, unicastReplyLocatorList, 0,
                ctx.unicastReplyLocatorList.length);
        }

        if (ctx.multicastReplyLocatorList != null)
        {
            multicastReplyLocatorList = new Locator[ctx.multicastReplyLocatorList.length];
            System.arraycopy(ctx.multicastReplyLocatorList, 0, multicastReplyLocatorList, 0,
                ctx.multicastReplyLocatorList.length);
        }

        haveTimeStamp = ctx.haveTimeStamp;
        // The Time object is shared, not copied.
        timestamp = ctx.timestamp;
    }

    /**
     * Checks if the Source Guid is different.
     * 
     * @param ctx
     *            Receiver Context
     * @return true if source is different.
     */
    public boolean diffInSource(ReceiverContextImpl ctx)
    {
        // Arrays.equals compares contents, and two null prefixes count as equal.
        if (!Arrays.equals(this.sourceGuidPrefix, ctx.sourceGuidPrefix))
            return true;

        if (this.sourceVersionMajor != ctx.sourceVersionMajor || this.sourceVersionMinor != ctx.sourceVersionMinor)
            return true;

        if (this.sourceVendorIdMajor != ctx.sourceVendorIdMajor || this.sourceVendorIdMinor != ctx.sourceVendorIdMinor)
            return true;
        
        return false;
    }

    /**
     * Checks if the Destination Guid is different.
     * 
     * @param ctx
     *            Receiver Context
     * @return true if destination is different.
     */
    public boolean diffInDestination(ReceiverContextImpl ctx)
    {
        // A null destination in ctx never counts as a difference, whatever this context holds. A
        // null prefix here against a set one in ctx does count.
        if (ctx.destGuidPrefix != null)
        {
            if (!Arrays.equals(this.destGuidPrefix, ctx.destGuidPrefix))
            {
                return true;
            }
        }
        return false;
    }
}
