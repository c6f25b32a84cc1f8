/*
 * Immutable pair built only through of; it has no equals or hashCode, so instances compare by
 * identity.
 */
package cinnamon.shaded.datastructure;

/**
 * Two values.
 */
public final class Pair<A, B> {
    public final A v1;
    public final B v2;

    private Pair(A v1, B v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    public static <A, B> Pair<A, B> of(A v1, B v2) {
        return new Pair<>(v1, v2);
    }
}
