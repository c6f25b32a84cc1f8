package cinnamon.shaded.config;

import cinnamon.shaded.datastructure.Lists;
import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.datastructure.Streams;
import cinnamon.shaded.dynamic.Reflective;
import cinnamon.shaded.logging.Logger;
import cinnamon.shaded.typesafe.config.Config;
import cinnamon.shaded.typesafe.config.ConfigException;
import cinnamon.shaded.typesafe.config.ConfigUtil;
import cinnamon.shaded.typesafe.config.ConfigValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Helper methods to navigate config files.
 */
public final class Configuration {

    /**
     * Collection of config keys used
     */

    public static class Keys {
        /**
         * Config key used to check if reading, metric reporter, etc. is enabled
         */
        public static final String ENABLED = "enabled";

        /**
         * Config key used to check if debug output is enabled
         */
        public static final String DEBUG = "debug";
    }

    /**
     * Collection of error messages emitted.
     */
    private static class ErrorMessages {
        private static final String CONFIG = "Config for path [%s] does not exist or is wrong type.";
        private static final String CONFIG_BOOLEAN = "Config boolean value of [%s] does not exist or is wrong type.";
        private static final String CONFIG_DOUBLE = "Config double value of [%s] does not exist or is wrong type.";
        private static final String CONFIG_INT = "Config int value of [%s] does not exist or is wrong type.";
        private static final String CONFIG_LONG = "Config long value of [%s] does not exist or is wrong type.";
        private static final String CONFIG_STRING_MISSING = "Config string value of [%s] does not exist, using default of [%s].";
        private static final String CONFIG_STRING_WRONG = "Config string value of [%s] is wrong type, using default of [%s].";
        private static final String CONFIG_STRING_LIST = "Config string list of [%s] value does not exist or is wrong type.";

        private static final String CONFIG_NULL = "Config parameter cannot be null.";
        private static final String CONFIG_PATH_NULL = "Config path parameter cannot be null";
    }

    /**
     * Passes a null logger, so problems are silently turned into a null return.
     */
    public static Config getConfig(Config rootConfig, String path) {
        return getConfig(rootConfig, path, null);
    }

    /**
     * Searches for the given path and returns its config if it exists. Returns
     * null if it does not exist.
     *
     * @param rootConfig root config
     * @param path       search path
     * @param log        logger
     */
    public static Config getConfig(Config rootConfig, String path, Logger log) {
        // A null config or a null path returns null instead of throwing.
        if (!isValid(rootConfig, path, log))
            return null;

        try {
            return rootConfig.getConfig(path);
        } catch (ConfigException.Missing | ConfigException.WrongType e) {
            // Only Missing and WrongType are caught here. Other ConfigExceptions, such as a bad
            // path expression, still propagate to the caller.
            if (log != null)
                log.error(String.format(ErrorMessages.CONFIG, path));

            return null;
        }
    }


    public static ExtendedConfig getExtendedRootConfig(Config rootConfig, String path) {
        return getExtendedRootConfig(rootConfig, path, null);
    }

    public static ExtendedConfig getExtendedRootConfig(Config rootConfig, String path, Logger log) {
        // If the lookup fails, the ExtendedConfig wraps a null config but still carries the path.
        return ExtendedConfig.fromConfig(getConfig(rootConfig, path, log), path);
    }

    public static ExtendedConfig getExtendedConfig(ExtendedConfig parentConfig, String path) {
        return getExtendedConfig(parentConfig, path, null);
    }

    public static ExtendedConfig getExtendedConfig(ExtendedConfig parentConfig, String path, Logger log) {
        // The path accumulates from the parent. For example, parent "a" plus "b" gives "a.b".
        return ExtendedConfig.fromConfig(getConfig(parentConfig.getConfig(), path, log), parentConfig.subPath(path));
    }

    /**
     * Searches for the given path and returns its boolean if it exists. Returns
     * false if it does not exist or is the wrong type.
     *
     * @param config config
     * @param path   search path
     */
    public static boolean getBoolean(Config config, String path) {
        return getBoolean(config, path, null);
    }

