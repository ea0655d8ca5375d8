/*
 * An ad whose info carries no local extras matches only a resolver with no user id, even under a
 * predicate that accepts every ad.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.anythink.core.api.ATAdInfo;

import kotlin.jvm.functions.Function1;

import org.junit.Test;

/** Which cached ads belong to the user. */
public class AdInfoResolverTest {

    @Test
    public void anAdWithoutLocalExtrasMatchesOnlyAUserWithoutIds() {
        Function1 any = info -> Boolean.TRUE;
        ATAdInfo bare = new ATAdInfo("source", 0, null);
        assertTrue(AdInfoResolver.matches(new AdInfoResolver(null, null), any, bare));
        assertFalse(AdInfoResolver.matches(new AdInfoResolver("user", null), any, bare));
    }
}
