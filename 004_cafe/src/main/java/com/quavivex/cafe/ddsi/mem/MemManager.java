/*
 * Recycles GUID_t objects through a shared pool guarded by the class lock.
 */
package com.quavivex.cafe.ddsi.mem;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import java.util.ArrayList;

public class MemManager {
    
    private static ArrayList<GUID_t> freeguids = new ArrayList<GUID_t>(200);
   
    public static synchronized GUID_t newGuid_t(byte[] p_uidPrefix, int p_entityId) {
        if (freeguids.size()>0) {
            // Takes the object returned most recently and overwrites both of its fields.
            GUID_t result = freeguids.remove(freeguids.size()-1);
            result.setGuidPrefix(p_uidPrefix);
            result.setEntityId(p_entityId);
            return result;
        } else {
            return new GUID_t(p_uidPrefix,p_entityId);
        }
    }
    
    /**
     * A guid returned twice would later be handed to two callers.
     */
    public static synchronized void deleteGuid_t(GUID_t guid) {
        freeguids.add(guid);
    }

}
