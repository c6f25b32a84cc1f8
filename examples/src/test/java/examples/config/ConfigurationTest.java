/*
 * Exercises the configuration helpers carried in the agent jar. These are typed getters that fall
 * back to defaults and log their errors, a search for keys through nested scopes, reflective
 * creation of instances from config sections, string maps, time units and an atomic pair of ints.
 * The logger writes at debug level into a byte buffer, so tests can assert on the exact logged
 * lines. One test instead starts a separate JVM with the agent jar on its classpath and checks the
 * example program's output.
 */
package examples.config;

import cinnamon.shaded.config.Configuration;
import cinnamon.shaded.datastructure.AtomicDualInteger;
import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.logging.LogLevel;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.typesafe.config.Config;
import cinnamon.shaded.typesafe.config.ConfigFactory;
import examples.Jvm;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The configuration library that the agent jar carries.
 */
public class ConfigurationTest {
    /**
     * JUnit makes a new test instance for each test method, so this buffer starts empty in every
     * test and holds only that test's log lines.
     */
    private final ByteArrayOutputStream logged = new ByteArrayOutputStream();
    private final Logger log = new Logger("test", LogLevel.DEBUG, new PrintStream(logged, true));

    /**
     * Takes alternating path and value arguments, so an odd count throws
     * ArrayIndexOutOfBoundsException at the last path. Dotted paths become nested objects, so
     * "a.obj.x" makes "a.obj" an object.
     */
    private static Config config(Object... pathsAndValues) {
        Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            values.put((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        return ConfigFactory.parseMap(values);
    }

    @Test
    public void theExampleRunsOnTheAgentJar() throws Exception {
        // The agent jar comes first on the classpath, joined to the application classes with ':'.
        Jvm.Result result = Jvm.run("-cp", Jvm.AGENT + ":" + System.getProperty("app.classes"), "examples.config.ConfigExample");
        assertTrue(result.out(), result.out().contains("timeout: 1500 ms"));
        assertTrue(result.out(), result.out().contains("wrong type int: 0"));
        assertTrue(result.out(), result.out().contains("main greeter: HELLO, Ann"));
        assertTrue(result.out(), result.out().contains("greeters created: 1"));
    }

    @Test
    public void valuesFallBackToDefaultsAndLogTheirErrors() {
        Config config = config("a.n", 3, "a.s", "text", "a.bad", "12 parsecs", "a.obj.x", 1);
        assertEquals(3, Configuration.getInt(config, "a.n", log));
        // Text read as an int yields 0 and logs an error. A missing long likewise yields 0.
        assertEquals(0, Configuration.getInt(config, "a.s", log));
        assertEquals(0L, Configuration.getLong(config, "a.none", log));
        // "12 parsecs" is not a byte size, so the getter returns -1 rather than throwing.
        assertEquals(-1L, Configuration.getBytes(config, "a.bad", log));
        assertFalse(Configuration.getBoolean(config, "a.s", log));
        // "a.obj" is an object built from "a.obj.x", not a string, so the default "dflt" is
        // returned and a debug line is logged.
        assertEquals("dflt", Configuration.getString(config, "a.obj", "dflt", log));
        assertEquals(null, Configuration.getStringOrNull(config, "a.none", log));
        assertEquals(List.of(), Configuration.getStringList(config, "a.s", log));
        // A null config yields null and logs the "parameter cannot be null" error instead of
        // throwing.
        assertEquals(null, Configuration.getConfig(null, "a", log));
        String out = logged.toString();
        assertTrue(out, out.contains("[error] [test] Config int value of [a.s] does not exist or is wrong type."));
        assertTrue(out, out.contains("[debug] [test] Config string value of [a.obj] does not exist, using default of [dflt]."));
        assertTrue(out, out.contains("[error] [test] Config parameter cannot be null."));
    }

    @Test
    public void scopedKeysAreSearchedFromTheInnermostScopeOut() {
        Config config = config("a.b.k", 1, "a.k", 2, "k", 3, "j", 4);
        // The search starts in "a.b" and moves outward. "k" is found at "a.b.k" first, and "j"
        // exists only at the root. An empty scope looks only at the root, and an unknown or empty
        // key gives an empty result.
        assertEquals(Optional.of("a.b.k"), Configuration.scopedKey(config, "a.b", "k"));
        assertEquals(Optional.of("j"), Configuration.scopedKey(config, "a.b", "j"));
        assertEquals(Optional.of("k"), Configuration.scopedKey(config, "", "k"));
        assertEquals(Optional.empty(), Configuration.scopedKey(config, "a.b", "none"));
        assertEquals(Optional.empty(), Configuration.scopedKey(config, "a.b", ""));
    }

    /** Has no constructor that takes a Config, so the argument-less one is used. */
    public static class Plain {
        public Plain() { }
    }

    @Test
    public void instancesAreCreatedFromEnabledSectionsOnly() {
        // The five listed sections cover each case. "on" is an enabled Greeter, "off" is disabled,
        // "gone" names a class that does not exist, "plain" has no Config constructor, and
        // "absent" has no section at all.
        Config config = config("s.list", List.of("on", "off", "gone", "plain", "absent"),
                "s.on.class", ConfigExample.Greeter.class.getName(), "s.on.greeting", "Hi",
                "s.off.class", ConfigExample.Greeter.class.getName(), "s.off.enabled", false,
                "s.gone.class", "examples.config.Gone", "s.plain.class", Plain.class.getName());
        // The last argument supplies constructor arguments for each section: one Config-typed
        // argument holding that section's sub-config. Greeter takes it, and Plain falls back to
        // its no-argument constructor.
        List<Object> created = Configuration.createInstancesFromKey("thing", config, "s", "list", "class",
                getClass().getClassLoader(), log,
                section -> List.of(Pair.of(Config.class, config.getConfig(section))));
        // Only "on" and "plain" are created, in list order. Each of the other three leaves one of
        // the log lines checked below.
        assertEquals(2, created.size());
        assertEquals("Hi, Bo", ((ConfigExample.Greeter) created.get(0)).greet("Bo"));
        assertTrue(created.get(1) instanceof Plain);
        String out = logged.toString();
        assertTrue(out, out.contains("thing creation is disabled in config for [s.off]"));
        assertTrue(out, out.contains("Could not create thing [s.gone]"));
        assertTrue(out, out.contains("Could not create thing because [absent] does not exist in config"));
    }

    @Test
    public void stringMapsAndTimeUnits() {
        // The nested "m.b.c" flattens to the key "b.c", and the number 2 comes back as the string
        // "2".
        Config config = config("m.a", "1", "m.b.c", 2, "u1", "M", "u3", "fortnights");
        assertEquals(Map.of("a", "1", "b.c", "2"), Configuration.getStringMap(config, "m", log));
        assertEquals(Map.of(), Configuration.getStringMap(config, "none", log));
        // "M" reads as minutes. An unknown unit name and a missing key both fall back to
        // nanoseconds.
        assertEquals(TimeUnit.MINUTES, Configuration.getTimeUnit(config, "u1"));
        assertEquals(TimeUnit.NANOSECONDS, Configuration.getTimeUnit(config, "u3"));
        assertEquals(TimeUnit.NANOSECONDS, Configuration.getTimeUnit(config, "none"));
    }

    @Test
    public void atomicDualIntegerKeepsBothHalvesAndSwapsThemTogether() {
        // Both halves are negative, so the reads below show that the low half's sign bits do not
        // leak into the high half.
        AtomicDualInteger value = new AtomicDualInteger(-1, -2);
        assertEquals(-1, value.getHi());
        assertEquals(-2, value.getLo());
        long before = value.get();
        // The swap succeeds against the value read before and changes both halves in one step, 7
        // high and Integer.MIN_VALUE low.
        assertTrue(value.compareAndSet(before, 7, Integer.MIN_VALUE));
        assertEquals(7, value.getHi());
        assertEquals(Integer.MIN_VALUE, value.getLo());
        // The expected value is now out of date, so this swap fails and leaves the encoded pair
        // unchanged.
        assertFalse(value.compareAndSet(before, 0, 0));
        assertEquals(AtomicDualInteger.encode(7, Integer.MIN_VALUE), value.get());
    }
}
