/*
 * Checks the rules by which agent modules choose their behaviour from library versions and jar
 * names, without running an application. Akka instrumenter data is selected for a given Akka
 * version against one fixed Scala version, and instrumenters are asked which transformers they add
 * to a fresh builder. SPI classes and the Scala version are looked up through a resource view over
 * a loader built with no jar name.
 */
package examples;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.actor.AskPatternAdapter;
import cinnamon.agent.akka.persistence.PersistentReprInstrumenter;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.lagom.LagomInstrumenterData;
import cinnamon.agent.scala.ScalaInstrumenter;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The version and jar-name rules that the modules decide by.
 */
public class ModuleRulesTest {
    /**
     * Every Akka and Lagom selection here uses this Scala version, so only the library version
     * changes from case to case.
     */
    private static final Version SCALA = new Version("2.13.18");
    /**
     * A resource view over a loader made without arguments. Through it, the tests read both the
     * SPI classes that module data points to and the detected Scala version.
     */
    private static final Resources NONE = Resources.in(new ClassBytesLoader());

    private static AkkaInstrumenterData akka(String version) {
        return AkkaInstrumenterData.selectFor(new Version(version), SCALA);
    }

    /**
     * True when the ask pattern adapter registers at least one transformer for the data. A new
     * default builder is made on each call, so transformers from an earlier call cannot count.
     */
    private static boolean adds(AkkaInstrumenterData data) {
        return !AskPatternAdapter.instance.addTransformers(new AgentBuilder.TransformerBuilder.Default(), data)
                .getTransformers().isEmpty();
    }

    @Test
    public void theAskPatternAdapterIsAddedFromAkka260To265() {
        // 2.6.0 lies in the range that the test's name gives and 2.6.6 lies above it, so only the
        // first selection makes the adapter add transformers.
        assertTrue(adds(akka("2.6.0")));
        assertFalse(adds(akka("2.6.6")));
    }

    @Test
    public void akka260WrapsTheCopyWithoutTimestamp() {
        AgentBuilder.TransformerBuilder transformations = PersistentReprInstrumenter.instance
                .addTransformers(new AgentBuilder.TransformerBuilder.Default(), akka("2.6.0"));
        // the stand-in is Akka 2.6.20, so the run fails naming the copy that 2.6.0 has
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> Jvm.rewrite(true, "akka/persistence/PersistentImpl", transformations));
        // The message has to name the old copy method, which shows that data selected for 2.6.0
        // chose the variant that wraps that copy.
        assertTrue(e.getMessage(), e.getMessage().contains(PersistentReprInstrumenter.COPY_METHOD_OLD));
    }

    @Test
    public void aModuleWithSuffixFallsBackToItsOwnSpiJar() {
        String spiClass = "cinnamon/instrument/akka/ActorInstrumentation.class";
        // The plain selection for 2.6.20 finds the Akka SPI class through its resource
        // transformer. The suffixed selection below yields null for the same class name.
        assertNotNull(akka("2.6.20").resourceTransformer.resources(NONE).getResourceAsBytes(spiClass));
        // this build carries no akka-typed-spi.jar
        AkkaInstrumenterData typed = AkkaInstrumenterData.selectFor(new Version("2.6.20"), SCALA, "typed");
        assertNull(typed.resourceTransformer.resources(NONE).getResourceAsBytes(spiClass));
    }

    @Test
    public void withoutScalaLibraryTheScalaVersionIsBelowEveryMinimum() {
        // With no Scala library to read, the detected version compares below 2.12, so any module
        // requiring at least 2.12 stays off.
        assertTrue(ScalaInstrumenter.getScalaVersion(NONE).compareTo(ScalaVersions.SCALA_2_12) < 0);
    }

    @Test
    public void lagomWithoutModuleNameUsesThePlainImplementationJar() {
        assertEquals("LagomInstrumenterData[lagom16x-213-spi-impl.jar]",
                LagomInstrumenterData.selectFor(new Version("1.6.0"), SCALA, null).toString());
    }
}
