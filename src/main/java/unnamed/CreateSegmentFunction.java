/*
 * Function2 reference to ChannelSegments.createSegment, shared through the static instance. invoke
 * unboxes the first argument as a long id and casts the second to the previous ChannelSegment. It
 * builds a new segment from the id, that segment, its data and 0, and null data throws
 * NullPointerException.
 */
package unnamed;

import java.util.Objects;

import kotlin.jvm.functions.Function2;

public final class CreateSegmentFunction extends FunctionReferenceAdapter implements Function2 {
    public static final CreateSegmentFunction instance = new CreateSegmentFunction(2, ChannelSegments.class, "createSegment",
            "createSegment(JLkotlinx/coroutines/channels/ChannelSegment;)Lkotlinx/coroutines/channels/ChannelSegment;", 1);

    public CreateSegmentFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        long id = ((Number) arg1).longValue();
        ChannelSegment previous = (ChannelSegment) arg2;
        return new ChannelSegment(id, previous, Objects.requireNonNull(previous.data), 0);
    }
}
