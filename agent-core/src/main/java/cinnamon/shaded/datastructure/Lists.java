package cinnamon.shaded.datastructure;

import java.util.ArrayList;
import java.util.List;

public final class Lists {
    private Lists() { }

    /**
     * A new list with the elements of the first list followed by those of the second.
     */
    public static <T> List<T> concat(List<? extends T> first, List<? extends T> second) {
        List<T> result = new ArrayList<>(first.size() + second.size());
        result.addAll(first);
        result.addAll(second);
        return result;
    }
}
