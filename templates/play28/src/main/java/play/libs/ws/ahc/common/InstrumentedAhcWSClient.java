/*
 * Finds the PlayWSInstrumentation for a materializer by unwrapping sub-fusing materializers to
 * their delegate and reading the value cached on the actor system. On first use it creates one
 * from the class names under play.ws.instrumentations and stores it on the system, so all clients
 * on that system share it. A disabled or missing instrumentation comes back as null.
 */
package play.libs.ws.ahc.common;

import akka.actor.ExtendedActorSystem;
import akka.stream.ActorMaterializer;
import akka.stream.Materializer;
import akka.stream.impl.SubFusingActorMaterializerImpl;

import cinnamon.instrument.play.ws.PlayWSInstrumentation;

import com.typesafe.config.Config;

import java.util.List;

public class InstrumentedAhcWSClient {
    public InstrumentedAhcWSClient() { }

    public static final PlayWSInstrumentation findInstrumentation(Materializer mat) {
        PlayWSInstrumentation wsInst = null;
        if (mat instanceof SubFusingActorMaterializerImpl) {
            SubFusingActorMaterializerImpl subFusingMaterializer = (SubFusingActorMaterializerImpl) mat;
            // Recursive, since the delegate may itself be a sub-fusing materializer; a
            // materializer of any other type leaves wsInst null.
            return findInstrumentation(subFusingMaterializer.delegate());
        } else if (mat instanceof ActorMaterializer) {
            ActorMaterializer amat = (ActorMaterializer) mat;
            ExtendedActorSystem eas = (ExtendedActorSystem) amat.system();
            wsInst = (PlayWSInstrumentation) eas.playWSInstrumentation();
            if (wsInst == null) {
                Config conf = eas.settings().config();
                if (conf.hasPath("play.ws.instrumentations")) {
                    List<String> cnmClassNames = conf.getStringList("play.ws.instrumentations");
                    // Checked again under the system's lock, so that concurrent first callers
                    // create and store only one instance.
                    synchronized (eas) {
                        PlayWSInstrumentation stored = (PlayWSInstrumentation) eas.playWSInstrumentation();
                        if (stored == null) {
                            wsInst = PlayWSInstrumentation.create(cnmClassNames, eas);
                            eas.playWSInstrumentation_$eq(wsInst);
                        } else {
                            wsInst = stored;
                        }
                    }
                }
            }
        }

        if (wsInst != null && !wsInst.isEnabled()) {
            wsInst = null;
        }
        return wsInst;
    }

}
