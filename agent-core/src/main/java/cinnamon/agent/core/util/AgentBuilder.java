package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.asm.BaseClassVisitor;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collects the modules' filters and applies the transformations they return, either to classes as
 * they load (installOn) or to a directory of class files (runOn).
 */
public interface AgentBuilder {
    List<Mapping<TransformerMatcher>> EMPTY_TRANSFORMER_LIST = Collections.emptyList();

    /**
     * The filter is consulted for every class whose internal name starts with the prefix, before
     * the transformations for that class are looked up.
     */
    AgentBuilder filterStartsWith(String prefix, TransformerFilter filter);

    /**
     * The same filter for several prefixes.
     */
    default AgentBuilder filterStartsWith(List<String> prefixes, TransformerFilter filter) {
        AgentBuilder builder = this;
        for (String prefix : prefixes) {
            builder = builder.filterStartsWith(prefix, filter);
        }
        return builder;
    }

    void installOn(Instrumentation instrumentation);

    void runOn(Path classDirectory, URLClassLoader classLoader);

    /**
     * Decides, for a class under its prefix, which transformations to register.
     */
    interface TransformerFilter {
        List<Mapping<TransformerMatcher>> filter(Resources resources, String typeName);
    }

    /**
     * A value for a name: a filter for a prefix, or a transformation for a class.
     */
    final class Mapping<T> {
        public final String name;
        public final T value;

        public Mapping(String name, T value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * The transformation registered for a class.
     */
    final class TransformerMatcher {
        private final Transformer transformer;

        public TransformerMatcher(Transformer transformer) {
            this.transformer = transformer;
        }

        public Transformer getTransformer() {
            return transformer;
        }

        public TransformerMatcher copy(Transformer transformer) {
            return new TransformerMatcher(transformer);
        }
    }

    /**
     * One class being rewritten: the resources its transformations see, and the visitor chain built
     * so far.
     */
    final class Transformation {
        public final Resources resources;
        public final BaseClassVisitor visitor;

        public Transformation(Resources resources, BaseClassVisitor visitor) {
            this.resources = resources;
            this.visitor = visitor;
        }

        public Transformation withVisitor(BaseClassVisitor visitor) {
            return new Transformation(resources, visitor);
        }
    }

    /**
     * Adds visitors to a transformation; resources says which resources they see.
     */
    abstract class Transformer {
        public abstract Transformation transform(String typeName, Transformation transformation) throws Exception;

        public Resources resources(Resources previousResources) {
            return previousResources;
        }

        /**
         * This transformer's steps, then the next one's: this one's visitors see the class first and
         * the next one's see what they made of it; the next one sees the resources that this one
         * gives.
         */
        public Transformer andThen(Transformer next) {
            Transformer first = this;
            return new Transformer() {
                @Override
                public Transformation transform(String typeName, Transformation transformation) throws Exception {
                    // this one's visitors are built first and hand on to the next one's, joined on after
                    JoiningClassVisitor joint = new JoiningClassVisitor(transformation.visitor);
                    Transformation result = first.transform(typeName, transformation.withVisitor(joint));
                    joint.joinTo(next.transform(typeName, transformation).visitor);
                    return result;
                }

                @Override
                public Resources resources(Resources previousResources) {
                    return next.resources(first.resources(previousResources));
                }
            };
        }

        protected ClassReader getClassReader(ClassBytesLoader classBytesLoader, String className) throws IOException {
            byte[] bytes = classBytesLoader.getClassBytes(className);
            if (bytes == null) {
                throw new IOException("Template class " + className + " not found in " + classBytesLoader);
            }
            return new ClassReader(bytes);
        }
    }

    /**
     * Gathers the transformations of one module.
     */
    interface TransformerBuilder {
        TransformerBuilder transform(String className, Transformer transformer);

        List<Mapping<TransformerMatcher>> getTransformers();

        /**
         * Lets a function add transformations to this builder.
         */
        default TransformerBuilder transform(Function<TransformerBuilder, TransformerBuilder> adder) {
            return adder.apply(this);
        }

        final class Default implements TransformerBuilder {
            private final List<Mapping<TransformerMatcher>> transformers = new ArrayList<>();

            @Override
            public TransformerBuilder transform(String className, Transformer transformer) {
                transformers.add(new Mapping<>(className, new TransformerMatcher(transformer)));
                return this;
            }

            @Override
            public List<Mapping<TransformerMatcher>> getTransformers() {
                return new ArrayList<>(transformers);
            }
        }
    }

    /**
     * Where added classes go: defined in a class loader, or written to a class directory.
     */
    interface ClassAdder {
        void addClass(ClassLoader classLoader, String className, byte[] bytes);

        void forceClass(ClassLoader classLoader, String className);
    }

    class Default implements AgentBuilder {
        private static final Logger LOG = CoreAgent.getLog(AgentBuilder.class.getSimpleName());

        private final boolean fatalErrors;
        private final List<Mapping<TransformerFilter>> filters = new CopyOnWriteArrayList<>();
        private final Map<String, List<TransformerMatcher>> transformers = new ConcurrentHashMap<>();

        public Default() {
            this(false);
        }

        /**
         * With fatalErrors, work that a transformation could not finish fails the run instead of
         * leaving the class unchanged.
         */
        public Default(boolean fatalErrors) {
            this.fatalErrors = fatalErrors;
        }

        @Override
        public AgentBuilder filterStartsWith(String prefix, TransformerFilter filter) {
            filters.add(new Mapping<>(prefix, filter));
            return this;
        }

        @Override
        public void installOn(Instrumentation instrumentation) {
            ClassAdder adder = new DefiningClassAdder(instrumentation);
            instrumentation.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                    if (className == null || classBeingRedefined != null) {
                        return null;
                    }
                    Resources resources = Resources.of(loader, adder);
                    consultFilters(resources, className);
                    return transformClass(resources, className, classfileBuffer);
                }
            });
            LOG.debug(() -> "Installed transformer with " + filters.size() + " filters");
        }

