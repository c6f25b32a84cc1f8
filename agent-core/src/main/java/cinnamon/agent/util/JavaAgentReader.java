package cinnamon.agent.util;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the paths of the Java Agents given on the JVM command line,
 * without their options.
 */
public class JavaAgentReader {

    private final static String JAVAAGENT_ARG_PREFIX = "-javaagent:";

    /**
     * Returns the agent paths in command-line order. A JVM with no -javaagent arguments gives an
     * empty list.
     */
    public static List<String> getJavaAgents() {
        return ManagementFactory.getRuntimeMXBean().getInputArguments().stream().flatMap(arg -> {
            // Only consider arg if it is a javaagent
            if (arg.startsWith(JAVAAGENT_ARG_PREFIX)) {

                String path = arg.substring(JAVAAGENT_ARG_PREFIX.length());

                // Options start at the first '='. For example, "-javaagent:a.jar=x=y" yields
                // "a.jar".
                int indexOfEquals = path.indexOf("=");

                // The check is "> 0" rather than ">= 0", so a path that begins with '=' is left
                // exactly as it is.
                if (indexOfEquals > 0) {
                    // Agent has options, strip them off
                    path = path.substring(0,indexOfEquals);
                }

                return Stream.of(path);
            }
            else {
                return Stream.empty();
            }
        }).collect(Collectors.toList());
    }

}
