/*
 * Tests the bytecode transformations on compiled classes. Before any test runs, the compiled
 * template and Extra classes are copied into a jar in the test classes directory, and TEMPLATES
 * reads template classes from it. Each test builds a transformation for one class by its internal
 * name, and Jvm.rewrite applies it and returns a class loader holding the rewritten class. The
 * results are then called reflectively, because the added and changed members are not visible to
 * the compiler.
 */
package examples.engine;

import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import examples.Jvm;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The transformations' rules on real class bytes: a class directory holding Greeter is rewritten
 * from a template jar, then Greeter is loaded and run.
 */
public class EngineTest {
    private static final String GREETER = "examples/engine/Greeter";
    private static final String TEMPLATE = "examples/engine/GreeterTemplate";
    /**
     * Reads templates from the jar that templateJar writes under this name in the test classes
     * directory.
     */
    private static final ClassBytesLoader TEMPLATES = new ClassBytesLoader("engine-templates.jar");

    @BeforeClass
    public static void templateJar() throws Exception {
        Path classes = Path.of(Jvm.testClasses());
        // The jar goes beside the compiled classes, under the file name that TEMPLATES is built
        // with.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(classes.resolve("engine-templates.jar").toFile()))) {
            // Each entry keeps its class file path, so templates can be found by internal name.
            // Greeter itself is left out of the jar.
            for (String name : new String[]{TEMPLATE, "examples/engine/Extra"}) {
                jar.putNextEntry(new JarEntry(name + ".class"));
                jar.write(Files.readAllBytes(classes.resolve(name + ".class")));
            }
        }
    }

    private static ClassLoader rewrite(boolean fatalErrors, AgentBuilder.Transformer transformer) throws Exception {
        // Wraps the one transformer in a default builder keyed by Greeter's internal name, so only
        // Greeter is rewritten.
        return Jvm.rewrite(fatalErrors, GREETER, new AgentBuilder.TransformerBuilder.Default().transform(GREETER, transformer));
    }

    /**
     * Picks the first public method whose name and argument count match, ignoring parameter types.
     * That is enough because no method called here is overloaded with the same count. A
     * NoSuchMethodException is thrown when nothing matches.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void templatesAreCopiedRebasedAndRun() throws Exception {
        // The chain adds the field "calls" and its accessor, and wraps greet with aroundGreet. It
        // replaces count, appends afterInit at the constructor's end, redirects shout's
        // toUpperCase to toLowerCase, and adds Extra as a new class.
        ClassLoader loader = rewrite(false,
                new ItemAddingTransformer(TEMPLATES, Helpers.fields("calls", "I"), NameAndAccess.convert("calls()I"), TEMPLATE)
                        .andThen(new MethodWrappingTransformer(TEMPLATES, TEMPLATE).wrap("greet(Ljava/lang/String;)Ljava/lang/String;"))
                        .andThen(Helpers.replaceMethod(TEMPLATES, "count(I)J", TEMPLATE, "count(I)J"))
                        .andThen(Helpers.insertInitialization(TEMPLATES, TEMPLATE, "Ljava/lang/String;", "afterInit"))
                        .andThen(Helpers.redirectCall("shout(Ljava/lang/String;)Ljava/lang/String;", "java/lang/String",
                                "toUpperCase()Ljava/lang/String;", "toLowerCase()Ljava/lang/String;"))
                        .andThen(Helpers.addClass(TEMPLATES, "examples/engine/Extra")));
        // The constructor stores "Bob", and afterInit then makes it "Bob?". So greet("Ann") bumps
        // calls to 1, and the original gives "Hello Ann from Bob?!", which the wrapper puts in
        // brackets.
        Object greeter = loader.loadClass("examples.engine.Greeter").getConstructor(String.class).newInstance("Bob");

        // the wrapper runs around the original, and the inserted code ran at the constructor's end
        assertEquals("[Hello Ann from Bob?!]", call(greeter, "greet", "Ann"));
        // the added field and accessor, used by the wrapper and the replaced method
        assertEquals(1, call(greeter, "calls"));
        // The replaced count gives 7 * 10 + calls. That is 71 only because greet ran once just
        // before, so these calls must stay in this order.
        assertEquals(71L, call(greeter, "count", 7));
        // the call of toUpperCase now calls toLowerCase
        assertEquals("abc", call(greeter, "shout", "AbC"));
        // the added class is written beside Greeter
        assertEquals("extra", loader.loadClass("examples.engine.Extra").getMethod("hello").invoke(null));
    }

    @Test
    public void extraArgumentsAreLoadedBeforeTheRedirectedCall() throws Exception {
        // in shout, text.toUpperCase() becomes text.concat(text)
        ClassLoader loader = rewrite(true, Helpers.redirectCall(TEMPLATES, TEMPLATE,
                "shout(Ljava/lang/String;)Ljava/lang/String;", "java/lang/String", "toUpperCase()Ljava/lang/String;",
                new Helpers.VarInsn[]{Helpers.VarInsn.aload(1)}, "concat(Ljava/lang/String;)Ljava/lang/String;"));
        Object greeter = loader.loadClass("examples.engine.Greeter").getConstructor(String.class).newInstance("Bob");
        // The extra aload(1) pushes the text parameter again before the redirected call, so
        // "AbC".concat("AbC") gives "AbCAbC".
        assertEquals("AbCAbC", call(greeter, "shout", "AbC"));
    }

    @Test
    public void aStaticInterfaceMethodIsWrapped() throws Exception {
        String shouter = "examples/engine/Shouter";
        // The wrapper template aroundLoud is static, like the interface method it wraps. The
        // result "<ABC>" shows that the original ran inside the wrapper.
        ClassLoader loader = Jvm.rewrite(true, shouter, new AgentBuilder.TransformerBuilder.Default().transform(shouter,
                new MethodWrappingTransformer(TEMPLATES, TEMPLATE, true).wrap("loud(Ljava/lang/String;)Ljava/lang/String;")));
        assertEquals("<ABC>", loader.loadClass("examples.engine.Shouter").getMethod("loud", String.class).invoke(null, "abc"));
    }
}
