package com.quavivex.cafe.ddsi.mem;

import com.quavivex.cafe.ddsi.entities.struct.Guid;

import java.util.ArrayList;

/**
 * A pool of Guid structs.
 * <p>
 * Released structs are kept in a free list and handed out again
 * before new ones are allocated.
 */
public final class ByteStructPool {
	/**
	 * Shared by every caller; all access goes through the synchronized static methods. 200 is only
	 * the initial capacity, not a limit.
	 */
	private static ArrayList<Guid> freeList = new ArrayList<Guid>(200);
	/**
	 * acquire a struct for a network buffer and an offset
	 * into a particular location of this buffer
	 * 
	 * @param buffer
	 * @param offset
	 * @return a pooled or newly allocated struct
	 */
	public static synchronized Guid acquire(byte[] buffer, int offset) {
		// Hands out the most recently released struct first.
		if (freeList.size() > 0) {
			Guid e = freeList.remove(freeList.size()-1);
			e.setBuffer(buffer);
			e.setOffset(offset);
			return e;
		} else {
			Guid e = new Guid(buffer,offset);
			return e;
		}
	}
	
	/**
	 * return an object for later use from the pool
	 * 
	 * @param struct - The struct to return to the pool.
	 */
	public static synchronized void release (Guid struct){
		// No duplicate check: a struct released twice would be handed out twice.
		freeList.add(struct);
	}
}
