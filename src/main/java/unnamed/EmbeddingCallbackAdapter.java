/*
 * Adapter whose two untyped fields are read according to the method called: accept casts them to
 * an embedding callback and an EmbeddingCompat and hands over the received list, while write casts
 * both to String and passes them with the writer.
 */
package unnamed;

import androidx.window.embedding.EmbeddingCompat;
import androidx.window.embedding.EmbeddingInterfaceCompat;
import androidx.window.extensions.core.util.function.Consumer;

import java.io.IOException;
import java.util.List;

public final class EmbeddingCallbackAdapter implements Consumer, com.anythink.core.common.l.e.b.b.a {
    public final Object callback;
    public final Object holder;

    public EmbeddingCallbackAdapter(Object callback, Object holder) {
        this.callback = callback;
        this.holder = holder;
    }

    @Override
    public final void accept(Object obj) {
        EmbeddingCompat.a((EmbeddingInterfaceCompat.EmbeddingCallbackInterface) this.callback, (EmbeddingCompat) this.holder, (List) obj);
    }

    @Override
    public final void write(com.anythink.core.common.l.e.b.b writer) throws IOException {
        com.anythink.core.common.l.e.b.b.c((String) this.callback, (String) this.holder, writer);
    }
}