        @Override
        public void runOn(Path classDirectory, URLClassLoader classLoader) {
            try (URLClassLoader loader = new URLClassLoader(new URL[]{classDirectory.toUri().toURL()}, classLoader)) {
                List<String> classNames;
                try (Stream<Path> files = Files.walk(classDirectory)) {
                    classNames = files.filter(p -> p.toString().endsWith(".class"))
                            .map(p -> classDirectory.relativize(p).toString().replace('\\', '/'))
                            .map(p -> p.substring(0, p.length() - ".class".length()))
                            .sorted()
                            .collect(Collectors.toList());
                }
                Resources resources = Resources.of(loader, new WritingClassAdder(classDirectory));
                // every filter decides before any class is rewritten, whatever the order of the files
                for (String className : classNames) {
                    consultFilters(resources, className);
                }
                for (String className : classNames) {
                    Path file = classDirectory.resolve(className + ".class");
                    byte[] transformed = transformClass(resources, className, Files.readAllBytes(file));
                    if (transformed != null) {
                        Files.write(file, transformed);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot transform class directory " + classDirectory, e);
            }
        }

        private void consultFilters(Resources resources, String className) {
            for (Mapping<TransformerFilter> filter : filters) {
                if (className.startsWith(filter.name)) {
                    for (Mapping<TransformerMatcher> mapping : filter.value.filter(resources, className)) {
                        LOG.trace(() -> "Registering transformation of " + mapping.name);
                        transformers.computeIfAbsent(mapping.name, n -> new CopyOnWriteArrayList<>()).add(mapping.value);
                    }
                }
            }
        }

        /**
         * The rewritten bytes, or null when nothing applies or the class is left unchanged.
         */
        private byte[] transformClass(Resources resources, String className, byte[] bytes) {
            List<TransformerMatcher> matchers = transformers.get(className);
            if (matchers == null) {
                return null;
            }
            byte[] current = bytes;
            for (TransformerMatcher matcher : matchers) {
                List<String> unfinished;
                try {
                    Transformer transformer = matcher.getTransformer();
                    ClassReader reader = new ClassReader(current);
                    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
                    BaseClassVisitor root = new RootClassVisitor(writer, className);
                    Transformation transformation = transformer.transform(className,
                            new Transformation(transformer.resources(resources), root));
                    reader.accept(transformation.visitor, 0);
                    unfinished = root.unfinishedWork();
                    if (unfinished.isEmpty()) {
                        current = writer.toByteArray();
                    }
                } catch (Throwable e) {
                    unfinished = Collections.singletonList("Unable to transform `" + className + "`: " + e);
                }
                if (!unfinished.isEmpty()) {
                    String message = String.join("; ", unfinished);
                    CoreAgent.setLastErrorMessage(message);
                    if (fatalErrors) {
                        LOG.error(message);
                        throw new IllegalStateException(message);
                    }
                    LOG.warn(message + ". Leaving `" + className + "` unchanged.");
                    return null;
                }
            }
            LOG.debug(() -> "Transformed " + className);
            return current;
        }
    }

    /**
     * Hands everything on to the visitor it is joined to.
     */
    final class JoiningClassVisitor extends BaseClassVisitor {
        JoiningClassVisitor(BaseClassVisitor parent) {
            super(parent);
        }

        void joinTo(ClassVisitor visitor) {
            cv = visitor;
        }

        @Override
        protected String unfinishedWorkMessage() {
            return null;
        }
    }

    final class RootClassVisitor extends BaseClassVisitor {
        RootClassVisitor(ClassVisitor writer, String className) {
            super(writer, className);
        }

        @Override
        protected String unfinishedWorkMessage() {
            return null;
        }
    }

    /**
     * Defines added classes in the class loader of the class being transformed, once per loader.
     */
    final class DefiningClassAdder implements ClassAdder {
        private final Instrumentation instrumentation;
        private final Map<ClassLoader, Set<String>> added = new WeakHashMap<>();
        private Method defineClass;

        DefiningClassAdder(Instrumentation instrumentation) {
            this.instrumentation = instrumentation;
        }

        @Override
        public synchronized void addClass(ClassLoader classLoader, String className, byte[] bytes) {
            if (added.computeIfAbsent(classLoader, l -> new HashSet<>()).add(className)) {
                try {
                    defineClassMethod().invoke(classLoader, className.replace('/', '.'), bytes, 0, bytes.length);
                } catch (Exception e) {
                    added.get(classLoader).remove(className);
                    throw new IllegalStateException("Cannot add " + className + " to " + classLoader, e);
                }
            }
        }

        /**
         * A class loaded by the thread that is transforming is not offered to the transformers, so
         * it is loaded by another thread, which this one waits for (a while, should that thread
         * need the class that this one is defining).
         */
        @Override
        public void forceClass(ClassLoader classLoader, String className) {
            Thread loading = new Thread(() -> {
                try {
                    Class.forName(className.replace('/', '.'), false, classLoader);
                } catch (Throwable e) {
                    Default.LOG.warn("Cannot load " + className, e);
                }
            }, "load " + className);
            loading.setDaemon(true);
            loading.start();
            try {
                loading.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private Method defineClassMethod() throws Exception {
            if (defineClass == null) {
                Method method = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
                try {
                    method.setAccessible(true);
                } catch (RuntimeException notOpen) {
                    // Java 9 and later: java.lang is opened to the agent through the instrumentation
                    Class<?> moduleType = Class.forName("java.lang.Module");
                    Method getModule = Class.class.getMethod("getModule");
                    Instrumentation.class
                            .getMethod("redefineModule", moduleType, Set.class, Map.class, Map.class, Set.class, Map.class)
                            .invoke(instrumentation, getModule.invoke(ClassLoader.class), Collections.emptySet(),
                                    Collections.emptyMap(),
                                    Collections.singletonMap("java.lang", Collections.singleton(getModule.invoke(AgentBuilder.class))),
                                    Collections.emptySet(), Collections.emptyMap());
                    method.setAccessible(true);
                }
                defineClass = method;
            }
            return defineClass;
        }
    }

    /**
     * Writes added classes beside the others in a class directory.
     */
    final class WritingClassAdder implements ClassAdder {
        private final Path classDirectory;

        WritingClassAdder(Path classDirectory) {
            this.classDirectory = classDirectory;
        }

        @Override
        public void addClass(ClassLoader classLoader, String className, byte[] bytes) {
            Path file = classDirectory.resolve(className + ".class");
            try {
                Files.createDirectories(file.getParent());
                Files.write(file, bytes);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }

        @Override
        public void forceClass(ClassLoader classLoader, String className) {
            // every class of the directory is offered to the transformations anyway
        }
    }
}
