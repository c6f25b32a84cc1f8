/*
 * Pairs a Config with its dotted path from the root, so nested lookups can build full paths. For
 * example, subPath("c") on path "a.b" gives "a.b.c". The config may be null when
 * Configuration.getConfig found nothing.
 */
package cinnamon.shaded.config;

import cinnamon.shaded.typesafe.config.Config;

/**
 * A config object with additional information about its location in the parent config.
 */
public final class ExtendedConfig {

    private final String path;
    private final Config config;

    protected static ExtendedConfig fromConfig(Config config, String path){
        return new ExtendedConfig(path, config);
    }

    private ExtendedConfig(String path, Config config){
        this.path = path;
        this.config = config;
    }

    public String getPath(){
        return path;
    }

    public Config getConfig(){
        return config;
    }

    public String subPath(String s){
        return path + "." + s;
    }
}