    public static boolean getBoolean(Config config, String path, Logger log) {
        if (!isValid(config, path, log))
            return false;

        try {
            // Both a missing value and an unreadable value return false, so callers cannot tell
            // that case apart from an explicit false.
            return config.getBoolean(path);
        } catch (ConfigException.Missing | ConfigException.WrongType e) {
            if (log != null)
                log.error(String.format(ErrorMessages.CONFIG_BOOLEAN, path));

            return false;
        }
    }

    /**
     * Searches for the given path and returns its size in bytes if it exists. Returns
     * -1 if it does not exist, is the wrong type or has a bad value.
     *
     * @param config config
     * @param path   search path
     */
    public static long getBytes(Config config, String path) {
        return getBytes(config, path, null);
    }

    /**
     * Returns -1 on failure so it can be told apart from a valid size of 0. BadValue is also
     * caught, because malformed size strings raise it.
     */
    public static long getBytes(Config config, String path, Logger log) {
        if (!isValid(config, path, log))
            return -1;

        try {
            return config.getBytes(path);
        } catch (ConfigException.Missing | ConfigException.WrongType | ConfigException.BadValue e) {
            // The message uses the boolean wording even though this is reading a size.
            if (log != null)
                log.error(String.format(ErrorMessages.CONFIG_BOOLEAN, path));

            return -1;
        }
    }

    /**
     * Searches for the given path and returns its double if it exists. Returns 0
     * if it does not exist or is the wrong type.
     *
     * @param config config
     * @param path   search path
     */
    public static double getDouble(Config config, String path) {
        return getDouble(config, path, null);
    }

    public static double getDouble(Config config, String path, Logger log) {
        if (!isValid(config, path, log))
            return 0D;

        try {
            return config.getDouble(path);
        } catch (ConfigException.Missing | ConfigException.WrongType e) {
            if (log != null)
                log.error(String.format(ErrorMessages.CONFIG_DOUBLE, path));

            return 0;
        }
    }

    /**
     * Searches for the given path and returns its duration in ms if it exists.
     * Returns 0 if it does not exist or is the wrong type.
     *
     * @param config config
     * @param path   search path
     */
    public static long getDuration(Config config, String path) {
        return getDuration(config, path, TimeUnit.MILLISECONDS, null);
    }

    public static long getDuration(Config config, String path, Logger log) {
        return getDuration(config, path, TimeUnit.MILLISECONDS, log);
    }

    public static long getDuration(Config config, String path, TimeUnit unit) {
        return getDuration(config, path, unit, null);
    }

    /**
     * The value is converted into the given unit, so fractions of that unit are lost. For example,
     * "1500us" read in milliseconds gives 1. The single-unit overloads default to milliseconds.
     */
    public static long getDuration(Config config, String path, TimeUnit unit, Logger log) {
        if (!isValid(config, path, log))
            return 0;

        try {
            return config.getDuration(path, unit);
        } catch (ConfigException.Missing | ConfigException.WrongType e) {
            // Logged with the long message. A failure and a genuine zero duration both come back
            // as 0.
            if (log != null)
                log.error(String.format(ErrorMessages.CONFIG_LONG, path));

            return 0;
        }
    }

    /**
     * Searches for the given path and returns its integer if it exists. Returns 0
     * if it does not exist or is the wrong type.
     *
     * @param config config
     * @param path   search path
     */
    public static int getInt(Config config, String path) {
        return getInt(config, path, null);
    }

    public static int getInt(Config config, String path, Logger log) {
        if (!isValid(config, path, log))
            return 0;

        try {
            return config.getInt(path);
        } catch (ConfigException.Missing | ConfigException.WrongType e) {
            if (log != null)
                log.error(String.format(ErrorMessages.CONFIG_INT, path));

            return 0;
        }
    }

    /**
     * Searches for the given path and returns its long if it exists. Returns 0 if
     * it does not exist or is the wrong type.
     *
     * @param config config
     * @param path   search path
     */
    public static long getLong(Config config, String path) {
        return getLong(config, path, null);
    }

    public static long getLong(Config config, String path, Logger log) {
        if (!isValid(config, path, log))
            return 0;

        try {
            return config.getLong(path);
        } catch (ConfigException.Missing | ConfigException.WrongType e) {
            if (log != null)
                log.error(String.format(ErrorMessages.CONFIG_LONG, path));

            return 0;
        }
    }

