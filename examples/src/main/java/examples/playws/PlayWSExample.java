/*
 * Runs a local HTTP server on a system-chosen port whose handler echoes the X-Instrumented request
 * header in the body. It then builds an AhcWSClient in an actor system whose config holds the
 * instrumentation class list from the arguments. Two named GET requests go to the server, and a
 * third goes to a port that was opened and closed again so the connection fails. The client is
 * then closed twice before the server stops. The response bodies show whether a header arrived:
 * X-Instrumented=null when none did.
 */
package examples.playws;

import akka.actor.ActorSystem;
import akka.stream.ActorMaterializer;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.ConfigFactory;
import play.instrument.ClientContext;
import play.libs.ws.StandaloneWSResponse;
import play.libs.ws.ahc.AhcWSClient;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Play WS client, in an actor system whose config names the instrumentation classes (the
 * arguments; PrintingInstrumentation by default, none with "none"), sends two requests to a local
 * server that echoes the instrumentation's header, one to a closed port, and closes twice.
 */
public class PlayWSExample {
    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back after start to build
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getFirst returns null for an absent header, so an unchanged request gives the body
            // X-Instrumented=null.
            byte[] body = ("X-Instrumented=" + exchange.getRequestHeaders().getFirst("X-Instrumented"))
                    .getBytes(StandardCharsets.UTF_8);
            // The exact length is sent before the body, so the response has a fixed length rather
            // than chunks.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        List<String> instrumentations = args.length == 0
                ? List.of("examples.playws.PrintingInstrumentation") : Arrays.asList(args);
        Map<String, Object> config = new HashMap<>();
        // Only the exact list ["none"] leaves the key unset.
        if (!instrumentations.equals(List.of("none"))) {
            config.put("play.ws.instrumentations", instrumentations);
        }
        ActorSystem system = ActorSystem.apply("example", ConfigFactory.parseMap(config));
        AhcWSClient client = AhcWSClient.create(ActorMaterializer.create(system));

        for (String name : List.of("first", "second")) {
            try {
                // Without the instrumentation type, ClientContext cannot be loaded and the request
                // is sent without a name.
                ClientContext.setRequestName(name);
            } catch (NoClassDefFoundError e) {
                System.out.println("no request name: the client is not instrumented");
            }
            // Blocking on each future makes the responses print in request order.
            StandaloneWSResponse response = client.url(base + "/" + name).get().toCompletableFuture().get();
            System.out.println("response " + name + ": " + response.getStatus() + " " + response.getBody());
        }

        int closedPort;
        // Binding to port 0 and closing the socket at once leaves a port number that nothing
        // listens on at that moment.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        try {
            client.url("http://127.0.0.1:" + closedPort + "/closed").get().toCompletableFuture().get();
        } catch (Exception e) {
            // CompletableFuture.get wraps the failure in an ExecutionException, so the cause
            // carries the connection error's type.
            System.out.println("request to a closed port failed: " + e.getCause().getClass().getSimpleName());
        }

        // Closed twice on purpose, to show what a repeated close does.
        client.close();
        client.close();
        server.stop(0);
        System.out.println("done");
    }
}
