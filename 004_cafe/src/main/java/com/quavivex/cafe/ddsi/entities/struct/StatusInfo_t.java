/*
 * Tests a status-info int for the disposed and unregistered flags, and reads or writes it through
 * the EntityId_t int routines.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

public class StatusInfo_t {
    public final static int DISC_STATUSINFO_DISPOSED = 0x1;
    public final static int DISC_STATUSINFO_UNREGISTERED = 0x2;
    
    public static int readStatusInfo(ChannelBuffer buf) {
        return EntityId_t.readEntityId(buf);
    }
    
    public static void writeStatusInfo(ChannelBuffer buf, int info) {
        EntityId_t.writeEntityId(buf, info);
    }
    
    // TODO: is this correct ?
    public static boolean isAlive(int statusInfo) {
    	
        return statusInfo == 0 || statusInfo == 0xffffffff;
    }

    /**
     * Each test other than isAlive first excludes 0xffffffff, which has every bit set and would
     * otherwise match both flags. For example, 3 makes isDisposed, isUnregistered and
     * isDisposedUnregistered true and isAlive false.
     */
    public static boolean isDisposedUnregistered(int statusInfo) {
        return statusInfo != 0xffffffff && (statusInfo & DISC_STATUSINFO_UNREGISTERED) == DISC_STATUSINFO_UNREGISTERED &&
               (statusInfo & DISC_STATUSINFO_DISPOSED) == DISC_STATUSINFO_DISPOSED;
    }
    
    public static boolean isUnregistered(int statusInfo) {
        return statusInfo != 0xffffffff && (statusInfo & DISC_STATUSINFO_UNREGISTERED) == DISC_STATUSINFO_UNREGISTERED;
    }

    public static boolean isDisposed(int statusInfo) {
        return statusInfo != 0xffffffff && (statusInfo & DISC_STATUSINFO_DISPOSED) == DISC_STATUSINFO_DISPOSED;
    }
}
