package unnamed;

import android.graphics.ImageDecoder;

public abstract class ImageDecoderUtils {

    public static void setSoftwareAllocator(ImageDecoder decoder) {
        // ALLOCATOR_SOFTWARE keeps decoded bitmaps in ordinary memory rather than as hardware
        // bitmaps.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
