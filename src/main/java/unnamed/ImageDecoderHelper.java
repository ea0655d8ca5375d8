package unnamed;

import android.graphics.ImageDecoder;

public abstract class ImageDecoderHelper {
    public static void setSoftwareAllocator(ImageDecoder imageDecoder) {
        // With ALLOCATOR_SOFTWARE the decoded bitmap is not backed by hardware memory.
        imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
