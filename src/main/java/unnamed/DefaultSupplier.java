package unnamed;

import androidx.emoji2.text.flatbuffer.Utf8Old;

import java.util.function.Supplier;

/**
 * Each get call returns whatever Utf8Old.a() produces.
 */
public final class DefaultSupplier implements Supplier {
    @Override
    public final Object get() {
        return Utf8Old.a();
    }
}
