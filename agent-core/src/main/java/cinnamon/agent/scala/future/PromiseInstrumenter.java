/*
 * Registers bytecode transformations on the Scala standard library's promise and future classes so
 * that a Scala future instrumentation can observe creation, completion and callbacks. The public
 * instance adder reads the Scala version and picks one of two layouts. Before 2.13 it patches
 * DefaultPromise, CallbackRunnable and the KeptPromise classes; for 2.13.x it patches
 * DefaultPromise and Transformation; later versions get nothing. Each class is changed by a chain
 * of Helpers transformers joined with andThen, and the private helpers build the shared metadata
 * and context-disabled pieces from the string constants.
 */
package cinnamon.agent.scala.future;

import static cinnamon.agent.core.util.Helpers.addClass;
import static cinnamon.agent.core.util.Helpers.addFields;
import static cinnamon.agent.core.util.Helpers.addMethod;
import static cinnamon.agent.core.util.Helpers.addMethods;
import static cinnamon.agent.core.util.Helpers.addScalaAccessorsAndMutators;
import static cinnamon.agent.core.util.Helpers.addScalaFinalVarsNoArgsInit;
import static cinnamon.agent.core.util.Helpers.addScalaVarFieldsAndMethods;
import static cinnamon.agent.core.util.Helpers.addScalaVars;
import static cinnamon.agent.core.util.Helpers.forceClasses;
import static cinnamon.agent.core.util.Helpers.initMethod;
import static cinnamon.agent.core.util.Helpers.insertChainCall;
import static cinnamon.agent.core.util.Helpers.insertInitialization;
import static cinnamon.agent.core.util.Helpers.redirectCall;
import static cinnamon.agent.core.util.Helpers.replaceMethod;
import static cinnamon.agent.core.util.Helpers.replaceMethodAndKeepOriginal;
import static cinnamon.agent.core.util.Helpers.wrapMethods;

import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

/**
 * Holds no instance state; every constant is a JVM internal class name (slashes, with "$" marking
 * a nested class or a Scala object's module class) or a method or field descriptor.
 */
public class PromiseInstrumenter {
  private static final String IMPL_PROMISE = "scala/concurrent/impl/Promise";
  /**
   * The trailing "$" names the module class of the Scala Promise object; the instrumentation
   * fields and the disable-context method are added there, not on the Promise type.
   */
  private static final String IMPL_PROMISE_OBJECT = "scala/concurrent/impl/Promise$";

  /**
   * The KeptPromise names are used only in the pre-2.13 branch, while Transformation is used only
   * in the 2.13 branch.
   */
  private static final String DEFAULT_PROMISE = "scala/concurrent/impl/Promise$DefaultPromise";
  private static final String KEPT_PROMISE = "scala/concurrent/impl/Promise$KeptPromise";
  private static final String KEPT_PROMISE_OBJECT = "scala/concurrent/impl/Promise$KeptPromise$";
  private static final String KEPT_PROMISE_KEPT = "scala/concurrent/impl/Promise$KeptPromise$Kept";
  private static final String KEPT_PROMISE_SUCCESSFUL = "scala/concurrent/impl/Promise$KeptPromise$Successful";
  private static final String KEPT_PROMISE_FAILED = "scala/concurrent/impl/Promise$KeptPromise$Failed";
  private static final String TRANSFORMATION = "scala/concurrent/impl/Promise$Transformation";

  private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
  /**
   * Field descriptors: "L...;" is an object type and "Z" is boolean, so the instrumentation is
   * held as a ScalaFutureInstrumentation reference next to a boolean presence flag.
   */
  private static final String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/scala/future/ScalaFutureInstrumentation;";
  private static final String HAS_INSTRUMENTATION_FIELD = "cnmHasInstrumentation";
  private static final String BOOLEAN_TYPE = "Z";
  /**
   * Name plus descriptor "()V": a no-argument void hook that the pre-2.13 branch passes as the
   * initializer for the two final fields and the 2.13 branch inserts into Promise$ initialization.
   */
  private static final String INITIALIZE_INSTRUMENTATION = "cnmInitializeInstrumentation()V";

