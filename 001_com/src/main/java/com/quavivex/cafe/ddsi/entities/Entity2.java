/*
 * Base for protocol entities, holding an entity's GUID and the participant it belongs to. When no
 * participant is given, a participant instance points at itself and any other entity gets null.
 * The class also defines fourteen single-bit flag constants, six matching masks and private
 * helpers that test whether a bit is set in an int.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

/**
 * Base class of entities; holds the entity GUID and its participant.
 */
public class Entity2 {
    protected GUID_t guid;
    protected DdsiParticipant<?, ?, ?> participant;

    protected Entity2(GUID_t g, DdsiParticipant<?, ?, ?> p) {
        this.guid = g;
        this.participant = p;
    }

    /**
     * A participant is its own owning participant, so entities built this way do not need a
     * separate participant argument.
     */
    protected Entity2(GUID_t g) {
        this.guid = g;
        if (this instanceof DdsiParticipant<?, ?, ?>)
            this.participant = (DdsiParticipant<?, ?, ?>) this;
        else
            this.participant = null;
    }

    public final GUID_t getGuid() {
        return this.guid;
    }

    /**
     * Leaves both guid and participant null.
     */
    public Entity2() {
    }

    /**
     * Each FLAG_n is bit n-1; for example FLAG_5 is 0x10, which is bit 4. MASK_1 to MASK_6 equal
     * FLAG_1 to FLAG_6, so testMaskN and testBitN give the same answer for N up to 6.
     */
    public static final int FLAG_1 = 0x00000001, MASK_1 = FLAG_1;
    public static final int FLAG_2 = 0x00000002, MASK_2 = FLAG_2;
    public static final int FLAG_3 = 0x00000004, MASK_3 = FLAG_3;
    public static final int FLAG_4 = 0x00000008, MASK_4 = FLAG_4;
    public static final int FLAG_5 = 0x00000010, MASK_5 = FLAG_5;
    public static final int FLAG_6 = 0x00000020, MASK_6 = FLAG_6;
    public static final int FLAG_7 = 0x00000040;
    public static final int FLAG_8 = 0x00000080;
    public static final int FLAG_9 = 0x00000100;
    public static final int FLAG_10 = 0x00000200;
    public static final int FLAG_11 = 0x00000400;
    public static final int FLAG_12 = 0x00000800;
    public static final int FLAG_13 = 0x00001000;
    public static final int FLAG_14 = 0x00002000;

    /**
     * True when bit 1 is set. For example, 0x06 gives true and 0x05 gives false.
     */
    private static boolean testMask2(final int bits) {
        return (bits & MASK_2) != 0;
    }

    private static boolean testMask1(final int bits) {
        return (bits & MASK_1) != 0;
    }

    private static boolean testMask3(final int bits) {
        return (bits & MASK_3) != 0;
    }

    private static boolean testMask4(final int bits) {
        return (bits & MASK_4) != 0;
    }

    private static boolean testMask5(final int bits) {
        return (bits & MASK_5) != 0;
    }

    private static boolean testMask6(final int bits) {
        return (bits & MASK_6) != 0;
    }

    /**
     * Each testBitN returns whether the single bit FLAG_N is set in the given value. For example,
     * testBit9(0x100) is true and testBit9(0xFF) is false.
     */
    private static boolean testBit1(final int bits) {
        return (bits & FLAG_1) != 0;
    }

    private static boolean testBit2(final int bits) {
        return (bits & FLAG_2) != 0;
    }

    private static boolean testBit3(final int bits) {
        return (bits & FLAG_3) != 0;
    }

    private static boolean testBit4(final int bits) {
        return (bits & FLAG_4) != 0;
    }

    private static boolean testBit5(final int bits) {
        return (bits & FLAG_5) != 0;
    }

    private static boolean testBit6(final int bits) {
        return (bits & FLAG_6) != 0;
    }

    private static boolean testBit7(final int bits) {
        return (bits & FLAG_7) != 0;
    }

    private static boolean testBit8(final int bits) {
        return (bits & FLAG_8) != 0;
    }

    private static boolean testBit9(final int bits) {
        return (bits & FLAG_9) != 0;
    }

    private static boolean testBit10(final int bits) {
        return (bits & FLAG_10) != 0;
    }

    private static boolean testBit11(final int bits) {
        return (bits & FLAG_11) != 0;
    }

    private static boolean testBit12(final int bits) {
        return (bits & FLAG_12) != 0;
    }

    private static boolean testBit13(final int bits) {
        return (bits & FLAG_13) != 0;
    }

    private static boolean testBit14(final int bits) {
        return (bits & FLAG_14) != 0;
    }
}
