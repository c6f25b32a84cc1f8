package cinnamon.agent.akka.http;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter.AkkaHttpInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/** Instruments the HTTP/2 classes */
public class Http2Instrumenter {

    private static final String TELEMETRY_SPI_IMPL_OBJ = "akka/http/impl/engine/http2/TelemetrySpi$";
    private static final String TELEMETRY_SPI_IMPL = "akka/http/impl/engine/http2/TelemetrySpiImpl";
    private static final String CLIENT_TELEMETRY_BIDI = "akka/http/impl/engine/http2/ClientTelemetryBidi";

    /** Adds the telemetry SPI implementation and the client telemetry classes when TelemetrySpi$ is loaded,
     *  for Akka HTTP 10.2.3 and later. */
    public final static TransformerAdder<AkkaHttpInstrumenterData> instance = (builder, data) -> {
        // Before 10.2.3 the builder is returned unchanged, so no HTTP/2 classes are added.
        if(data.getVersion().isAtLeast(AkkaHttpVersions.AKKA_HTTP_1023_VERSION)){
            // Loading TelemetrySpi$ triggers adding the implementation class and every class whose
            // name starts with ClientTelemetryBidi, including nested and anonymous ones.
            return builder.transform(TELEMETRY_SPI_IMPL_OBJ, Helpers.addClasses(data, TELEMETRY_SPI_IMPL)
                    .andThen(Helpers.addClasses(data, data.getClassesStartingWith(CLIENT_TELEMETRY_BIDI))));
        } else {
            return builder;
        }

    };
}
