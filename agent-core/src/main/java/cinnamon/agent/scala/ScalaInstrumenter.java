/*
 * Keeps one Scala version filter, built with version 2.12.0, and shares it between a version
 * lookup over resources and a transformer filter adder for names under scala/.
 */
package cinnamon.agent.scala;

import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.ScalaVersionFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;

public final class ScalaInstrumenter {
  private static final ScalaVersionFilter scalaVersionFilter = new ScalaVersionFilter(new Version("2.12.0"));

  public static Version getScalaVersion(Resources resources) {
    return scalaVersionFilter.getScalaVersion(resources);
  }
  /**
   * Uses the same filter instance as getScalaVersion, so both work from one shared
   * ScalaVersionFilter.
   */
  public static final TransformerFilterAdder instance = builder -> builder.filterStartsWith("scala/", scalaVersionFilter);
}
