package unnamed;

import android.graphics.ImageDecoder;

public abstract class ImageDecoderUtils {

    public static void setSoftwareAllocator(ImageDecoder $this$createSource) {
        // Allocator 1 is ImageDecoder.ALLOCATOR_SOFTWARE, so decoded bitmaps are kept in ordinary
        // memory rather than as hardware bitmaps.
        $this$createSource.setAllocator(1);
    }
}
