/*
 * Registers transformations for two Play WS client classes. On StandaloneAhcWSClient, the chained
 * steps add the listed classes, add the items cnmInstrumentation, clientContext and _closed,
 * insert clientCreated initialization for the AsyncHttpClient and Materializer types, replace
 * execute(Request) returning CompletionStage, and wrap close()V. On AhcWSClient, only
 * getInstrumentation(), returning PlayWSInstrumentation, is added.
 */
package cinnamon.agent.play.libs.ws.ahc;

import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.play.PlayInstrumenterData;

import java.util.Collections;

/**
 * Instruments the Play WS client: the standalone client finds the actor system's instrumentation
 * when it is created, reports each request and its response through it, and reports its close;
 * AhcWSClient gets the module's check method, which hands out that instrumentation.
 */
public class AhcWSClientInstrumenter {
    /**
     * Internal names with slashes, as bytecode uses them.
     */
    private static final String STANDALONE_AHC_WS_CLIENT = "play/libs/ws/ahc/StandaloneAhcWSClient";
    private static final String AHC_WS_CLIENT = "play/libs/ws/ahc/AhcWSClient";
    /**
     * Package prefix of the async-http-client classes shaded inside Play; it is joined with simple
     * names, so AHC + "Request" gives "play/shaded/ahc/org/asynchttpclient/Request".
     */
    private static final String AHC = "play/shaded/ahc/org/asynchttpclient/";

    /**
     * The steps are joined with andThen, so they apply to the standalone client in the order
     * written.
     */
    public static final TransformerAdder<PlayInstrumenterData> instance = (builder, data) -> builder
            .transform(STANDALONE_AHC_WS_CLIENT,
                    // in the order they can be defined: a class after the types it extends
                    Helpers.addClasses(data,
                            "cinnamon/instrument/play/ws/PlayWSInstrumentation",
                            "cinnamon/instrument/play/ws/PlayWSInstrumentation$Forwarding",
                            "cinnamon/instrument/play/ws/HttpRequest",
                            "cinnamon/instrument/play/ws/HttpResponse",
                            "cinnamon/instrument/play/ws/Uri",
                            "play/libs/ws/ahc/common/InstrumentedAhcWSClient",
                            "play/libs/ws/ahc/impl/AsyncCompletionHandlerImpl",
                            "play/libs/ws/ahc/impl/HttpRequestImpl",
                            "play/libs/ws/ahc/impl/HttpResponseImpl",
                            "play/libs/ws/ahc/impl/UriImpl",
                            "play/instrument/ClientContext$",
                            "play/instrument/ClientContext$$anon$1",
                            "play/instrument/ClientContext")
                            .andThen(new ItemAddingTransformer(data,
                                    NameAndAccess.convert("cnmInstrumentation", "clientContext", "_closed"),
                                    Collections.emptyList(), STANDALONE_AHC_WS_CLIENT))
                            .andThen(Helpers.insertInitialization(data, STANDALONE_AHC_WS_CLIENT,
                                    Helpers.objectTypes(AHC + "AsyncHttpClient", "akka/stream/Materializer"),
                                    "clientCreated"))
                            .andThen(Helpers.replaceMethod(data,
                                    Helpers.method("execute", Helpers.objectType(AHC + "Request"), "Ljava/util/concurrent/CompletionStage;")))
                            .andThen(Helpers.wrapMethod(data, "close()V")))
            .transform(AHC_WS_CLIENT,
                    Helpers.addMethod(data, AHC_WS_CLIENT,
                            "getInstrumentation()Lcinnamon/instrument/play/ws/PlayWSInstrumentation;"));
}
