package cinnamon.shaded.datastructure;

import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class Streams {
    private Streams() { }

    /**
     * From `from` down to `to`, both included; empty when `to` is above `from`.
     */
    public static Stream<Integer> descendingRange(int from, int to) {
        return IntStream.rangeClosed(to, from).map(i -> from + to - i).boxed();
    }

    /**
     * The optional's value as a stream of one, or an empty stream.
     */
    public static <T> Stream<T> maybe(Optional<T> optional) {
        return optional.map(Stream::of).orElseGet(Stream::empty);
    }
}