  /**
   * Typed as Object, so the promise classes need no compile-time link to the instrumentation's
   * metadata type.
   */
  private static final String METADATA_FIELD = "cnmMetadata";
  private static final String OBJECT_TYPE = "Ljava/lang/Object;";

  private static final String CONTEXT_DISABLED_FIELD = "cnmContextDisabled";
  private static final String CONTEXT_DISABLED_TYPE = "Z";
  /**
   * Takes and returns a Future, so a call to it can sit in the middle of an expression that
   * already yields a Future.
   */
  private static final String DISABLE_CONTEXT_METHOD = "cnmDisableContext(Lscala/concurrent/Future;)Lscala/concurrent/Future;";

  private static final String INITIALIZE_PROMISE = "cnmInitializePromise()V";

  /**
   * The Try, Success and Failure descriptors select resolveTry's signature and the KeptPromise
   * constructors that take a Success or a Failure.
   */
  private static final String TRY_TYPE = "Lscala/util/Try;";
  private static final String SUCCESS_TYPE = "Lscala/util/Success;";
  private static final String FAILURE_TYPE = "Lscala/util/Failure;";
  private static final String TRY_CLASS = "scala/util/Try";
  private static final String RESOLVE_TRY_METHOD = "resolveTry";
  private static final String TRY_COMPLETE_METHOD = "tryComplete(Lscala/util/Try;)Z";
  /**
   * Declared on Try and called on the Try that resolveTry returned, with the promise as its Future
   * argument; it returns a Try, so tryComplete goes on with that value.
   */
  private static final String FUTURE_COMPLETING_METHOD = "cnmFutureCompleting(Lscala/concurrent/Future;)Lscala/util/Try;";
  /**
   * Same shape as the completing hook: a Future in, a Try out.
   */
  private static final String FUTURE_CREATED_AND_COMPLETING_METHOD = "cnmFutureCreatedAndCompleting(Lscala/concurrent/Future;)Lscala/util/Try;";

  private static final String CALLBACK_RUNNABLE = "scala/concurrent/impl/CallbackRunnable";
  private static final String FUTURE_FIELD = "cnmFuture";
  private static final String FUTURE_TYPE = "Lscala/concurrent/Future;";
  private static final String CONTEXT_FIELD = "cnmContext";
  /**
   * The future, context and scheduled-context fields are added together, in this order, to both
   * CallbackRunnable and Transformation.
   */
  private static final String SCHEDULED_CONTEXT_FIELD = "cnmScheduledContext";
  private static final String EXECUTE_WITH_VALUE_METHOD = "executeWithValue(Lscala/util/Try;)V";
  private static final String RUN_METHOD = "run()V";

  private static final String ON_COMPLETE_METHOD = "onComplete(Lscala/Function1;Lscala/concurrent/ExecutionContext;)V";
  private static final String EXECUTION_CONTEXT_TYPE = "Lscala/concurrent/ExecutionContext;";
  private static final String FUNCTION1_TYPE = "Lscala/Function1;";
  /**
   * Concatenates to "Lscala/concurrent/ExecutionContext;Lscala/Function1;", the parameter list
   * that selects the CallbackRunnable constructor which onComplete calls.
   */
  private static final String CALLBACK_RUNNABLE_INIT_TYPES = EXECUTION_CONTEXT_TYPE + FUNCTION1_TYPE;
  /**
   * Returns a CallbackRunnable, the type the matched constructor produced, so the chained result
   * can stand where the new runnable was used.
   */
  private static final String FUTURE_CALLBACK_ADDED_METHOD = "cnmFutureCallbackAdded(Lscala/concurrent/Future;)Lscala/concurrent/impl/CallbackRunnable;";

  private static final String IMPL_FUTURE_OBJECT = "scala/concurrent/impl/Future$";

  private static final String PROMISE_COMPLETING_RUNNABLE = "scala/concurrent/impl/Future$PromiseCompletingRunnable";
  /**
   * Only Transformation gets this extra ExecutionContext field, as a fourth entry in its addFields
   * call.
   */
  private static final String EXECUTOR_FIELD = "cnmExecutor";