    /**
     * Searches for the given path and returns its value if it exists. Returns ""
     * if it does not exist or is the wrong type.
     *
     * @param config config
     * @param path   search path
     */
    public static String getString(Config config, String path) {
        return getString(config, path, "", null);
    }

    public static String getString(Config config, String path, String defaultValue) {
        return getString(config, path, defaultValue, null);
    }

    public static String getString(Config config, String path, Supplier<String> defaultValue) {
        return getString(config, path, defaultValue, null);
    }

    public static String getString(Config config, String path, Logger log) {
        return getString(config, path, "", log);
    }

    /**
     * The plain default is wrapped in a supplier, so only the supplier overload carries the logic.
     */
    public static String getString(Config config, String path, String defaultValue, Logger log) {
        return getString(config, path, () -> defaultValue, log);
    }

    /**
     * The default supplier is only called when no value is returned. The invalid-argument path
     * does not log the default.
     */
    public static String getString(Config config, String path, Supplier<String> defaultValue, Logger log) {
        if (!isValid(config, path, log))
            return defaultValue.get();

        try {
            return config.getString(path);
        } catch (ConfigException.Missing | ConfigException.WrongType e) {
            String defaultVal = defaultValue.get();

            // This logs at debug level, unlike the other getters, which log at error level. The
            // wrong-type case also uses the "does not exist" message.
            if (log != null)
                log.debug(String.format(ErrorMessages.CONFIG_STRING_MISSING, path, defaultVal));

            return defaultVal;
        }
    }

    /**
     * Returns null when the value is missing, wrong type, or when config or path is null.
     */
    public static String getStringOrNull(Config config, String path, Logger log) {
        return getString(config, path, (String)null, log);
    }

    /**
     * Searches for the given path and returns its list of values, or an empty list
     * if value doesn't exist.
     *
     * @param config config
     * @param path   search path
     */
    public static List<String> getStringList(Config config, String path) {
        return getStringList(config, path, null);
    }

    public static List<String> getStringList(Config config, String path, Logger log) {
        if (!isValid(config, path, log))
            return new ArrayList<>();

        try {
            return config.getStringList(path);
        } catch (ConfigException.Missing | ConfigException.WrongType e) {
            if (log != null)
                log.error(String.format(ErrorMessages.CONFIG_STRING_LIST, path));

            return new ArrayList<>();
        }
    }

    /**
     * Returns set of distinct values for the given path.
     */
    public static Set<String> getStringListDistinct(Config config, String path) {
        return getStringListDistinct(config, path, null);
    }

    /**
     * Duplicates and order are dropped. For example, [b, a, b] becomes {a, b} in unspecified
     * order.
     */
    public static Set<String> getStringListDistinct(Config config, String path, Logger log) {
        List<String> values = getStringList(config, path, log);

        Set<String> distinctVals = new HashSet<>();
        for (String value : values) {
            distinctVals.add(value);
        }

        return distinctVals;
    }

    public static Map<String, String> getStringMap(Config config, String path) {
        return getStringMap(config, path, null);
    }

    public static Map<String, String> getStringMap(Config config, String path, Logger log) {
        Map<String, String> tagMap = new HashMap<>();

        Config tagConfig = getConfig(config, path, log);

        if (tagConfig != null) {
            // entrySet lists leaf paths, so a nested entry "x.y" becomes the key "x.y". Its value
            // is then read back with getString using that path.
            for (Map.Entry<String, ConfigValue> e : tagConfig.entrySet()) {
                String key = e.getKey();
                tagMap.put(key, getString(tagConfig, key, log));
            }
        }

        return tagMap;
    }


