package cinnamon.shaded.datastructure;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Container for a concurrently updatable int pair.
 */
public final class AtomicDualInteger extends AtomicLong {

    public AtomicDualInteger(int hi, int lo) {
        super(encode(hi, lo));
    }

    public AtomicDualInteger() {
        this(0, 0);
    }

    public int getHi() {
        return hi(get());
    }

    public int getLo() {
        return lo(get());
    }

    /**
     * expect is the full encoded long, so both halves must match before the pair is replaced in
     * one atomic step.
     */
    public boolean compareAndSet(long expect, int hi, int lo) {
        return compareAndSet(expect, encode(hi, lo));
    }

    /** Encodes the values of two supplied int values as a long (64 bits: 32+32). */
    public static long encode(int hi, int lo) {
        // The lo mask stops sign extension: without it a negative lo would set all upper 32 bits
        // and wipe hi. Example: encode(1, -1) is 0x00000001FFFFFFFF.
        return (((long) hi) << 32) | (lo & 0xffffFFFFL);
    }

    /** Extracts the hi part of two 32-bit halves stored in a long. */
    public static int hi(long value) {
        // The arithmetic shift keeps hi's sign.
        return (int) (value >> 32);
    }

    /** Extracts the lo part of two 32-bit halves stored in a long. */
    public static int lo(long value) {
        return (int) value;
    }

    @Override
    public String toString() {
        return "AtomicDualInteger{ hi = " + getHi() + ", lo = " + getLo() + " }";
    }

}
