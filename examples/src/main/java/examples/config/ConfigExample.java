/*
 * Builds an in-memory config from a flat map of dotted keys, reads typed values through the
 * Configuration helpers with a standard-out logger passed into each read, and prints what comes
 * back, including for absent and mistyped keys. It then creates greeters by class name from config
 * sections through createInstanceFromKey and createInstancesFromKey. Both helpers get each
 * instance's constructor arguments from greeterArgs as (type, value) pairs, here the Config of
 * that greeter's own section.
 */
package examples.config;

import cinnamon.shaded.config.Configuration;
import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.logging.DefaultStandardOutLoggingProvider;
import cinnamon.shaded.logging.LogLevel;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.typesafe.config.Config;
import cinnamon.shaded.typesafe.config.ConfigFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Reads a config through the agent's Configuration helpers, and creates configured greeters from
 * its sections. Run it with the agent jar on the classpath.
 */
public class ConfigExample {
    /** A configured instance: made from its section of the config. */
    public static class Greeter {
        /**
         * Set once from the section's greeting key.
         */
        private final String greeting;

        public Greeter(Config section) {
            // getString throws when the key is absent, so a section without greeting, such as
            // quiet, cannot make a Greeter.
            this.greeting = section.getString("greeting");
        }

        public String greet(String name) {
            // With greeting HELLO and name Ann this returns "HELLO, Ann".
            return greeting + ", " + name;
        }
    }

    public static void main(String[] args) {
        Logger log = new DefaultStandardOutLoggingProvider(LogLevel.INFO).get("config-example");
        // LinkedHashMap keeps insertion order; parseMap reads the keys as paths, so app.labels.env
        // and app.labels.zone become one nested object under app.labels.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("app.name", "example");
        values.put("app.port", 8080);
        values.put("app.ratio", 0.25);
        values.put("app.debug", true);
        // Config-syntax strings: getDuration converts 1500 ms into milliseconds, and getBytes
        // expands 64k into a byte count of 65536.
        values.put("app.timeout", "1500 ms");
        values.put("app.buffer", "64k");
        // The repeated a is there for getStringListDistinct.
        values.put("app.tags", List.of("a", "b", "a"));
        values.put("app.unit", "seconds");
        values.put("app.labels.env", "test");
        values.put("app.labels.zone", "north");
        values.put("app.web.port", 9090);
        // Three greeter sections: loud has class and greeting, quiet has a class but no greeting
        // and enabled set to false, and ghost names examples.config.Missing.
        values.put("app.greeters", List.of("loud", "quiet", "ghost"));
        values.put("app.loud.class", Greeter.class.getName());
        values.put("app.loud.greeting", "HELLO");
        values.put("app.quiet.class", Greeter.class.getName());
        values.put("app.quiet.enabled", false);
        values.put("app.ghost.class", "examples.config.Missing");
        values.put("app.main", "loud");
        Config config = ConfigFactory.parseMap(values);

        System.out.println("name: " + Configuration.getString(config, "app.name", log));
        System.out.println("port: " + Configuration.getInt(config, "app.port", log));
        System.out.println("ratio: " + Configuration.getDouble(config, "app.ratio", log));
        System.out.println("debug: " + Configuration.getBoolean(config, "app.debug", log));
        System.out.println("timeout: " + Configuration.getDuration(config, "app.timeout", TimeUnit.MILLISECONDS, log) + " ms");
        System.out.println("buffer: " + Configuration.getBytes(config, "app.buffer", log) + " bytes");
        System.out.println("tags: " + Configuration.getStringListDistinct(config, "app.tags", log));
        // getTimeUnit is the only read here that takes no logger.
        System.out.println("unit: " + Configuration.getTimeUnit(config, "app.unit"));
        System.out.println("labels: " + Configuration.getStringMap(config, "app.labels", log));
        // app.missing is absent and app.name holds a string, so these lines print what the helpers
        // return for a missing key and for a wrong type.
        System.out.println("missing long: " + Configuration.getLong(config, "app.missing", log));
        System.out.println("wrong type int: " + Configuration.getInt(config, "app.name", log));
        // This overload passes fallback as the value for the absent key.
        System.out.println("missing string: " + Configuration.getString(config, "app.missing", "fallback", log));
        // scopedKey returns an Optional: app.web has port but no name, so the two calls show the
        // present and the empty case, the latter printed as none.
        System.out.println("scoped port: " + Configuration.scopedKey(config, "app.web", "port").orElse("none"));
        System.out.println("scoped name: " + Configuration.scopedKey(config, "app.web", "name").orElse("none"));

        // app.main holds the section name loud, and that section's class key names the type; the
        // lambda builds the constructor arguments for whichever section is chosen.
        Optional<Greeter> main = Configuration.createInstanceFromKey("greeter", config, "app", "main", "class",
                ConfigExample.class.getClassLoader(), log, section -> greeterArgs(config, section));
        System.out.println("main greeter: " + main.map(g -> g.greet("Ann")).orElse("none"));
        // app.greeters lists loud, quiet and ghost; the printed count shows how many of them
        // became instances.
        List<Greeter> greeters = Configuration.createInstancesFromKey("greeter", config, "app", "greeters", "class",
                ConfigExample.class.getClassLoader(), log, section -> greeterArgs(config, section));
        System.out.println("greeters created: " + greeters.size());
    }

    /** A greeter is made with its own section of the config. */
    private static List<Pair<Class<?>, Object>> greeterArgs(Config config, String section) {
        // getConfig throws if the section path does not exist.
        return Collections.singletonList(Pair.of(Config.class, config.getConfig(section)));
    }
}
