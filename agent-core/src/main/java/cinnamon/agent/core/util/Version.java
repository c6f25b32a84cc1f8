package cinnamon.agent.core.util;

import java.util.Arrays;

/**
 * A comparable version object, to check against minimum version restrictions.
 */
public class Version implements Comparable<Version> {
    /**
     * 0.0.0 with an empty rest, the lowest version.
     */
    public static final Version ZERO = new Version("0.0.0");

    private final int[] numbers = {0, 0, 0};
    private final String original;
    private final String rest;

    public Version(String version) {
        this(version, "[.+-]");
    }

    /**
     * Fills up to three numbers; missing parts stay 0. A non-numeric part sets its slot and every
     * later slot to Integer.MAX_VALUE, because partIndex no longer advances. For example "2.5-RC1"
     * gives 2.5.MAX with rest "RC1".
     */
    public Version(String version, String splitPattern) {
        this.original = version;
        String parts[] = version.split(splitPattern);
        int partIndex = 0;

        for (int numberIndex = 0; numberIndex < 3; numberIndex++) {
            if (partIndex < parts.length) {
                try {
                    numbers[numberIndex] = Integer.parseInt(parts[partIndex]);
                    partIndex++;
                } catch (NumberFormatException e) {
                    // A non-numeric part counts as the highest possible number and stays in the rest.
                    numbers[numberIndex] = Integer.MAX_VALUE;
                }
            }
        }

        // nothing to do anymore? Use an empty string as default.
        rest = partIndex >= parts.length ? "" : String.join("-", Arrays.asList(Arrays.copyOfRange(parts, partIndex, parts.length)));
    }

    /**
     * Strips a leading "1." so "1.8.0_292" parses as 8.0.292, while "11.0.2" stays 11.0.2.
     */
    public static Version ofJava(String version) {
        String subject = version.startsWith("1.") ? version.substring(2) : version;
        return new Version(subject, "[._+-]");
    }

    /**
     * Mixes the same fields compareTo uses, so versions equal by compareTo hash alike.
     */
    @Override
    public int hashCode() {
        int result = 0;
        for (int i = 0; i < 3; i++) {
            result = (result + numbers[i]) * -1640532531;
        }
        if (!rest.isEmpty()) {
            result = (result + rest.hashCode()) * -1640532531;
        }
        return java.lang.Integer.reverseBytes(result) * -1640532531;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality ignores the original string: "1.2" equals "1.2.0".
        return obj != null && obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int compareTo(Version o) {
        for (int i = 0; i < 3; i++) {
            // Subtraction can overflow against Integer.MAX_VALUE slots when the other number is
            // negative; parsed parts may carry a minus sign under a custom split pattern.
            int result = numbers[i] - o.numbers[i];
            if (result != 0) {
                return result;
            }
        }
        return rest.compareTo(o.rest);
    }

    @Override
    public String toString() {
        return original;
    }

    /**
     * Checks if this version has the same version (in major, minor and build parts),
     * or is greater than the given version.
     * The other object shouldn't use a "rest" part, if so an {@link IllegalArgumentException} will be thrown.
     *
     * @param other The other version, which parts have no "rest" part (i.e. 5.4.3 is a candidate).
     * @return  <code>true</code> if this version has at least the same or a greater version than the other one, <code>false</code> otherwise.
     */
    public boolean isAtLeast(Version other) {
        // A rest on the lower bound has no defined ordering here, so it is rejected outright.
        if (!other.rest.isEmpty()) {
            throw new IllegalArgumentException("Can't compare against non-final version: " + other);
        }
        return isAtLeast(other.numbers[0], other.numbers[1], other.numbers[2]);
    }

    /**
     * Same as {@link #isAtLeast(Version)}, taking the three major, minor and patch numbers.
     *
     * In case this Version object has a "rest" part other than "SNAPSHOT", it'll also be considered as OK,
     * if its patch number is one below the given patch number.
     *
     * @param major The major version number to compare against.
     * @param minor The minor version number to compare against.
     * @param patch The patch version number to compare against.
     * @return  <code>true</code> if this version is at least this major, minor and patch version, <code>false</code> otherwise.
     */
    public boolean isAtLeast(int major, int minor, int patch) {
        // For example "1.4.2-RC1" passes isAtLeast(1, 4, 3), but "1.4.2-SNAPSHOT" does not.
        boolean atLeastRelease = !rest.isEmpty() && !rest.equals("SNAPSHOT");
        return numbers[0] > major ||
                numbers[0] == major && numbers[1] > minor ||
                numbers[0] == major && numbers[1] == minor && numbers[2] >= patch ||
                // allow a non-SNAPSHOT suffixed version of the previous patch
                numbers[0] == major && numbers[1] == minor && numbers[2] == (patch - 1) && atLeastRelease;
    }
}
