/*
 * Recycles EntityKey objects through a shared stack guarded by the class lock. acquire reuses the
 * most recently released key and overwrites its prefix and id, or creates a new key when the stack
 * is empty.
 */
package com.quavivex.cafe.ddsi.mem;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;

import java.util.ArrayList;

/**
 * A pool of reusable EntityKey instances.
 */
public final class ByteBlockPool {
	private static ArrayList<EntityKey> pool = new ArrayList<EntityKey>(200);
	
	public static synchronized EntityKey acquire(byte[] prefix, int id) {
		if (pool.size() > 0) {
			EntityKey p = pool.remove(pool.size()-1);
			p.setGuidPrefix(prefix);
			p.setEntityId(id);
			return p;
		}
		else
			return new EntityKey(prefix, id);
	}

	public static synchronized void release(EntityKey obj) {
		pool.add(obj);
	}
}
