// Stand-in for the config library's exceptions (stubs/): only the kinds that the callers catch.
package com.typesafe.config;

public class ConfigException extends RuntimeException {
    protected ConfigException(String message) {
        super(message);
    }

    /** No value at the path. */
    public static class Missing extends ConfigException {
        public Missing(String path) {
            super("No configuration setting found for key '" + path + "'");
        }
    }

    /** A value at the path that is not of the asked type. */
    public static class WrongType extends ConfigException {
        public WrongType(String path, String expected, Object actual) {
            super(path + " has type " + (actual == null ? "null" : actual.getClass().getSimpleName())
                    + " rather than " + expected);
        }
    }

    /** A value of the right type that cannot be read, such as a malformed duration. */
    public static class BadValue extends ConfigException {
        public BadValue(String path, String message) {
            super("Invalid value at '" + path + "': " + message);
        }
    }
}
