/*
 * Callbacks that a frame reader invokes, one per frame type. Stream-level frames carry the stream
 * id, and data frames hand over a source plus the number of bytes to read from it, which may throw
 * IOException.
 */
package unnamed;

import com.anythink.core.common.m.b.a.e.c;

import java.io.IOException;
import java.util.List;

public interface FrameHandler {
    void goAway();

    void ackSettings();

    void headers(boolean inFinished, int streamId, List<c> requestHeaders);

    void data(boolean inFinished, int streamId, com.anythink.core.common.m.c.e source, int length) throws IOException;

    void ping(boolean ack, int payload1, int payload2);

    void settings(com.anythink.core.common.m.b.a.e.m settings);

    void pushPromise(int streamId, List<c> requestHeaders);

    void priority(int streamId, com.anythink.core.common.m.c.f priority);

    void rstStream(int streamId, com.anythink.core.common.m.b.a.e.b error);

    void flush();

    void windowUpdate(int streamId, long windowSizeIncrement);
}