    /**
     * Parses the value for the given path and returns the corresponding TimeUnit. 
     * If the configuration isn't valid or the value is not a recognized option the 
     * default value TimeUnit.NANOSECONDS is returned
     *
     * @param config config
     * @param path   search path
     */
    public static TimeUnit getTimeUnit(Config config, String path){
        // Matching ignores case. Unknown values, a missing path and a null config all return
        // NANOSECONDS.
        TimeUnit res = TimeUnit.NANOSECONDS;

        try {
            // "m" means minutes here, not milliseconds.
            String value = config.getString(path).toLowerCase();
            if ( value.equals("ns") || value.equals("nanos") || value.equals("nanoseconds")){
                res = TimeUnit.NANOSECONDS;
            } else if ( value.equals("us") || value.equals("micros") || value.equals("microseconds")){
                    res = TimeUnit.MICROSECONDS;
            } else if ( value.equals("ms") || value.equals("millis") || value.equals("milliseconds")){
                    res = TimeUnit.MILLISECONDS;
            } else if ( value.equals("s") || value.equals("seconds")){
                    res = TimeUnit.SECONDS;
            } else if ( value.equals("m") || value.equals("minutes")){
                    res = TimeUnit.MINUTES;
            } else if ( value.equals("h") || value.equals("hours")){
                    res = TimeUnit.HOURS;
            } else if ( value.equals("d") || value.equals("days")){
                    res = TimeUnit.DAYS;
            }
        } catch (Exception e){
            //Return default
        }

        return res;
    }


    /**
     * Determines if root config/path is valid and logs any problems if log is not
     * null.
     *
     * @param config root config
     * @param path   search path
     * @param log    logger
     * @return true if valid, false if invalid.
     */
    private static boolean isValid(Config config, String path, Logger log) {
        if (config == null) {
            if (log != null)
                log.error(ErrorMessages.CONFIG_NULL);

            return false;
        }

        if (path == null) {
            if (log != null)
                log.error(ErrorMessages.CONFIG_PATH_NULL);

            return false;
        }

        return true;
    }

    /**
     * Searches downwards through the scope for the given item.
     *
     * @param config config
     * @param scope  scope to search in
     * @param key    key to search for along the scope
     */
    public static Optional<String> scopedKey(Config config, String scope, String key) {
        // An empty key never matches, even if the scope has paths.
        if (key.isEmpty()) {
            return Optional.empty();
        } else {
            // Tries the innermost scope first and works outward, ending with the bare key. For
            // example, scope "a.b" with key "k" tries a.b.k, then a.k, then k, and the first path
            // present wins. This assumes descendingRange includes both ends.
            List<String> keyPath = ConfigUtil.splitPath(key);
            List<String> scopePath = scope.isEmpty() ? Collections.emptyList() : ConfigUtil.splitPath(scope);
            return Streams.descendingRange(scopePath.size(), 0)
                    .map(i -> scopePath.subList(0, i))
                    .map(scopePrefix -> ConfigUtil.joinPath(Lists.concat(scopePrefix, keyPath)))
                    .filter(config::hasPath)
                    .findFirst();
        }

    }


    /**
     * Looks up the key in the scope. Its string value names a section, which is then scoped and
     * built with createInstanceFromSection. Any failure gives an empty result; the logger must not
     * be null.
     */
    public static <T> Optional<T> createInstanceFromKey(String instanceName, Config config, String scope,
                                                        String key, String checkKey,
                                                        ClassLoader classLoader, Logger log,
                                                        Function<String, List<Pair<Class<?>, Object>>> constructionArgs) {
        try {
            return scopedKey(config, scope, key)
                    .map(rawPath -> {
                        String sectionKey = config.getString(rawPath);
                        return Configuration.<T>createInstanceFromSection(instanceName, config, scope, sectionKey, checkKey, classLoader, log, constructionArgs);
                    })
                    .orElseGet(() -> {
                        log.debug(String.format("Could not create %s because [%s] does not exist in config", instanceName, key));
                        return Optional.empty();
                    });
        } catch (Exception e) {
            log.warn(String.format("Could not create %s using config from [%s] due to: %s", instanceName, key, e));
        }
        return Optional.empty();
    }


    /**
     * Like createInstanceFromKey, but the key holds a list of section names. Sections that fail
     * are skipped, and the order of those that succeed is kept.
     */
    public static <T> List<T> createInstancesFromKey(String instanceName, Config config, String scope,
                                                     String key, String checkKey,
                                                     ClassLoader classLoader, Logger log,
                                                     Function<String, List<Pair<Class<?>, Object>>> constructionArgs) {
        try {
            return scopedKey(config, scope, key)
                    .map(rawPath -> {
                        List<String> sectionKeys = config.getStringList(rawPath);
                        return sectionKeys.stream().flatMap(sectionKey -> {
                            return Streams.maybe(Configuration.<T>createInstanceFromSection(instanceName, config, scope, sectionKey, checkKey, classLoader, log, constructionArgs));
                        }).collect(Collectors.toList());
                    })
                    .orElseGet(() -> {
                        log.debug(String.format("Could not create %s objects because [%s] does not exist in config", instanceName, key));
                        return Collections.emptyList();
                    });
        } catch (Exception e) {
            log.warn(String.format("Could not create %s objects using config from [%s] due to: %s", instanceName, key, e));
        }

        return Collections.emptyList();
    }

