/*
 * Builds transformations for three Akka HTTP classes. HttpExt gains an instrumentation field and a
 * boolean flag, set by a version-specific init method. Its tcpBind and bind methods are wrapped,
 * bindAndHandle is replaced while the original is kept, calls inside bindAndHandleAsync are
 * retargeted, bindAndHandleAsync is replaced, and HttpContext classes are added. The Http object's
 * prepareAttributes is wrapped. On incoming connections, handleWith is replaced with its original
 * kept, and handleWithAsyncHandler is replaced outright. The version split is a single comparison
 * against 10.2.0, made in several places.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter.AkkaHttpInstrumenterData;
import cinnamon.agent.core.util.CallChangingTransformer;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Arrays;
import java.util.List;

/** Instruments HttpExt, the Http object and incoming connections */
public class HttpExtInstrumenter {

    private static final String HTTP_OBJECT = "akka/http/scaladsl/Http$";
    private static final String HTTP_EXT = "akka/http/scaladsl/HttpExt";

    private static final String HTTP_CONTEXT = "akka/http/instrument/HttpContext";

    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
    private static final String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/akka/http/AkkaHttpInstrumentation;";
    /**
     * Boolean flag field added next to the instrumentation. AkkaHttpInstrumenter's filter passes
     * cnmHasInstrumentation()Z on HttpExt as its check method.
     */
    private static final String HAS_INSTRUMENTATION_FIELD = "cnmHasInstrumentation";
    private static final String BOOLEAN_TYPE = "Z";

    private static final String METHOD_TCP_BIND = "tcpBind(Ljava/lang/String;ILakka/http/scaladsl/settings/ServerSettings;)Lakka/stream/scaladsl/Source;";
    private static final String METHOD_BIND_AND_HANDLE = "bindAndHandle(Lakka/stream/scaladsl/Flow;Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;Lakka/stream/Materializer;)Lscala/concurrent/Future;";
    /**
     * Same descriptor as bindAndHandle but under the Impl name. It is chosen as the call target
     * only for 10.2.0 and later.
     */
    private static final String METHOD_BIND_AND_HANDLE_10_2 = "bindAndHandleImpl(Lakka/stream/scaladsl/Flow;Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;Lakka/stream/Materializer;)Lscala/concurrent/Future;";
    private static final String METHOD_BIND_AND_HANDLE_ASYNC = "bindAndHandleAsync(Lscala/Function1;Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;ILakka/event/LoggingAdapter;Lakka/stream/Materializer;)Lscala/concurrent/Future;";
    private static final String METHOD_PREPARE_ATTRIBUTES = "prepareAttributes(Lakka/http/scaladsl/settings/ServerSettings;Lakka/stream/scaladsl/Tcp$IncomingConnection;)Lakka/stream/Attributes;";

    /**
     * Target class for the handle-method replacements; its two methods are listed just below.
     */
    private static final String HTTP_INCOMING_CONNECTION = "akka/http/scaladsl/Http$IncomingConnection";
    private static final String METHOD_HANDLE_WITH = "handleWith(Lakka/stream/scaladsl/Flow;Lakka/stream/Materializer;)Ljava/lang/Object;";

    private static final String METHOD_HANDLE_WITH_ASYNC_HANDLER = "handleWithAsyncHandler(Lscala/Function1;ILakka/stream/Materializer;)V";

