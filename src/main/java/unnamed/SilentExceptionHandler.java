/*
 * ExceptionHandler whose isHandled returns false for every cause. The context goes straight to
 * super.
 */
package unnamed;

public final class SilentExceptionHandler extends ExceptionHandler {
    public SilentExceptionHandler(HandlerContext ctx) { super(ctx); }

    @Override
    public final boolean isHandled(Throwable cause) {
        return false;
    }
}
