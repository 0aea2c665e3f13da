/*
 * Size constants of one, two, four and eight times 1024 * 1024 (1,048,576).
 */
package com.quavivex.cafe.dds.security;

public final class SizeConstants {

	public static final int SIZE_1M = 1024 * 1024;
	public static final int SIZE_2M = 2 * SIZE_1M; 
	public static final int SIZE_4M = 4 * SIZE_1M; 
	public static final int SIZE_8M = 8 * SIZE_1M; 
}
