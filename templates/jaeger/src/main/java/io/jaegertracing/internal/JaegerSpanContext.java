/*
 * Declares an empty abstract span-context type that the tracer template casts created contexts to.
 */
package io.jaegertracing.internal;

import io.opentracing.SpanContext;

public abstract class JaegerSpanContext implements SpanContext {}
