package cinnamon.agent.api;

/**
 * Placeholders for templates: in a wrapping method, a call of these becomes a call of the wrapped
 * original method with the same arguments (see MethodWrappingClassVisitor). They are never meant
 * to run themselves.
 */
public final class OriginalMethod {
    private OriginalMethod() { }

    public static void callVoid() {
        throw new IllegalStateException("OriginalMethod.callVoid() runs only inside a wrapped method");
    }

    public static <T> T callTyped() {
        throw new IllegalStateException("OriginalMethod.callTyped() runs only inside a wrapped method");
    }
}
