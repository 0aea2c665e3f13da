/*
 * Enumerates four status values: LOST, MISSING, RECEIVED and UNKNOWN.
 */
package com.quavivex.cafe.ddsi.entities.struct;

public enum ChangeFromWriterStatusKind {
	LOST, MISSING, RECEIVED, UNKNOWN
}
