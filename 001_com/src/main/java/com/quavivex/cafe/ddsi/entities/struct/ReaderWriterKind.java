package com.quavivex.cafe.ddsi.entities.struct;

/**
 * Indicates whether entity is reader or writer
 */
public final class ReaderWriterKind
{
    /**
     * The writer value 0x03 also contains the reader bit 0x01, so compare kinds with equality, not
     * with a mask.
     */
    public static final int KIND_READER = 0x01;

    public static final int KIND_WRITER = 0x03;
}