    /**
     * Like createInstancesFromKey, but each section gets construction arguments chosen by its
     * position in the list. Skipped sections still use up their index.
     */
    public static <T> List<T> createInstancesFromKeyWithIndex(String instanceName, Config config, String scope,
                                                              String key, String checkKey,
                                                              ClassLoader classLoader, Logger log,
                                                              IntFunction<Function<String, List<Pair<Class<?>, Object>>>> constructionArgs) {
        try {
            return scopedKey(config, scope, key)
                    .map(rawPath -> {
                        List<String> sectionKeys = config.getStringList(rawPath);
                        List<T> result = new ArrayList<>(sectionKeys.size());
                        for (int index = 0; index < sectionKeys.size(); index++) {
                            Optional<T> instance = createInstanceFromSection(instanceName, config, scope, sectionKeys.get(index), checkKey, classLoader, log,
                                    constructionArgs.apply(index));
                            if (instance.isPresent()) {
                                result.add(instance.get());
                            }
                        }
                        return result;
                    })
                    .orElseGet(() -> {
                        log.debug(String.format("Could not create %s objects because [%s] does not exist in config", instanceName, key));
                        return Collections.emptyList();
                    });
        } catch (Exception e) {
            log.warn(String.format("Could not create %s objects using config from [%s] due to: %s", instanceName, key, e));
        }

        return Collections.emptyList();
    }

    /**
     * The section key is scoped in the same way as other keys. Sections are active by default
     * unless "enabled" is false.
     */
    public static <T> Optional<T> createInstanceFromSection(String instanceName, Config config, String scope,
                                                            String sectionKey, String checkKey,
                                                            ClassLoader classLoader, Logger log,
                                                            Function<String,List<Pair<Class<?>, Object>>> constructionArgs) {
        try {
            return scopedKey(config, scope, sectionKey)
                    .map(fullSectionKey -> {
                        Config sectionConfig = config.getConfig(fullSectionKey);

                        //Check if enabled in config
                        boolean isActive = true;
                        if (sectionConfig.hasPath(Keys.ENABLED)) {
                            isActive = sectionConfig.getBoolean(Keys.ENABLED);
                        }

                        if (!isActive) {
                            log.info(String.format("%s creation is disabled in config for [%s]", instanceName, fullSectionKey));
                            return Optional.<T>empty();
                        }

                        // With debug on, the section config is logged, along with messages from
                        // the reflective construction.
                        boolean isDebug = sectionConfig.hasPath(Keys.DEBUG) && sectionConfig.getBoolean(Keys.DEBUG);

                        if (isDebug) {
                            log.info(String.format("Creating %s [%s] with this config: ", instanceName, fullSectionKey) + sectionConfig.root().render());
                        }

                        // checkKey must exist in the section, or the exception is caught below and
                        // the result is empty. The construction arguments are built from the fully
                        // scoped section path.
                        Optional<T> instance = Reflective.createFirstInstance(sectionConfig.getString(checkKey), classLoader, constructionArgs.apply(fullSectionKey), message -> {
                            if (isDebug) {
                                log.debug(message);
                            }
                        });
                        if (!instance.isPresent()) {
                            log.warn(String.format("Could not create %s [%s]", instanceName, fullSectionKey));
                        } else {
                            log.info(String.format("Created %s [%s]", instanceName, fullSectionKey));
                        }
                        return instance;
                    })
                    .orElseGet(() -> {
                        log.warn(String.format("Could not create %s because [%s] does not exist in config. Is there a missing module dependency?", instanceName, sectionKey));
                        return Optional.empty();
                    });
        } catch(Exception e) {
            log.warn(String.format("Could not create %s using config from [%s] due to: %s", instanceName, sectionKey, e));
        }

        return Optional.empty();
    }
}