    /** Adds the instrumentation fields to HttpExt and wraps or replaces its bind methods,
     *  the Http object's prepareAttributes and the handle methods of incoming connections. */
    public final static TransformerAdder<AkkaHttpInstrumenterData> instance = (builder, data) -> {

        // Computed once and used only to pick the call target inside bindAndHandleAsync. The init
        // method, bind name and init parameters each use their own helper.
        boolean akkaHttp102 = data.getVersion().isAtLeast(AkkaHttpVersions.AKKA_HTTP_1020_VERSION);
        // The CallChangingTransformer receives bindAndHandleAsync, the version-specific
        // bindAndHandle name and the PREPEND_ORIGINAL form of bindAndHandle. All the HttpExt steps
        // are chained with andThen, so they apply in this order to the same class.
        return builder.transform(HTTP_EXT,
                Helpers.addScalaFinalVars(data, HTTP_EXT, getHttpExtInitParameters(data), getInitMethod(data), INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE, HAS_INSTRUMENTATION_FIELD, BOOLEAN_TYPE)
                .andThen(new MethodWrappingTransformer(data, HTTP_EXT).wrap(METHOD_TCP_BIND).wrap(getBindMethodDescription(data)))
                .andThen(Helpers.replaceMethodAndKeepOriginal(data, METHOD_BIND_AND_HANDLE))
                        .andThen(new CallChangingTransformer(METHOD_BIND_AND_HANDLE_ASYNC, akkaHttp102 ? METHOD_BIND_AND_HANDLE_10_2 : METHOD_BIND_AND_HANDLE, Helpers.PREPEND_ORIGINAL.transform(METHOD_BIND_AND_HANDLE)))
                        .andThen(Helpers.replaceMethodAndKeepOriginal(data, METHOD_BIND_AND_HANDLE_ASYNC))
                        .andThen(addHttpContextClasses(data)))
                .transform(HTTP_OBJECT, new MethodWrappingTransformer(data, HTTP_OBJECT).wrap(METHOD_PREPARE_ATTRIBUTES))
                .transform(HTTP_INCOMING_CONNECTION,
                        Helpers.replaceMethodAndKeepOriginal(data, METHOD_HANDLE_WITH)
                        .andThen(Helpers.replaceMethod(data, METHOD_HANDLE_WITH_ASYNC_HANDLER))
                );
    };

    /** Adds the HttpContext classes, which depend on GraphStageLogic */
    public static ClassAddingTransformer addHttpContextClasses(final ClassBytesLoader loader){
        // Collects every class name from the loader that starts with the HttpContext prefix, so
        // inner and companion classes are included.
        List<String> httpContextClasses       = loader.getClassesStartingWith(HTTP_CONTEXT);
        // GraphStageLogic is handed to the ClassAddingTransformer as a second list next to the
        // added classes, one fixed-size entry.
        List<String> streamGraphStageClasses  = Arrays.asList("akka/stream/stage/GraphStageLogic");
        return new ClassAddingTransformer(loader, httpContextClasses, streamGraphStageClasses);
    }

    /**
     * Returns the init method name for addScalaFinalVars. For example, 10.2.3 gives
     * cnmInitializeInstrumentation_10_2_0()V and 10.1.9 gives cnmInitializeInstrumentation()V.
     */
    public static String getInitMethod(AkkaHttpInstrumenterData data){
        if(data.getVersion().isAtLeast(AkkaHttpVersions.AKKA_HTTP_1020_VERSION)){
            return "cnmInitializeInstrumentation_10_2_0()V";
        }else {
            return "cnmInitializeInstrumentation()V";
        }
    }

    /**
     * For 10.2.0 and later the wrapped method is bind; before that it is bindImpl. This is the
     * reverse of the bindAndHandle case, where the newer version uses the Impl name.
     */
    public static String getBindMethodDescription(AkkaHttpInstrumenterData data){
        if (data.getVersion().isAtLeast(AkkaHttpVersions.AKKA_HTTP_1020_VERSION)){
            return "bind(Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;)Lakka/stream/scaladsl/Source;";
        }else {
            return "bindImpl(Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;)Lakka/stream/scaladsl/Source;";
        }
    }

    /**
     * Ignores data and returns the same Config and ExtendedActorSystem descriptor for every
     * version.
     */
    public static String getHttpExtInitParameters(AkkaHttpInstrumenterData data){
        return "Lcom/typesafe/config/Config;Lakka/actor/ExtendedActorSystem;";
    }
}
