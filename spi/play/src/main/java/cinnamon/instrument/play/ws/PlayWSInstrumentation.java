package cinnamon.instrument.play.ws;

import akka.actor.ExtendedActorSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Told about the Play WS clients of an actor system: each client's creation and destruction, and
 * each request and its outcome. The context that one call returns is handed to the calls that
 * follow from it.
 */
public abstract class PlayWSInstrumentation {
    public boolean isEnabled() {
        return true;
    }

    public Object clientCreated() {
        return null;
    }

    public Object clientRequest(HttpRequest request, Object clientContext) {
        return null;
    }

    public Object clientResponse(HttpResponse response, Object requestContext) {
        return null;
    }

    public void clientResponseCompleted(Object responseContext) {
    }

    public void clientDestroyed(Object clientContext) {
    }

    /**
     * Creates the named classes, each with the actor system if it has such a constructor and
     * without arguments otherwise; a class that cannot be created is left out. Several are joined
     * by one that forwards each call to all of them.
     */
    public static PlayWSInstrumentation create(List<String> classNames, ExtendedActorSystem system) {
        List<PlayWSInstrumentation> created = new ArrayList<>();
        for (String className : classNames) {
            try {
                Class<?> type = Class.forName(className, true, PlayWSInstrumentation.class.getClassLoader());
                Object instance;
                try {
                    instance = type.getConstructor(ExtendedActorSystem.class).newInstance(system);
                } catch (NoSuchMethodException e) {
                    instance = type.getConstructor().newInstance();
                }
                created.add((PlayWSInstrumentation) instance);
            } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                System.err.println("Could not create Play WS instrumentation " + className + ": " + e);
            }
        }
        return created.size() == 1 ? created.get(0) : new Forwarding(created);
    }

    /**
     * Forwards each call to several instrumentations, with each one's own contexts.
     */
    public static final class Forwarding extends PlayWSInstrumentation {
        private final List<PlayWSInstrumentation> all;

        Forwarding(List<PlayWSInstrumentation> all) {
            this.all = all;
        }

        @Override
        public boolean isEnabled() {
            return all.stream().anyMatch(PlayWSInstrumentation::isEnabled);
        }

        @Override
        public Object clientCreated() {
            List<Object> contexts = new ArrayList<>();
            for (PlayWSInstrumentation one : all) {
                contexts.add(one.clientCreated());
            }
            return contexts;
        }

        @Override
        public Object clientRequest(HttpRequest request, Object clientContext) {
            List<Object> contexts = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                contexts.add(all.get(i).clientRequest(request, ((List<?>) clientContext).get(i)));
            }
            return contexts;
        }

        @Override
        public Object clientResponse(HttpResponse response, Object requestContext) {
            List<Object> contexts = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                contexts.add(all.get(i).clientResponse(response, ((List<?>) requestContext).get(i)));
            }
            return contexts;
        }

        @Override
        public void clientResponseCompleted(Object responseContext) {
            for (int i = 0; i < all.size(); i++) {
                all.get(i).clientResponseCompleted(((List<?>) responseContext).get(i));
            }
        }

        @Override
        public void clientDestroyed(Object clientContext) {
            for (int i = 0; i < all.size(); i++) {
                all.get(i).clientDestroyed(((List<?>) clientContext).get(i));
            }
        }
    }
}
