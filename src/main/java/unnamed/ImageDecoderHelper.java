package unnamed;

import android.graphics.ImageDecoder;

public abstract class ImageDecoderHelper {
    public static void setSoftwareAllocator(ImageDecoder imageDecoder) {
        // Allocator 1 is ImageDecoder.ALLOCATOR_SOFTWARE, so the decoded bitmap is not backed by
        // hardware memory.
        imageDecoder.setAllocator(1);
    }
}