  private static final String FUTURE_APPLY_METHOD = "apply(Lscala/Function0;Lscala/concurrent/ExecutionContext;)Lscala/concurrent/Future;";
  private static final String PROMISE_COMPLETING_RUNNABLE_INIT_TYPES = "Lscala/Function0;";
  /**
   * Takes the ExecutionContext and returns the runnable type, so the value left after the
   * constructor keeps the type the surrounding code expects.
   */
  private static final String FUTURE_RUNNABLE_SCHEDULED_METHOD = "cnmFutureRunnableScheduled(Lscala/concurrent/ExecutionContext;)Lscala/concurrent/impl/Future$PromiseCompletingRunnable;";

  private static final String FUTURE_OBJECT = "scala/concurrent/Future$";
  private static final String INSTRUMENTED_FUTURE_OBJECT = "scala/concurrent/InstrumentedFuture$";
  /**
   * Added as a new class in both branches; the pre-2.13 call also passes the KeptPromise$Failed
   * name.
   */
  private static final String INSTRUMENTED_PROMISE_COMPLETER = "scala/concurrent/InstrumentedPromiseCompleter";

  /**
   * The 2.13 branch passes OBJECT_TYPE to insertInitialization with this hook, which takes one
   * Object argument instead of none.
   */
  private static final String INITIALIZE_PROMISE_213 = "cnmInitializePromise(Ljava/lang/Object;)V";
  private static final String SUBMIT_WITH_VALUE_METHOD = "submitWithValue(Lscala/util/Try;)Lscala/concurrent/impl/Promise$Transformation;";

  /**
   * The redirect below matches calls to tryComplete0(Object, Try)Z inside completeWith.
   */
  private static final String TRY_COMPLETE0_METHOD = "tryComplete0(Ljava/lang/Object;Lscala/util/Try;)Z";
  private static final String COMPLETE_WITH_METHOD = "completeWith(Lscala/concurrent/Future;)Lscala/concurrent/impl/Promise$DefaultPromise;";
  /**
   * Loads local slot 1 as the extra argument for the redirected call, which in completeWith is its
   * Future parameter.
   */
  private static final Helpers.VarInsn[] COMPLETE_WITH_ARG = {Helpers.VarInsn.aload(1)};
  /**
   * Its parameters are tryComplete0's (Object, Try) followed by the Future that COMPLETE_WITH_ARG
   * loads, and it keeps tryComplete0's boolean return.
   */
  private static final String CNM_SYNC_COMPLETE_WITH_METHOD = "cnmSyncCompleteWith(Ljava/lang/Object;Lscala/util/Try;Lscala/concurrent/Future;)Z";

  /**
   * Unlike the pre-2.13 hook, this version returns void, because Transformation is not built
   * through a chained constructor call.
   */
  private static final String TRANSFORMATION_FUTURE_CALLBACK_ADDED_METHOD = "cnmFutureCallbackAdded(Lscala/concurrent/Future;)V";

  private static final String CALLBACKS_TYPE = "Lscala/concurrent/impl/Promise$Callbacks;";
  /**
   * Concatenates to dispatchOrAddCallbacks(Object, Promise$Callbacks) returning Promise$Callbacks,
   * the method the 2.13 branch wraps on DefaultPromise.
   */
  private static final String DISPATCH_OR_ADD_CALLBACKS_METHOD = "dispatchOrAddCallbacks(Ljava/lang/Object;" + CALLBACKS_TYPE + ")" + CALLBACKS_TYPE;

  /**
   * Replaced next to apply in the 2.13 branch only.
   */
  private static final String FUTURE_DELEGATE_METHOD = "delegate(Lscala/Function0;Lscala/concurrent/ExecutionContext;)Lscala/concurrent/Future;";

  /**
   * Slot 0 is "this", so inserted chain calls receive the enclosing promise or callback as their
   * argument.
   */
  private static final int[] ALOAD_THIS = {0};

