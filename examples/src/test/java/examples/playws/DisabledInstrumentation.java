package examples.playws;

/**
 * A printing instrumentation that is switched off: what it prints shows that it was used anyway.
 */
public class DisabledInstrumentation extends PrintingInstrumentation {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
