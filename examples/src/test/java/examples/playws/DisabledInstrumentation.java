package examples.playws;

import cinnamon.instrument.play.ws.PlayWSInstrumentation;

/**
 * An instrumentation that is switched off.
 */
public class DisabledInstrumentation extends PlayWSInstrumentation {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Object clientCreated() {
        System.out.println("clientCreated on a disabled instrumentation");
        return null;
    }
}
