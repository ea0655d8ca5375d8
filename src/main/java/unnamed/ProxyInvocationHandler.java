/*
 * Handles calls on a reflective proxy by passing the proxy, the called method and the arguments to
 * EmbeddingCompat.Companion's a method, and returns its result.
 */
package unnamed;

import androidx.window.embedding.EmbeddingCompat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class ProxyInvocationHandler implements InvocationHandler {
    public final Object invoke(Object obj, Method method, Object[] objArr) {
        EmbeddingCompat.Companion companion = (EmbeddingCompat.Companion) null;
        return companion.a(obj, method, objArr);
    }
}
