package cinnamon.instrument.play.ws;

/**
 * The URI of a client request.
 */
public interface Uri {
    String getHost();

    int getPort();

    String getPath();
}
