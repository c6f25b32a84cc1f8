package akka.actor;

/**
 * Template for ExtendedActorSystem: the Play WS instrumentation var, and the Akka module's check
 * method.
 */
public abstract class ExtendedActorSystem extends ActorSystem {
    private Object playWSInstrumentation;

    public Object playWSInstrumentation() {
        return playWSInstrumentation;
    }

    public void playWSInstrumentation_$eq(Object instrumentation) {
        this.playWSInstrumentation = instrumentation;
    }

    public boolean hasInstrumentation() {
        return true;
    }
}
