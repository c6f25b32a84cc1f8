package cinnamon.shaded.dynamic;

import cinnamon.shaded.datastructure.Pair;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public final class Reflective {
    private Reflective() { }

    /**
     * Creates the named class with the longest leading part of the given (type, value) arguments
     * that one of its constructors takes: all of them first, then one fewer, down to none. Every try
     * and failure is reported to the callback; an empty result means no constructor fitted or the
     * class could not be loaded or created.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> createFirstInstance(String className, ClassLoader classLoader,
                                                      List<Pair<Class<?>, Object>> arguments,
                                                      Consumer<String> report) {
        final Class<?> type;
        try {
            type = Class.forName(className, true, classLoader);
        } catch (Throwable e) {
            report.accept("Could not load class [" + className + "]: " + e);
            return Optional.empty();
        }
        for (int count = arguments.size(); count >= 0; count--) {
            List<Pair<Class<?>, Object>> args = arguments.subList(0, count);
            Class<?>[] types = args.stream().map(p -> p.v1).toArray(Class<?>[]::new);
            Object[] values = args.stream().map(p -> p.v2).toArray();
            String signature = className + args.stream().map(p -> p.v1.getName())
                    .collect(java.util.stream.Collectors.joining(", ", "(", ")"));
            try {
                Constructor<?> constructor = type.getConstructor(types);
                report.accept("Creating instance with constructor " + signature);
                return Optional.of((T) constructor.newInstance(values));
            } catch (NoSuchMethodException e) {
                report.accept("No constructor " + signature);
            } catch (Throwable e) {
                report.accept("Failed to create instance with constructor " + signature + ": " + e);
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
