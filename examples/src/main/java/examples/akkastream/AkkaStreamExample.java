/*
 * Builds a materializer for an actor system whose config carries the instrumentation class list
 * taken from the arguments, then works a growable buffer and a fixed-size buffer through enqueue,
 * dequeue, drop and clear, and suspends a context once before resuming it twice. The buffers and
 * the context propagation come from the internal stream factories rather than constructors.
 * fillAndDrain is the shared path: it enqueues the given elements, prints capacity and fill, then
 * dequeues until the buffer is empty.
 */
package examples.akkastream;

import akka.actor.ActorSystem;
import akka.stream.ActorMaterializer;
import akka.stream.impl.Buffer;
import akka.stream.impl.Buffer$;
import akka.stream.impl.ContextPropagation;
import akka.stream.impl.ContextPropagation$;
import akka.stream.impl.FixedSizeBuffer;
import akka.stream.impl.FixedSizeBuffer$;
import com.typesafe.config.ConfigFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream engine's part: a materializer whose actor system's config names the instrumentation
 * classes (the arguments; PrintingStreamInstrumentation by default, none with "none"), then
 * buffers filled and drained, elements dropped, and a context suspended and resumed.
 */
public class AkkaStreamExample {
    public static void main(String[] args) {
        // With no arguments the printing instrumentation is the only class named; otherwise the
        // arguments are used as class names exactly as given.
        List<String> instrumentations = args.length == 0
                ? List.of("examples.akkastream.PrintingStreamInstrumentation") : Arrays.asList(args);
        Map<String, Object> config = new HashMap<>();
        // Only the exact one-element list ["none"] leaves the key unset; "none" next to other
        // names is still written into the config as a class name.
        if (!instrumentations.equals(List.of("none"))) {
            config.put("akka.stream.instrumentations", instrumentations);
        }
        ActorMaterializer.create(ActorSystem.apply("streams", ConfigFactory.parseMap(config)));

        // fillAndDrain prints whatever capacity the factory chose for these two sizes, with three
        // elements in use.
        Buffer<String> buffer = Buffer$.MODULE$.apply(4, 16);
        fillAndDrain("buffer", buffer, "a", "b", "c");
        // Filled with as many elements as the size passed in, so its isFull line shows the filled
        // case.
        FixedSizeBuffer.FixedSizeBuffer<String> fixed = FixedSizeBuffer$.MODULE$.apply(2);
        fillAndDrain("fixed-size buffer", fixed, "x", "y");

        // fillAndDrain left the buffer empty, so it now holds d, e, f; dropping head and tail
        // leaves only e, printed as used 1 and head e.
        for (String element : List.of("d", "e", "f")) {
            buffer.enqueue(element);
        }
        buffer.dropHead();
        buffer.dropTail();
        System.out.println("after dropHead and dropTail: used " + buffer.used() + ", head " + buffer.peek());
        // clear removes what is left, so used prints 0.
        buffer.clear();
        System.out.println("after clear: used " + buffer.used());

        // Two resumes follow one suspend, so the second resume has no suspend of its own to pair
        // with.
        ContextPropagation propagation = ContextPropagation$.MODULE$.apply();
        propagation.suspendContext();
        propagation.resumeContext();
        propagation.resumeContext();
        System.out.println("done");
    }

    /**
     * For "a", "b", "c" this enqueues three, prints used 3, then dequeues in order and prints them
     * joined as abc.
     */
    private static void fillAndDrain(String name, Buffer<String> buffer, String... elements) {
        for (String element : elements) {
            buffer.enqueue(element);
        }
        System.out.println(name + ": capacity " + buffer.capacity() + ", used " + buffer.used() + ", full " + buffer.isFull());
        StringBuilder drained = new StringBuilder();
        while (buffer.nonEmpty()) {
            drained.append(buffer.dequeue());
        }
        System.out.println(name + " drained: " + drained);
    }
}