  /**
   * Each transform call returns a new builder that must be reassigned, or the registration is
   * lost. Within a class, the andThen steps run in order, so fields and accessors are added before
   * the code that uses them.
   */
  public static final TransformerAdder<ScalaFutureInstrumenter.ScalaFutureInstrumenterData> instance = (builder, data) -> {
    // Read once; both branches compare it against ScalaVersions constants through compareTo.
    Version scalaVersion = data.getScalaVersion();
    // Scala versions below 2.13 get the CallbackRunnable and KeptPromise layout; 2.13 and later
    // get the Transformation layout. For versions at or above SCALA_2_14 no transformer is added
    // and the builder comes back unchanged.
    if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
      // Pre-2.13 chain: Promise$ gets its final fields with a no-argument initializer, Promise
      // gets only accessors, and DefaultPromise gets the field storage, a constructor hook, the
      // completing chain and the onComplete chain. CallbackRunnable gets three private final
      // fields, the callback-added method, and wrappers around executeWithValue and run.
      builder = builder.transform(
          IMPL_PROMISE_OBJECT,
          addScalaFinalVarsNoArgsInit(
              data,
              IMPL_PROMISE_OBJECT,
              INITIALIZE_INSTRUMENTATION,
              INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE,
              HAS_INSTRUMENTATION_FIELD, BOOLEAN_TYPE
          ).andThen(addMethods(
              data, DISABLE_CONTEXT_METHOD
          ))
      ).transform(
          IMPL_PROMISE,
          addMetadataAccess(data, IMPL_PROMISE).andThen(addContextDisabledAccess(data, IMPL_PROMISE))
      ).transform(
          DEFAULT_PROMISE,
          addMetadataField(data, DEFAULT_PROMISE).andThen(addContextDisabled(data, DEFAULT_PROMISE))
              .andThen(insertInitialization(data, DEFAULT_PROMISE, INITIALIZE_PROMISE))
              .andThen(insertFutureCompletingCall(data, DEFAULT_PROMISE, TRY_COMPLETE_METHOD, RESOLVE_TRY_METHOD, FUTURE_COMPLETING_METHOD))
              .andThen(insertFutureCallbackAddedCall(data, DEFAULT_PROMISE))
      ).transform(
          CALLBACK_RUNNABLE,
          addFields(
              data,
              CALLBACK_RUNNABLE,
              Helpers.Access.PRIVATE_FINAL,
              FUTURE_FIELD, FUTURE_TYPE, CONTEXT_FIELD, OBJECT_TYPE, SCHEDULED_CONTEXT_FIELD, OBJECT_TYPE
          ).andThen(addMethod(data, CALLBACK_RUNNABLE, FUTURE_CALLBACK_ADDED_METHOD))
              .andThen(wrapMethods(data, CALLBACK_RUNNABLE, EXECUTE_WITH_VALUE_METHOD, RUN_METHOD))
      );
      // This check repeats the outer one, so the block always runs whenever the outer pre-2.13
      // branch runs.
      if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
        // Future.apply is replaced by the InstrumentedFuture$ version. The Successful and Failed
        // constructors are replaced with the same signatures and given the metadata and
        // context-disabled fields, and the forceClasses steps tie Successful to Failed, and Failed
        // to Promise and Kept.
        builder = builder.transform(
            FUTURE_OBJECT,
            replaceMethod(data, FUTURE_APPLY_METHOD, INSTRUMENTED_FUTURE_OBJECT, FUTURE_APPLY_METHOD).andThen(
                addClass(data, INSTRUMENTED_PROMISE_COMPLETER, KEPT_PROMISE_FAILED))
        ).transform(
            KEPT_PROMISE_KEPT,
            insertFutureCallbackAddedCall(data, KEPT_PROMISE_KEPT)
        ).transform(
            KEPT_PROMISE_SUCCESSFUL,
            replaceMethod(data, initMethod(SUCCESS_TYPE), KEPT_PROMISE_SUCCESSFUL, initMethod(SUCCESS_TYPE))
                .andThen(addMetadataField(data, KEPT_PROMISE_SUCCESSFUL))
                .andThen(addContextDisabled(data, KEPT_PROMISE_SUCCESSFUL))
                .andThen(forceClasses(data, KEPT_PROMISE_FAILED))
        ).transform(
            KEPT_PROMISE_FAILED,
            replaceMethod(data, initMethod(FAILURE_TYPE), KEPT_PROMISE_FAILED, initMethod(FAILURE_TYPE))
                .andThen(addMetadataField(data, KEPT_PROMISE_FAILED))
                .andThen(addContextDisabled(data, KEPT_PROMISE_FAILED))
                .andThen(forceClasses(data, IMPL_PROMISE, KEPT_PROMISE_KEPT))
        );
      }
    } else {
      // Only 2.13.x matches here; any version from SCALA_2_14 on skips every promise
      // transformation.
      if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
        // 2.13 chain: the Promise$ fields are static final and are filled by the inserted
        // initializer. Future apply and delegate are both replaced, and DefaultPromise wraps
        // dispatchOrAddCallbacks and keeps tryComplete0's original body beside its replacement. In
        // completeWith, the call tryComplete0(Object, Try)Z with slot 1 (the Future) appended
        // becomes cnmSyncCompleteWith(Object, Try, Future)Z.
        builder = builder.transform(
            IMPL_PROMISE_OBJECT,
            addScalaVarFieldsAndMethods(
                data,
                IMPL_PROMISE_OBJECT,
                true,
                Helpers.Access.PRIVATE_STATIC_FINAL,
                INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE,
                HAS_INSTRUMENTATION_FIELD, BOOLEAN_TYPE
            ).andThen(
                insertInitialization(data, IMPL_PROMISE_OBJECT, INITIALIZE_INSTRUMENTATION)
            ).andThen(addMethods(
                data, DISABLE_CONTEXT_METHOD
            ))
        ).transform(
            FUTURE_OBJECT,
            replaceMethod(data, FUTURE_APPLY_METHOD, INSTRUMENTED_FUTURE_OBJECT, FUTURE_APPLY_METHOD)
                .andThen(replaceMethod(data, FUTURE_DELEGATE_METHOD, INSTRUMENTED_FUTURE_OBJECT, FUTURE_DELEGATE_METHOD))
                .andThen(addClass(data, INSTRUMENTED_PROMISE_COMPLETER))
        ).transform(
            DEFAULT_PROMISE,
            addMetadataField(data, DEFAULT_PROMISE).andThen(addContextDisabled(data, DEFAULT_PROMISE))
                .andThen(insertInitialization(data, DEFAULT_PROMISE, OBJECT_TYPE, INITIALIZE_PROMISE_213))
                .andThen(wrapMethods(data, DEFAULT_PROMISE, DISPATCH_OR_ADD_CALLBACKS_METHOD))
                .andThen(replaceMethodAndKeepOriginal(data, TRY_COMPLETE0_METHOD))
                .andThen(addMethod(data, CNM_SYNC_COMPLETE_WITH_METHOD))
                .andThen(redirectCall(data, DEFAULT_PROMISE, COMPLETE_WITH_METHOD, DEFAULT_PROMISE, TRY_COMPLETE0_METHOD, COMPLETE_WITH_ARG, CNM_SYNC_COMPLETE_WITH_METHOD))
        ).transform(
            TRANSFORMATION,
            addFields(
                data,
                TRANSFORMATION,
                Helpers.Access.PRIVATE_FINAL,
                FUTURE_FIELD, FUTURE_TYPE, CONTEXT_FIELD, OBJECT_TYPE, SCHEDULED_CONTEXT_FIELD, OBJECT_TYPE, EXECUTOR_FIELD, EXECUTION_CONTEXT_TYPE
            ).andThen(addMethod(data, TRANSFORMATION, TRANSFORMATION_FUTURE_CALLBACK_ADDED_METHOD))
                .andThen(wrapMethods(data, TRANSFORMATION, SUBMIT_WITH_VALUE_METHOD, RUN_METHOD))
        );
      }
    }
    // On SCALA_2_14 or later neither inner branch assigns, so the builder passed in is returned
    // unchanged.
    return builder;
  };

  /**
   * Adds accessor and mutator methods for the metadata field on the Promise type, to be
   * implemented by concrete promise classes.
   */
  private static AgentBuilder.Transformer addMetadataAccess(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
    // Only accessor and mutator methods are declared here; the storage comes from addMetadataField
    // on each concrete class.
    return addScalaAccessorsAndMutators(
        data,
        className,
        METADATA_FIELD, OBJECT_TYPE
    );
  }

  /**
   * Adds the actual metadata field storage, typed as Object.
   */
  private static AgentBuilder.Transformer addMetadataField(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
    // Applied to DefaultPromise in both branches and to KeptPromise Successful and Failed before
    // 2.13.
    return addScalaVars(data, className, METADATA_FIELD, OBJECT_TYPE);
  }

  /**
   * Adds accessors for the context-disabled flag on the Promise type; the flag itself lives in the
   * concrete classes.
   */
  private static AgentBuilder.Transformer addContextDisabledAccess(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
    // Paired with addContextDisabled on each concrete class, the same way as the metadata
    // accessors.
    return addScalaAccessorsAndMutators(
        data,
        className,
        CONTEXT_DISABLED_FIELD,
        CONTEXT_DISABLED_TYPE
    );
  }

  /**
   * Adds the context-disabled flag storage and its methods to a concrete promise class.
   */
  private static AgentBuilder.Transformer addContextDisabled(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
    // The field is volatile, so a write to the flag on one thread is visible to reads on any other
    // thread by Java memory-model rules.
    return addScalaVarFieldsAndMethods(
        data,
        className,
        true,
        Helpers.Access.PRIVATE_VOLATILE,
        CONTEXT_DISABLED_FIELD, CONTEXT_DISABLED_TYPE
    );
  }

  /**
   * In methodSignature, the call to the private resolve method on Promise is chained into
   * futureCompletingMethod with "this", so instrumentation sees each completing Try. The method
   * reference is taken from the Scala-version-specific Class, because the name a private method
   * can be reached by depends on the version.
   */
  private static CodeInsertingTransformer insertFutureCompletingCall(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className, String methodSignature, String resolveMethodName, String futureCompletingMethod) {
    // The resolve call is looked up on the Promise$ object, and its result Try goes to
    // futureCompletingMethod with the promise as the Future. For example, resolveTry(t) yields r,
    // and r.cnmFutureCompleting(this) yields the Try that the method goes on with.
    return insertChainCall(
        data,
        className,
        methodSignature,
        IMPL_PROMISE_OBJECT,
        new cinnamon.agent.core.scala.Class(data.getScalaVersion(), IMPL_PROMISE).getReachablePrivateMethod(resolveMethodName, TRY_TYPE, TRY_TYPE),
        ALOAD_THIS,
        TRY_CLASS,
        futureCompletingMethod
    );
  }

  /**
   * Chains every CallbackRunnable constructed in onComplete into cnmFutureCallbackAdded, passing
   * the owning future ("this").
   */
  private static CodeInsertingTransformer insertFutureCallbackAddedCall(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
    // The constructor selected is CallbackRunnable(ExecutionContext, Function1), so each runnable
    // onComplete builds is passed to cnmFutureCallbackAdded with the promise as its future.
    return insertChainCall(
        data,
        className,
        ON_COMPLETE_METHOD,
        CALLBACK_RUNNABLE,
        initMethod(CALLBACK_RUNNABLE_INIT_TYPES),
        ALOAD_THIS,
        CALLBACK_RUNNABLE,
        FUTURE_CALLBACK_ADDED_METHOD
    );
  }

  /**
   * Chains each PromiseCompletingRunnable built in methodSignature through
   * cnmFutureRunnableScheduled, passing local slot 2 as the ExecutionContext argument.
   */
  private static CodeInsertingTransformer insertFutureRunnableScheduledCall(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className, String methodSignature) {
    // For an instance method with apply's shape (Function0, ExecutionContext), slot 0 is the
    // object, 1 the Function0 and 2 the ExecutionContext, so slot 2 supplies the context.
    return insertChainCall(
        data,
        className,
        methodSignature,
        PROMISE_COMPLETING_RUNNABLE,
        initMethod(PROMISE_COMPLETING_RUNNABLE_INIT_TYPES),
        new int[]{2},
        PROMISE_COMPLETING_RUNNABLE,
        FUTURE_RUNNABLE_SCHEDULED_METHOD
    );
  }
}
