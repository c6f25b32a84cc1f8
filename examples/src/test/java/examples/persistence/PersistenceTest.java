/*
 * Runs the persistence example once with the agent and once without. The printed copy must be the
 * same both times, and the copy must carry the context only when the agent is attached, after it
 * has detected Akka Persistence 2.6.20.
 */
package examples.persistence;

import examples.Jvm;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * A copied persistent event keeps the context that the agent lets it carry.
 */
public class PersistenceTest {
    @Test
    public void aCopyCarriesTheContextOnlyWithTheAgent() throws Exception {
        String example = "examples.persistence.PersistenceExample";
        Jvm.Result with = Jvm.run("-javaagent:" + Jvm.AGENT + "=force=true", "-cp", Jvm.appClasspath(), example);
        assertTrue(with.out(), with.out().contains("Agent found Akka Persistence version: 2.6.20"));
        assertTrue(with.out(), with.out().contains("copy: PersistentImpl(payload,2,pid-1,,false,null,writer-1,0,None), context: context-42"));

        Jvm.Result without = Jvm.run("-cp", Jvm.appClasspath(), example);
        assertTrue(without.out(), without.out().contains("no context accessor"));
        assertTrue(without.out(), without.out().contains("copy: PersistentImpl(payload,2,pid-1,,false,null,writer-1,0,None), context: none"));
    }
}
