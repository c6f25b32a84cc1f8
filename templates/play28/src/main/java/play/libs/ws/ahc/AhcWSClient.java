/*
 * Abstract WSClient around a StandaloneAhcWSClient; getInstrumentation reads that client's
 * instrumentation field, which stays null until clientCreated finds an enabled one.
 */
package play.libs.ws.ahc;

import cinnamon.instrument.play.ws.PlayWSInstrumentation;

import play.libs.ws.WSClient;

public abstract class AhcWSClient implements WSClient {
     private final StandaloneAhcWSClient client;

     public AhcWSClient( StandaloneAhcWSClient client ) {
         this.client = client;
     }

     public PlayWSInstrumentation getInstrumentation() {
         return client.cnmInstrumentation;
     }
}
